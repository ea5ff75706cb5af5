/*
 * Applies settle statuses sent by accounts payable to expense bills. The call parameter is a map
 * holding sourceEntityName and a billObject list of entry maps, each with billId, billEntryId and
 * settleStatus. Entries are grouped by billId and those bills are loaded; each matching expense
 * entry gets its settlestatus, and the bill status is then recomputed from all entries. For public
 * reimbursement bills, a change to status G or back from G to F also moves amounts between the
 * paid and unpaid fields on the bill and on each account entry. All loaded bills are saved
 * together, and public reimbursement bills then run a wbsourcebill operation whose failure is
 * reported as false.
 */
package kd.fi.er.mservice.botp.ap_payable;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.mservice.bill.BusinessBillSynService;

import org.apache.commons.lang3.StringUtils;

/**
 * 应付集成
 */
public class ApPayableBillSynServiceImpl implements BusinessBillSynService {
    private static Log logger = LogFactory.getLog(ApPayableBillSynServiceImpl.class);

    /**
     * Accounts-payable write-back: sets the settle status on expense entries, recomputes bill
     * status and saves. Reports writeBack's result: a failed write-back to upstream contracts
     * reports failure.
     */
    @Override
    public OperationResult execute(Object synParam) {
        // The parameter must be a Map; any other type fails the cast before the emptiness check
        // runs.
        Map<String, Object> apPayableSynParam = (Map<String, Object>) synParam;
        OperationResult operationResult = new OperationResult();
        if (apPayableSynParam == null || apPayableSynParam.size() < 1) {
            logger.info("应付集成,应付单反写接口传参为空!");
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("应付单反写接口传参为空。", "ApPayableBillSynServiceImpl_0", "fi-er-mservice", new Object[0]));
            return operationResult;
        }
        // 反写处理
        logger.info("应付集成,应付单调用反写接口传参：{}", SerializationUtils.toJsonString(apPayableSynParam));
        String srcEntityName = (String)apPayableSynParam.get("sourceEntityName");

        List<Map<String, Object>> billObjList = (List<Map<String, Object>>) apPayableSynParam.get("billObject");
        Map<Long, List<Map<String, Object>>> entryListGroupByBillId = (Map) billObjList.stream().filter(v -> v.get("billId") != null).
                collect(Collectors.groupingBy(t -> t.get("billId")));

