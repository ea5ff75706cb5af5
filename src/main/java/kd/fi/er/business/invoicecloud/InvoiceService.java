package kd.fi.er.business.invoicecloud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.stub.InvoiceCloudServer;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;

/**
 * 发票云界面服务：opens the invoice cloud's forms from a bill's view, on PC (modal) or on the
 * mobile client (floating). The "aws" cloud's pages are iframes whose address the cloud gives;
 * the xh cloud's invoice view is a form of the platform (rim_view_invoice).
 */
public class InvoiceService {

    /** The invoice list of a bill on PC. */
    public static final String FORM_INVOICE_LIST_PC = "er_invoicecloud_invoicelist";
    /** The invoice list of a bill on mobile. */
    public static final String FORM_INVOICE_LIST_MOB = "er_invoicecloud_invoicelist_m";
    /** The xh cloud's invoice view. */
    public static final String FORM_XH_VIEW_INVOICE = "rim_view_invoice";
    /** The delete-attachment page on PC. */
    public static final String FORM_DELETE_ATTACHMENT_PC = "er_invoicecloud_delattach";
    /** The delete-attachment page on mobile. */
    public static final String FORM_DELETE_ATTACHMENT_MOB = "er_invoicecloud_delattach_m";

    /**
     * The one shared instance returned by getInstanceService; the constructor is protected, so
     * subclasses can still be created.
     */
    private static final InvoiceService INSTANCE = new InvoiceService();

    protected InvoiceService() {
    }

    public static InvoiceService getInstanceService() {
        return INSTANCE;
    }

    /** Opens the delete-attachment page of the bill on mobile; callBack runs when it closes. */
    public void baseShowDeleteAttachmentInMob(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam param, IFormView view) {
        showDeleteAttachment(callBack, param, view, FORM_DELETE_ATTACHMENT_MOB, ShowType.Floating);
    }

    /** Opens the delete-attachment page of the bill on PC; callBack runs when it closes. */
    public void baseShowDeleteAttachmentInPc(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam param, IFormView view) {
        showDeleteAttachment(callBack, param, view, FORM_DELETE_ATTACHMENT_PC, ShowType.Modal);
    }

    /** Opens on mobile the list of the bill's invoices with these serial numbers. */
    public void baseShowInvoiceListInMob(IFormView view, IDataModel model, List<String> serialNos,
            InvoiceCloudCfgBO config, Map<String, Object> extParams) {
        showInvoiceList(view, model, serialNos, config, extParams, FORM_INVOICE_LIST_MOB, ShowType.Floating);
    }

    /** Opens on PC the list of the bill's invoices with these serial numbers. */
    public void baseShowInvoiceListInPc(IFormView view, IDataModel model, List<String> serialNos,
            InvoiceCloudCfgBO config, Map<String, Object> extParams) {
        showInvoiceList(view, model, serialNos, config, extParams, FORM_INVOICE_LIST_PC, ShowType.Modal);
    }

    private void showDeleteAttachment(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam param, IFormView view,
            String formId, ShowType showType) {
        // Insertion order is kept, so billId, taxRegNum and invoiceCompanyId come before url in
        // the form's parameters.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("billId", param.getBillId());
        params.put("taxRegNum", param.getTaxRegNum());
        params.put("invoiceCompanyId", param.getInvoiceCompanyId());
        // iframeUrl gets the map before url is put, so only the three bill values go to it; the
        // form then receives those values and the url.
        params.put("url", InvoiceCloudServer.iframeUrl("deleteattachment", params));
        showForm(view, formId, showType, params, callBack);
    }

    private void showInvoiceList(IFormView view, IDataModel model, List<String> serialNos, InvoiceCloudCfgBO config,
            Map<String, Object> extParams, String formId, ShowType showType) {
        // config must not be null: it is read here and again below. The bill is the model's
        // current data entity.
        Map<String, Object> params = InvoiceServiceHelper.invoiceParams(model.getDataEntity(true), serialNos, config, extParams);
        // Only the aws cloud's page is an iframe. For the xh cloud no url is put, and the same
        // list form opens with the invoice parameters alone.
        if (!config.isXhEnable()) {
            params.put("url", InvoiceCloudServer.iframeUrl("invoicelist", params));
        }
        // The invoice list gets no close callback.
        showForm(view, formId, showType, params, null);
    }

    /**
     * callBack may be null. Mobile callers pass Floating and PC callers pass Modal.
     */
    private void showForm(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            CloseCallBack callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(params);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
