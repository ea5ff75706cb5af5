/*
 * Opens the invoice cloud pages for an expense bill shown in the current session. One path lets
 * the user delete imported invoice attachments, and the other lists the bill's invoices. Both find
 * the bill's view by page id, read its data, and look up the invoice cloud configuration of the
 * cost-bearing company. Either path stops with an error notification when that company or its
 * configuration is missing. Both then hand off to InvoiceService, choosing the mobile or PC
 * variant by whether the view is an IMobileView. The delete path also picks a close-callback
 * plugin class from the bill type and terminal.
 */
package kd.fi.er.mservice.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ExpenseShareInvoiceUtil;

public class ShowInvoiceOrAttachmentServiceImpl implements IShowInvoiceOrAttachmentService {
    private static Log log = LogFactory.getLog(ShowInvoiceOrAttachmentServiceImpl.class);

    /**
     * Builds the import request from the cloud bill id, tax registration number and company id,
     * then opens the delete-attachment page. Results reach the user only through the view, because
     * the returned map is left empty on every path.
     */
    public Map showDeleteAttachment(String pageId, DynamicObject bill) {
        Map map = new HashMap(2);
        // 获取报销单
        IFormView billView = SessionManager.getCurrent().getView(pageId);
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        DynamicObject billData = billView.getModel().getDataEntity(true);
        importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(billData));

        // 获取配置
        Long costCompany = KingdeeInvoiceCloudConfig.getCostCompanyId(billData);
        // Without a cost-bearing company no invoice cloud configuration can be found, so the bill
        // is rejected before any configuration lookup.
        if (costCompany == null) {
            billView.showErrorNotification(ResManager.loadKDString("当前单据不支持该操作。", "ShowInvoiceOrAttachmentServiceImpl_0", "fi-er-mservice", new Object[0]));
            return map;
        }
        InvoiceCloudCfgBO invoiceCloudCfg = KingdeeInvoiceCloudConfig.getConfig(costCompany);
        // A company with no invoice cloud configuration cannot supply the tax registration number
        // the request needs, so nothing opens.
        if (null == invoiceCloudCfg) {
            log.info("根据费用承担公司： {}未找到发票云配置", costCompany);
            billView.showErrorNotification(ResManager.loadKDString("当前组织未启用发票云，请先配置发票云。",
                    "APIHelper_22", "fi-er-business"));
            return map;
        }
        importRequestParam.setTaxRegNum(invoiceCloudCfg.getTaxRegnum());
        importRequestParam.setInvoiceCompanyId(costCompany);

        // The entity type name tells getCallbackClassName which kind of bill this is: daily,
        // public, trip, checking-pay or other.
        String formId = billData.getDynamicObjectType().getName();
        // This can throw KDBizException for a checking-pay bill on mobile, after the configuration
        // checks have already passed.
        String callBackClass = getCallbackClassName(billView, billData, formId);
        // The action key delete_attach_callback_key marks this close event for the chosen plugin.
        CloseCallBack callBack = new CloseCallBack(callBackClass, "delete_attach_callback_key");

        // 开启UI
        if (billView instanceof IMobileView) {
            // Only the mobile path leaves a marker under deleteerattachmentoperate in the bill's
            // page cache before opening the page.
            billView.getPageCache().put("deleteerattachmentoperate", "deleteerattachmentoperate");
            InvoiceService.getInstanceService().baseShowDeleteAttachmentInMob(callBack, importRequestParam, billView);
        } else {
            InvoiceService.getInstanceService().baseShowDeleteAttachmentInPc(callBack, importRequestParam, billView);
        }

