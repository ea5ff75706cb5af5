/*
 * Handles a cashier refund call that either records a refund and re-ticket or cancels a refund,
 * and writes the result back to the expense bills that were the sources of the payment bills.
 * execute checks the request, writes an input pay log, maps the cashier operate code to a
 * write-back operation name and calls writeBack. It turns the resulting OperationResult into a map
 * with code "0" or "1" plus an errorInfo message. writeBack locks the source bills unless the
 * operation only validates, then runs every source bill's validate-and-save in one new
 * transaction. On success it passes the collected reimbursement orders to afterOperate.
 */
package kd.fi.er.mservice.botp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.exception.CasWbErException;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.factory.WriteBackServiceFactory;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;
import kd.fi.er.mservice.param.ErRefundEntryInfo;
import kd.fi.er.mservice.util.LogUtil;

/**
 * 出纳集成，退款退票/取消退款
 */
public class RefundRenoteOrCancelServiceImpl extends AbstractPayBillSynService { 
    private static Log logger = LogFactory.getLog(RefundRenoteOrCancelServiceImpl.class);

    /**
     * Returns a plain Map, not an OperationResult: code "0" means success and "1" means failure,
     * and errorInfo carries the message, which is empty on success.
     */
    @Override
    public Object execute(Object synParam) {
        RefundRenoteOrCancelParam param = (RefundRenoteOrCancelParam) synParam;
        if (param == null || param.getRefundPayInfos() == null
                || param.getRefundPayInfos().size() == 0) {
            logger.info("出纳集成,付款单反写接口传参为空!");
            return buildResult(false,ResManager.loadKDString("资金反写费用入参格式有误。", "RefundRenoteOrCancelServiceImpl_0", "fi-er-mservice", new Object[0]));
        } else {
            String json = JSON.toJSONString(param);
            logger.info("出纳集成,cas付款单调用反写接口传参：" + json);
            String operate=param.getOperate();
            // A null operation name means the operate code has no write-back mapping; that case is
            // rejected only after the input log is written, so unsupported requests are still
            // recorded.
            String operation=this.getCasOpration(operate);
            // The log's sourceId starts at 0 and is replaced only when exactly one payment bill
            // carries exactly one distinct source pk: two entries both from source 42 log 42,
            // while entries from 42 and 43 leave 0.
            PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).
                             sourceId(0L).op(operation).payTargeBillType(getBillType(param)).setp(PayLogEnum.INPUT).msg(json);
            if(param.getRefundPayInfos().size() == 1) {//只有一张付款单时记录目标单和唯一源单
                logBo.targetId(param.getRefundPayInfos().get(0).getTargetPk());
                Set<Long> sourceIds = new HashSet<Long>(10);
                param.getRefundPayInfos().stream().forEach(m -> m.getEntryInfos().forEach(n -> {
                    n.getSourceInfos().stream().forEach(x -> sourceIds.add(x.getSourcePk()));
                }));
                if(sourceIds.size() == 1) {
                    logBo.sourceId(sourceIds.toArray(new Long[] {})[0]);
                }
            }
            writeLog(logBo);
            if(operation==null) {
            	logger.info("出纳集成,出纳反写费用上游单据失败，原因是没有对用操作:-->"+operate);
            	return buildResult(false,ResManager.loadKDString("该操作不支持反写。", "RefundRenoteOrCancelServiceImpl_1", "fi-er-mservice", new Object[0]));
            }
            try {
				OperationResult result = this.writeBack(param,operation);
				String msg = "";
	            // The first validation error wins as the message; a failure with no validation
	            // errors gets the generic text instead.
	            if(!result.isSuccess() && result.getValidateResult().getValidateErrors().size() > 0) {
	                msg = result.getValidateResult().getValidateErrors().get(0).getMessage();
	                logger.error("退款退票异常： {}", msg);
	            }else if(!result.isSuccess()) {
	                msg = ResManager.loadKDString("反写费用单据出现异常。", "RefundRenoteOrCancelServiceImpl_2", "fi-er-mservice", new Object[0]);
	            }
	            return this.buildResult(result.isSuccess(),msg);
			} catch (KDBizException ex) {
				return this.buildResult(false,ex.getMessage());
			}
        }

    }

    @SuppressWarnings("rawtypes")
    protected OperationResult writeBack(RefundRenoteOrCancelParam param,String operateName) {
        // The same id map is passed to lock and to unlock, so the set released in finally is
        // exactly the set acquired.
        Map<String,Set<Long>> sourceIds = getIdMap(param);
        IMultiLock multiLock = new RedisMultiLock();
        // Validate-only operations neither lock nor unlock; both checks must stay identical or a
        // lock would be left held or released without being taken.
        if(!TripReimWriteBackOrderUtil.onlyValidate(operateName)) {
            multiLock.lock(sourceIds);
        }
        boolean isWbSuccess = true;
        Map<String, Object> errorCodeCollection = new HashMap<>();
        Set<ReimburseWriteTravelOrder> writeBackReimburseList = new HashSet<>(16);
        // requiresNew opens a transaction separate from the caller's, so markRollback in the catch
        // undoes only this method's saves.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (RefundPayBillInfo refund : param.getRefundPayInfos()) {
                    Long targetId = refund.getTargetPk();
                    // Entries are grouped by the pk of their first source info, so every entry of
                    // one source bill is written back in one call; entries e1 and e2 from source 7
                    // and e3 from source 9 give {7:[e1,e2], 9:[e3]}.
                    Map<Long, List<RefundEntryInfo>> groupBySourceBill =
                            refund.getEntryInfos().stream().collect(Collectors.groupingBy(t -> t.getSourceInfos().get(0).getSourcePk()));
                    for (Map.Entry<Long, List<RefundEntryInfo>> entry : groupBySourceBill.entrySet()) {
                        // The entity number comes from the first entry of the group and is used
                        // both to pick the write-back service and to load the bill.
                        String entityNumber = entry.getValue().get(0).getSourceInfos().get(0).getSourceEntity();
                        Long billId = entry.getKey();
                        AbstractWriteBackServcie synBackService = WriteBackServiceFactory.getInstance(entityNumber);
                        // A source entity with no registered service is only logged and skipped;
                        // it does not fail the transaction.
                        if (synBackService == null) {
                            logger.error("单据： {}没有找到对应的反写实现类", entityNumber);
                            continue;
                        }
                        synBackService.setSrcEntityName(entityNumber);
                        synBackService.setOperateName(operateName);
                        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billId,entityNumber);
                        List<ErRefundEntryInfo> erRefundEntryInfos =
                                new ArrayList<>(entry.getValue().size());
                        for (RefundEntryInfo refundEntryInfo : entry.getValue()) {
                            erRefundEntryInfos.add(new ErRefundEntryInfo(refundEntryInfo,param));
                        }
                        // A source bill that cannot be loaded is skipped without failing the call.
                        if (sourceBill != null) {
                            //校验上游单据能否反写
                            boolean isSynWriteBack = synBackService.getValidateResult(new DynamicObject[] {sourceBill}, erRefundEntryInfos,targetId);
                            LogUtil.writeLog(billId, targetId, getBillType(param), operateName, PayLogEnum.CHECK_AND_ASSIGN,String.valueOf(isSynWriteBack));
                            // Once false, isWbSuccess stays false for the rest of the call.
                            if(isWbSuccess) {
                            	isWbSuccess = isWbSuccess && isSynWriteBack;
                            }
                            //相同单据合并执行反写
                            this.saveWriteBackResult(isWbSuccess, synBackService, new DynamicObject[] {sourceBill},errorCodeCollection, erRefundEntryInfos.get(0).isCasPay() ? PayTargeBillType.CAS_PAYBILL : PayTargeBillType.CAS_AGENTPAYBILL,targetId);
                            // Throwing here sends control to the catch, which marks the
                            // transaction for rollback; because this is a CasWbErException, no
                            // extra error is added there, so the errors saveWriteBackResult
                            // collected stand as the reason.
                            if(!isWbSuccess) {
                            	throw new CasWbErException(new ErrorCode("TXException", ResManager.getLocaleString("同一事务中存在反写失败的单据。", "CasPayBillSynServiceImpl_1", "fi-er-mservice").getLocaleValue()));
                            }
                            if(isWbSuccess && !TripReimWriteBackOrderUtil.onlyValidate(operateName)) {
                                // A bill written back again in this call replaces its earlier entry,
                                // so its last status counts.
                                ReimburseWriteTravelOrder travelOrder = new ReimburseWriteTravelOrder(sourceBill, entityNumber, sourceBill.getLong("id"), sourceBill.getString("billstatus"));
                                writeBackReimburseList.remove(travelOrder);
                                writeBackReimburseList.add(travelOrder);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                txHandle.markRollback();
                logger.error(e.getMessage(),e);
                isWbSuccess = false;
                // Any other exception has its message stored under key "0" and its stack trace
                // written to the pay log.
                if (!(e instanceof CasWbErException)) {
                	errorCodeCollection.put("0",e.getMessage());
                	LogUtil.writeLog(0L, 0L, getBillType(param), operateName, PayLogEnum.EXCEPTION,printStack(e));
                }

            }
        } finally {
            if(!TripReimWriteBackOrderUtil.onlyValidate(operateName)) {
                multiLock.unlock(sourceIds);
            }
        }

        // The result is built after the lock is released, from the flag and the error map gathered
        // above.
        OperationResult operationResult = getOperationResult(isWbSuccess, errorCodeCollection);
        String result = JSONObject.toJSONString(operationResult);
        logger.info("出纳集成,调用反写接口返回结果为:\n->" + result);
        LogUtil.writeLog(0L,0L, getBillType(param), operateName, PayLogEnum.OUTPUT, result);
        // afterOperate runs only after a successful write-back; for validate-only operations the
        // list is empty because nothing was added to it.
        if(isWbSuccess) {//日常订单数据处理
            afterOperate(writeBackReimburseList);
        }
        return operationResult;
    }
    /**
     * The bill type comes from the first payment bill: "cas_paybill" gives CAS_PAYBILL, and any
     * other value, or an empty list, gives CAS_AGENTPAYBILL.
     */
    private PayTargeBillType getBillType(RefundRenoteOrCancelParam param) {
    	if(param.getRefundPayInfos().size()>0) {
    		return "cas_paybill".equals(param.getRefundPayInfos().get(0).getTargetBillType())?PayTargeBillType.CAS_PAYBILL:PayTargeBillType.CAS_AGENTPAYBILL;
    	}
    	return PayTargeBillType.CAS_AGENTPAYBILL;
    }
	@Override
	protected OperationResult writeBack(List<?> payBillList, String operateName) {
		return null;
	}
	
    private Map buildResult(boolean success,String msg) {
		Map map=new HashMap<>(4);
		map.put("code",success?"0":"1");
		map.put("errorInfo", msg);
		return map;
	}
}
