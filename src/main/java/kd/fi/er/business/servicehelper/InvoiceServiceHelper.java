package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.stub.InvoiceCloudServer;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * Invoice helpers of the expense bills: the serial numbers on a bill and the parameters of the
 * forms that show a bill's invoices at the invoice cloud.
 */
public final class InvoiceServiceHelper {

    /** The form showing the invoices of the "aws" invoice cloud (an iframe of the cloud's page). */
    public static final String FORM_OUT_VIEW_INVOICE = "er_invoicecloud_viewinvoice";

    private InvoiceServiceHelper() {
    }

    /**
     * The distinct, non-blank serial numbers of the invoice entries of the bill in the model, in
     * entry order.
     */
    public static List<String> getAllSerialNos(IDataModel model) {
        Set<String> serialNos = new LinkedHashSet<>();
        // The bill in the model must have an invoiceentry entry.
        for (DynamicObject row : model.getDataEntity(true).getDynamicObjectCollection("invoiceentry")) {
            String serialNo = row.getString("serialno");
            // Blank numbers are skipped. Numbers are kept untrimmed, so "A1" and "A1 " count as
            // two.
            if (serialNo != null && !serialNo.trim().isEmpty()) {
                serialNos.add(serialNo);
            }
        }
        // A copy, so changing the list does not change the set or the bill.
        return new ArrayList<>(serialNos);
    }

    /**
     * The form showing the bill's invoices at the "aws" invoice cloud, in a new window: the cloud's
     * page address with the invoice parameters.
     */
    public static FormShowParameter buildOutShowInvoiceParameter(DynamicObject bill, Set<String> serialNos,
            InvoiceCloudCfgBO config, Map<String, Object> extParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_OUT_VIEW_INVOICE);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        Map<String, Object> params = invoiceParams(bill, serialNos, config, extParams);
        // iframeUrl gets the parameters before url is put into the same map.
        params.put("url", InvoiceCloudServer.iframeUrl("viewinvoice", params));
        parameter.setCustomParams(params);
        return parameter;
    }

    /**
     * The custom parameters of the xh cloud's invoice view (form rim_view_invoice) for the bill in
     * the model.
     */
    public static Map<String, Object> buildXhShowInvoiceParameter(IDataModel model, DynamicObject bill,
            Set<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> extParams) {
        return invoiceParams(model.getDataEntity(true), serialNos, config, extParams);
    }

    /**
     * The parameters naming a bill's invoices at the invoice cloud: the bill, its entity, the
     * serial numbers, the company and its tax registration number; extParams are added as given.
     */
    public static Map<String, Object> invoiceParams(DynamicObject bill, Collection<String> serialNos,
            InvoiceCloudCfgBO config, Map<String, Object> extParams) {
        // Insertion order keeps the computed keys ahead of extParams.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("billId", APIHelper.getBillNoCachedInCloud(bill));
        params.put("entityId", bill.getDynamicObjectType().getName());
        // Copied into a list, so any collection arrives in its own order and later changes to it
        // do not show. Null serialNos throws.
        params.put("serialNos", new ArrayList<>(serialNos));
        // config must not be null.
        params.put("invoiceCompanyId", config.getOrgId());
        params.put("taxRegNum", config.getTaxRegnum());
        if (extParams != null) {
            // extParams are added last, so a key such as billId there replaces the computed value.
            params.putAll(extParams);
        }
        return params;
    }
}