        return map;
    }

    /**
     * Collects the invoice serial numbers tied to the bill and opens the invoice list for them.
     * Like the delete path, it returns an empty map and reports problems through error
     * notifications.
     */
    @Override
    public Map getShowInvoiceParamter(String pageId, DynamicObject bill) {
        Map map = new HashMap(2);
        // 获取报销单
        IFormView billView = SessionManager.getCurrent().getView(pageId);
        DynamicObject billData = billView.getModel().getDataEntity(true);

        // 获取缓存/配置信息
        Long costCompany = KingdeeInvoiceCloudConfig.getCostCompanyId(billData);
        // The configuration is passed straight to the list page, so a missing one ends the call
        // here.
        InvoiceCloudCfgBO invoiceCloudCfg = KingdeeInvoiceCloudConfig.getConfig(costCompany);
        if (null == invoiceCloudCfg) {
            log.info("根据费用承担公司： {}未找到发票云配置", costCompany);
            billView.showErrorNotification(ResManager.loadKDString("当前组织未启用发票云，请先配置发票云。",
                    "APIHelper_22", "fi-er-business"));
            return map;
        }
        // The list starts empty, so a bill with neither invoice entries nor share-bill serials
        // still opens the list, with no serial numbers.
        List<String> serialNos = new ArrayList<>(0);
        DynamicObjectType type = billData.getDynamicObjectType();
        //主单有采购发票分录，则需要获取采购发票信息
        if(type.getProperty("invoiceentry")!=null) {
            serialNos = InvoiceServiceHelper.getAllSerialNos(billView.getModel());
        }
        //判断报销单是否为新分摊报销单，新分摊报销单，取新分摊报销单分录中所有单据流水号
        if(ErEntityTypeUtils.isShareBill(type.getName())) {
        	// For a share bill, the share-entry serials replace anything gathered from
        	// invoiceentry rather than being merged with it. With no serials and an empty
        	// attachment entry, there is nothing to show.
        	serialNos=new ArrayList<>(ExpenseShareInvoiceUtil.getAllSerialNos(billData));
        	if(serialNos.isEmpty() && type.getProperty("invoiceattachinfo") != null
                    && 0 == billData.getDynamicObjectCollection("invoiceattachinfo").size()){
                billView.showErrorNotification(ResManager.loadKDString("暂无发票附件数据。", "ImportAttachmentPlugin_1", "fi-er-business", new Object[0]));
                return map;
            }
        }else {
        	//没有采购发票分录 && 票据管理附件不存在
            if(type.getProperty("invoiceentry")==null) {
            	// For a non-share bill, this empty-attachment check applies only when there is no
            	// invoiceentry property. For example, a bill with no invoiceentry and zero
            	// invoiceattachinfo rows gets the no-data notification, while a bill lacking both
            	// properties passes through.
            	if(type.getProperty("invoiceattachinfo") != null
            			&& 0 == billData.getDynamicObjectCollection("invoiceattachinfo").size()){
            		billView.showErrorNotification(ResManager.loadKDString("暂无发票附件数据。", "ImportAttachmentPlugin_1", "fi-er-business", new Object[0]));
            		return map;
            	}
            }
        }
        
        // Both terminals receive the same model, serials and configuration; only the page variant
        // differs.
        if (billView instanceof IMobileView) {
            InvoiceService.getInstanceService().baseShowInvoiceListInMob(billView, billView.getModel(), serialNos, invoiceCloudCfg, null);
        } else {
            InvoiceService.getInstanceService().baseShowInvoiceListInPc(billView, billView.getModel(), serialNos, invoiceCloudCfg, null);
        }
        return map;
    }

    /**
     * Returns the fully qualified plugin class that handles the delete page's close event. Mobile
     * and PC use separate plugin sets, and bill types that are not recognised fall back to the
     * generic attachment plugins.
     */
    private String getCallbackClassName(IFormView billView, DynamicObject billData, String formId) {
        String callBackClass;
        String callBackPCforDailyReim = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin";
        String callBackPCforPubReim = "kd.fi.er.formplugin.invoicecloud.v2.pubreim.ImportInvoiceForPubReimPCPlugin";
        String callBackPCforTripReim = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimPCPlugin";
        String callBackPCforCheckingpay = "kd.fi.er.formplugin.invoicecloud.v2.tripbusi.ImportInvoiceForCheckingPayBillPlugin";
        String callBackPCforAttatch = "kd.fi.er.formplugin.invoicecloud.v2.ImportAttachmentPlugin";

        String callBackMobforDailyReim = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin";
        String callBackMobforPubReim = "kd.fi.er.formplugin.invoicecloud.v2.pubreim.ImportInvoiceForPubReimMobPlugin";
        String callBackMobForTripReimEntry = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimMobPlugin";
        String callBackMobForTripReimGrid = "kd.fi.er.formplugin.invoicecloud.v2.mob.ImportInvoiceForTripReimGridMobPlugin";
        String callBackMobforAttatch = "kd.fi.er.formplugin.invoicecloud.v2.ImportAttachmentMobPlugin";

        // On mobile, a trip bill whose billkind is "1" uses the grid plugin, and any other
        // billkind uses the entry plugin.
        if (billView instanceof IMobileView) {
            if (ErEntityTypeUtils.isDailyReimburseBill(formId)) {
                // 手机端日常报销单
                callBackClass = callBackMobforDailyReim;
            } else if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
                // 手机端对公支付报销单
                callBackClass = callBackMobforPubReim;
            } else if (ErEntityTypeUtils.isTripReimburseBill(formId)) {
                // 手机端差旅报销单
                if ("1".equals(billData.getString("billkind"))) {
                    // 网格
                    callBackClass = callBackMobForTripReimGrid;
                } else {
                    // 分录
                    callBackClass = callBackMobForTripReimEntry;
                }
            } else if (ErEntityTypeUtils.isCheckingpayBill(formId)) {
                // 差旅对公支付单，手机端没有
                log.error("暂不支持的操作， {}", formId);
                // Checking-pay bills have no mobile plugin, so the request is refused with an
                // exception instead of a fallback.
                throw new KDBizException(ResManager.loadKDString("当前单据不支持该操作。", "ShowInvoiceOrAttachmentServiceImpl_0", "fi-er-mservice", new Object[0]));
            } else {
                // 其他单据
                callBackClass = callBackMobforAttatch;
            }
        } else {
            // PC端
            if (ErEntityTypeUtils.isDailyReimburseBill(formId)) {
                // pc端日常报销单
                callBackClass = callBackPCforDailyReim;
            } else if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
                // pc端对公支付报销单
                callBackClass = callBackPCforPubReim;
            } else if (ErEntityTypeUtils.isTripReimburseBill(formId)) {
                // pc端差旅报销单
                callBackClass = callBackPCforTripReim;
            } else if (ErEntityTypeUtils.isCheckingpayBill(formId)) {
                // 差旅对公支付单
                callBackClass = callBackPCforCheckingpay;
            } else {
                // Any other PC bill type falls back to the generic attachment import plugin.
                callBackClass = callBackPCforAttatch;
            }
        }
        // Logs the view's form id next to the entity id and the chosen class. An empty string is
        // logged when the view has no show parameter.
        log.error("删除附件对应的回调类名， formId： {}， entityId：{}， callBackName：{} ", billView.getFormShowParameter() == null ? "" : billView.getFormShowParameter().getFormId(), formId, callBackClass);
        return callBackClass;
    }
}
