/*
 * Answers a voucher page's request to view invoices for bills, given as a map from bill entity
 * type to bill ids. Each entry whose type is one of four reimbursement or payment bill kinds is
 * loaded with a few fields. Every requested id that does not load gets a failure result. Each
 * loaded bill is passed to ShowInvoiceOrAttachmentUtil, which builds either a failure or the form
 * parameters for showing its invoices. The viewer choice flag is worked out once and shared by
 * every call.
 */
package kd.fi.er.mservice.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class ErViewInvoicePlugin implements IViewInvoicePlugin {

    private Log log = LogFactory.getLog(ErViewInvoicePlugin.class);

    @Override
    public List<InvoiceResult> view(Map<String, List<Long>> map) {
        log.info("总账凭证页查询发票信息入参： {}", SerializationUtils.toJsonString(map));
        List<InvoiceResult> results = new ArrayList<>(2);
        // True when the Xh invoice cloud is not enabled; the util then uses its outside-viewer
        // branch instead of building a bill view.
        boolean aws = !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        // invoiceentry.serialno is loaded because the util collects the invoice serial numbers
        // from those entry rows.
        String selectFields = "id, billno, company, costcompany, invoiceentry.serialno ";
        //单据类型循环
        for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
            // 获取单据类型
            String billType = entry.getKey();
            // Bill types outside these four add no result at all, not even a failure, so the
            // output can hold fewer results than requested ids.
            if (!ErEntityTypeUtils.isPublicReimburseBill(billType)
                    && !ErEntityTypeUtils.isTripReimburseBill(billType)
                    && !ErEntityTypeUtils.isCheckingpayBill(billType)
                    && !ErEntityTypeUtils.isDailyReimburseBill(billType)) {
                log.info("单据类型: {}不处理", entry.getKey());
                continue;
            }
            QFilter qFilter = new QFilter("id", "in", entry.getValue());
            DynamicObject[] dyns = BusinessDataServiceHelper.load(entry.getKey(),
                    selectFields, new QFilter[]{qFilter});
            // Finds the requested ids that did not load: for a request of [1, 2, 3] where only 1
            // and 3 exist, ids ends as {2}. Using a set means a duplicated missing id yields one
            // failure.
            Set<Long> existIds = Arrays.stream(dyns).map(m -> m.getLong("id")).collect(Collectors.toSet());
            Set<Long> ids = new HashSet<>(entry.getValue());
            ids.removeAll(existIds);
            // 未查询到单据信息处理
            for (Long id : ids) {
                log.warn("未查询到单据信息");
                InvoiceResult result = ShowInvoiceOrAttachmentUtil
                        .buildFailResult(entry.getKey(), id, ResManager.loadKDString("未查询到单据信息。", "ErViewInvoicePlugin_1", "fi-er-business", new Object[0]));
                results.add(result);
            }
            // Loaded bills may still come back as failures from the util if they lack a cost
            // company, invoice cloud config or invoice rows.
            for (DynamicObject d : dyns) {
               InvoiceResult result = ShowInvoiceOrAttachmentUtil.getShowInvoiceParameter(aws, d);
                results.add(result);
            }
        }

        // Only the first result is logged. Its form parameters are null for failures, so both null
        // checks guard the output log.
        if (results.size() > 0) {
            InvoiceResult result = results.get(0);
            log.info("entityId: {}, billid: {}, success: {}, errorMsg: {}", result.getEntityId(), result.getBillId(), result.isSuccess(), result.getErrorMsg());
            if (result.getFormShowParameter() != null && result.getFormShowParameter().getCustomParams() != null) {
                log.info("总账凭证页查询发票信息出参： {}", SerializationUtils.toJsonString(result.getFormShowParameter().getCustomParams()));
            }
        }
        // Empty when the map is empty or every bill type was skipped.
        return results;
    }


}
