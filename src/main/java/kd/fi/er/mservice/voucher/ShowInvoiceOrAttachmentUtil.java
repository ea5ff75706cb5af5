/*
 * Turns one loaded bill into a result for viewing its invoices. It checks, in order, that the bill
 * has a cost company, that the company has an invoice cloud config, and that any invoice entry
 * rows carry serial numbers. The first check that fails returns a localized failure built by
 * buildFailResult. Otherwise the aws flag picks how the form parameters are built: directly by a
 * helper, or by opening a view and model of the bill, building custom parameters for the
 * rim_view_invoice form and closing the view. A success result carries those parameters with the
 * entity name and bill id.
 */
package kd.fi.er.mservice.voucher;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;

public class ShowInvoiceOrAttachmentUtil {

    private static Log log = LogFactory.getLog(ShowInvoiceOrAttachmentUtil.class);

    public static InvoiceResult getShowInvoiceParameter(boolean aws, DynamicObject dynamicObject) {
        // The bill's entity type name; every result from this method, failed or successful, is
        // tagged with it.
        String entityId = dynamicObject.getDynamicObjectType().getName();
        // 费用承担公司为空
        Long costCompany = KingdeeInvoiceCloudConfig.getCostCompanyId(dynamicObject);
        // A null id and 0 are both treated as no cost company.
        if (costCompany == null || costCompany == 0) {
            log.warn("费用承担公司为空");
            return ShowInvoiceOrAttachmentUtil.buildFailResult(entityId, dynamicObject.getLong("id"), ResManager.loadKDString("费用承担公司为空。", "ErViewInvoicePlugin_0", "fi-er-business", new Object[0]));
        }
        // 未配置发票云
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompany);
        if (config == null) {
            log.warn("未配置发票云。");
            return ShowInvoiceOrAttachmentUtil.buildFailResult(entityId, dynamicObject.getLong("id"), ResManager.loadKDString("请先维护组织的发票云配置。", "ErViewInvoicePlugin_3", "fi-er-business", new Object[0]));
        }
        // 单据无发票信息
        Set<String> serialnos = new HashSet<>(2);
        // When the entity has no invoiceentry property this check is skipped and the bill
        // continues with an empty serial number set.
        boolean containInvoice = dynamicObject.getDynamicObjectType().getProperties().containsKey("invoiceentry");
        if (containInvoice) {
            // Gathering into a set drops repeats, so two rows sharing one serial number yield a
            // single entry.
            serialnos = dynamicObject.getDynamicObjectCollection("invoiceentry").stream().map(m -> m.getString("serialno")).collect(Collectors.toSet());
            if (serialnos == null || serialnos.size() == 0) {
                log.warn("单据无发票信息");
                return ShowInvoiceOrAttachmentUtil.buildFailResult(entityId, dynamicObject.getLong("id"), ResManager.loadKDString("单据无发票信息。", "ErViewInvoicePlugin_2", "fi-er-business", new Object[0]));
            }
        }
        // 查询发票
        FormShowParameter parameter = new FormShowParameter();
        if (aws) {
            parameter = InvoiceServiceHelper.buildOutShowInvoiceParameter(dynamicObject, serialnos, config, null);
        } else {
            // The non-aws branch needs a live form view and data model of the bill, loaded by its
            // id, to build the custom parameters.
            IFormView view = ErAIUtils.getView(entityId);
            IDataModel model = ErAIUtils.getModel(view, dynamicObject.getLong("id"));
            Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowInvoiceParameter(model, dynamicObject, serialnos, config, null);
            parameter.setCustomParams(customParams);
            // The parameters open the rim_view_invoice form in a new window.
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            parameter.setFormId("rim_view_invoice");
            // Closes the view that was opened only to build the parameters.
            view.close();
        }

        InvoiceResult result = new InvoiceResult();
        result.setSuccess(true);
        result.setFormShowParameter(parameter);
        result.setEntityId(entityId);
        result.setBillId(dynamicObject.getLong("id"));
        return result;
    }


    /**
     * Sets no form parameters, so a failed result's getFormShowParameter stays null; the plugin
     * checks for that before logging.
     */
    public static InvoiceResult buildFailResult(String entityId, Long id, String msg) {
        InvoiceResult result = new InvoiceResult();
        result.setSuccess(false);
        result.setEntityId(entityId);
        result.setBillId(id);
        result.setErrorMsg(msg);

        return result;
    }
}