        operationResult.setSuccess(writeBack(srcEntityName, entryListGroupByBillId));
        return operationResult;
    }

    @SuppressWarnings("unchecked")
    private boolean writeBack(String srcEntityName, Map<Long, List<Map<String, Object>>> entryListGroupByBillId) {

        // An empty grouping loads and saves nothing and still returns true.
        if(entryListGroupByBillId.size() > 0) {
            MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(srcEntityName);
            // Bills that no longer exist are absent from the loaded array, so their entry maps are
            // never applied.
            DynamicObject[] srcBillObjArray = BusinessDataServiceHelper.load(entryListGroupByBillId.keySet().toArray(), billEntityType);
            for (DynamicObject billObj : srcBillObjArray) {
                long billObjId = (long) billObj.getPkValue();
                DynamicObjectCollection expEntryCollection = billObj.getDynamicObjectCollection("expenseentryentity");
                List<Map<String, Object>> entryList = entryListGroupByBillId.get(billObjId);
                Object entryId;
                // Each entry map is compared against every expense entry with equals on the pk, so
                // billEntryId must have the same type as the pk to match; ids that match nothing
                // are ignored.
                for (Map<String, Object> oneEntryMap : entryList) {
                    entryId = oneEntryMap.get("billEntryId");
                    for (DynamicObject expEntry : expEntryCollection) {
                        if (entryId.equals(expEntry.getPkValue())) {
                            expEntry.set("settlestatus", oneEntryMap.get("settleStatus"));
                        }
                    }
                }
                // 重新设置单据状态
                String oldStatus = billObj.getString("billstatus");
                this.setBillStatus(billObj);
                String newStatus = billObj.getString("billstatus");
                // 对公报销单变为已付款(G)时，同步已付、未付金额及收款分录
                if(!StringUtils.equals(oldStatus, "G") && StringUtils.equals(newStatus, "G") && ErEntityTypeUtils.isPublicReimburseBill(srcEntityName)){
                    DynamicObjectCollection accEntryCollection = billObj.getDynamicObjectCollection("accountentry");
                    billObj.set("payedamount", billObj.getBigDecimal("notpayamount"));
                    billObj.set("notpayamount", BigDecimal.ZERO);

                    if(accEntryCollection != null && accEntryCollection.size() > 0){
                        for(DynamicObject accEntry : accEntryCollection){
                            accEntry.set("oriaccpayedamount", accEntry.getBigDecimal("orireceiveamount"));
                            accEntry.set("accpayedamount", accEntry.getBigDecimal("receiveamount"));
                            accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
                            accEntry.set("accnotpayamount", BigDecimal.ZERO);
                            accEntry.set("billstatusfield","G");
                        }
                    }

                }else if(StringUtils.equals(oldStatus, "G") && StringUtils.equals(newStatus,"F") && ErEntityTypeUtils.isPublicReimburseBill(srcEntityName)){
                    DynamicObjectCollection accEntryCollection = billObj.getDynamicObjectCollection("accountentry");
                    billObj.set("notpayamount", billObj.getBigDecimal("payedamount"));
                    billObj.set("payedamount", BigDecimal.ZERO);

                    if(accEntryCollection != null && accEntryCollection.size() > 0){
                        for(DynamicObject accEntry : accEntryCollection){
                            accEntry.set("oriaccpayedamount", BigDecimal.ZERO);
                            accEntry.set("accpayedamount", BigDecimal.ZERO);
                            accEntry.set("oriaccnotpayamount", accEntry.getBigDecimal("orireceiveamount"));
                            accEntry.set("accnotpayamount", accEntry.getBigDecimal("receiveamount"));
                            accEntry.set("billstatusfield","F");
                        }
                    }
                }

            }
            // Every loaded bill is saved in a single call, including bills whose status did not
            // change.
            SaveServiceHelper.save(srcBillObjArray);

            // 对公报销单反写上游单据
            if (ErEntityTypeUtils.isPublicReimburseBill(srcEntityName)) {
                // A failure writing back to upstream contracts is logged and reported as false;
                // the saved settle status stands.
                try {
                    this.afterSaveWriteBackResult(srcBillObjArray);
                } catch (Exception e) {
                    logger.error("---应付集成---" + e.getMessage(), e);
                    return false;
                } finally {
                    logger.info("---应付集成,执行afterSaveWriteBackResult操作后---");
                }
            }
        }
        return true;
    }

    /**
     * 设置单据状态
     * @param billObj
     */
    private void setBillStatus(DynamicObject billObj) {
        DynamicObjectCollection expEntryCollection = billObj.getDynamicObjectCollection("expenseentryentity");

        // The set holds the distinct trimmed settle statuses, so its size is 1 only when every
        // entry carries the same value.
        Set<String> settleStatusSet = new HashSet<>();
        for (DynamicObject expEntry : expEntryCollection) {
            settleStatusSet.add(expEntry.getString("settlestatus").trim());
        }
        logger.info("应付集成,应付单付款后结算状态为" + settleStatusSet.size());
        // add returning false means "settled" was already present, so G is set only when every
        // entry is settled; mixed or other statuses give F. An entry with a null settlestatus
        // would fail on trim.
        if (settleStatusSet.size() == 1 && !settleStatusSet.add("settled")) {
            billObj.set("billstatus", "G");
        } else {
            billObj.set("billstatus", "F");
        }
    }

	/**
	 * Runs the wbsourcebill operation on er_publicreimbursebill for all saved bills. On success it
	 * returns after logging. On failure it logs the validation message and every error message,
	 * then throws a KDBizException carrying the serialized result, which writeBack turns into
	 * false.
	 */
	private void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
		logger.info("应付集成,对公开始反写合同付款条目： {}", Thread.currentThread().getId());
		OperateOption operateOption = OperateOption.create();
		OperationResult operationResult = OperationServiceHelper.executeOperate(
				"wbsourcebill", "er_publicreimbursebill", sourceBills, operateOption);
		if (operationResult.isSuccess()) {
			logger.info("应付集成,对公开始反写合同付款条目已完成");
			logger.info("应付执行反写执行完成");
			return;
		} else {
			ValidateResultCollection validateResult = operationResult.getValidateResult();
			logger.info("应付集成,对公报销单反写合同付款条目失败,原因:{}", validateResult.getMessage());
			List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
			StringBuilder errorMessages = new StringBuilder();
			// Each message is followed by a newline, so the logged detail lists one error per
			// line.
			allErrorOrValidateInfo.forEach(error -> errorMessages.append(error.getMessage()).append("\n"));
			logger.info("应付集成,对公报销单反写合同付款条目失败,详细原因:{}", errorMessages);
		}
		String msg = ResManager.loadKDString("应付集成，反写上游单据失败：", "PublicReimBillWriteBackService_1", "fi-er-mservice", new Object[0]);
		throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
	}
}
