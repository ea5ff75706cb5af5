/*
 * Receives cash-side write-back calls for agent-payment bills. Refund or cancel notices go to a
 * separate service. Any other call is a map holding an "operate" code and an "info" array of
 * bills; the code is turned into an internal operation, logged, and passed to writeBack. For each
 * bill, writeBack finds the upstream bills of the bill's sourcebilltype and picks a write-back
 * service for that entity. For each source id it locks, opens a new transaction, validates and
 * records the outcome in a shared success flag and an error map keyed by bill id. The collected
 * source bills are post-processed only if the flag is still true at the end.
 */
package kd.fi.er.mservice.botp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.exception.CasWbErException;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.factory.WriteBackServiceFactory;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

/**
 * 功能描述: 出纳代发单回写接口实现类
 */



public class AgentpayBillSyncServiceImpl extends AbstractPayBillSynService {

    /**
     * Key in the parameter map under which the array of agent-pay DynamicObjects is passed.
     */
    protected static final String TARGET_BILL_LIST = "info";
    private static Log logger = LogFactory.getLog(AgentpayBillSyncServiceImpl.class);

    /**
     * 业务点执行入口
     *
     * @param synParam 入参数据
     * @return 定义统一的返回结果
     */
    @Override
    public Object execute(Object synParam) {
        //如果是退票通知单或者作废通知单，调用退票通知单的处理方法
        if (synParam instanceof RefundRenoteOrCancelParam) {
            RefundRenoteOrCancelServiceImpl refundRenoteOrCancelService = new RefundRenoteOrCancelServiceImpl();
            // Refund or cancel notices skip all map handling here, and that service's result is
            // returned unchanged.
            return refundRenoteOrCancelService.execute(synParam);
        }
        //获取反写参数对象-获取出纳单据集合
        Map<String, Object> agentPayWbParam = (Map<String, Object>) synParam;
        //参数校验
        if (agentPayWbParam == null || agentPayWbParam.size() < 1) {
            logger.info("出纳集成,代发单反写接口传参为空!");
            return null;
        }
        //展示反写参数和日志
        String json = SerializationUtils.toJsonString(agentPayWbParam);
        logger.info("出纳集成,cas代发单调用反写接口传参：" + json);
        String operate = (String) agentPayWbParam.get("operate");
        // A null mapping means the operate code is unsupported, which is checked just below. The
        // next line casts "info" to Object[], and its elements are later cast to DynamicObject.
        String operation = getCasOpration(operate);
        List<Object> agentBillList = new ArrayList<>(Arrays.asList((Object[]) agentPayWbParam.get(TARGET_BILL_LIST)));
        //校验对应操作-获取不到，返回结果
        if (null == operation) {
            logger.info("出纳集成,出纳反写费用上游单据失败，原因是没有对用操作:-->" + operate);
            return null;
        }
        // The input log entry has no single source bill yet, so sourceId is 0 and the first bill
        // stands as target. This requires "info" to hold at least one bill.
        PayLogBo logBo = PayLogBo.build()
                .traceId(RequestContext.get().getTraceId())
                .sourceId(0L)
                .targetId(((DynamicObject) agentBillList.get(0)).getPkValue())
                .op(operation)
                .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                .setp(PayLogEnum.INPUT)
                .msg(json);
        writeLog(logBo);
        //调用反写方法-> 返回操作结果
        return writeBack(agentBillList, operation);
    }

    /**
     * @param payBillList   DynamicObject
     * @param operateName   操作名称
     * @return 操作结果
     */
    @Override
    protected OperationResult writeBack(List<?> payBillList, String operateName) {
        // The flag is wrapped because the lambda below can only capture effectively final locals.
        // It starts true and can only be set to false.
        final RefObject<Boolean> wbSuccess = new RefObject(Boolean.TRUE);
        // Error texts are keyed by the agent bill id as a string. Most failures overwrite an
        // earlier text, but lock failures append to it.
        Map<String, Object> errorCodeCollection = new HashMap<>();
        // The set relies on ReimburseWriteTravelOrder equality, so the same source bill is held
        // once.
        Set<ReimburseWriteTravelOrder> writeBackReimburseList = new HashSet<>(16);

        payBillList.stream().forEach(v -> {
            DynamicObject agentBill = (DynamicObject) v;
            String  entityNumber = agentBill.getString("sourcebilltype");
            // The result maps each source entity number to ids. Only ids of the entity named in
            // the bill's sourcebilltype are processed; other upstream types are ignored.
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("cas_agentpaybill", new Long[]{Long.valueOf(agentBill.getPkValue().toString())});
            Set<Long> sourceBillIds = sourceBillMap.get(entityNumber);
            if (sourceBillIds != null && sourceBillIds.size() > 0) {
                AbstractWriteBackServcie synBackService = WriteBackServiceFactory.getInstance(entityNumber);
                // With no service for the entity, the return leaves the lambda for this bill only.
                // The bill is skipped without touching the success flag or the error map.
                if (null == synBackService) {
                    return;
                }
                // One service instance is configured per agent bill and reused for all of its
                // source ids.
                synBackService.setOperateName(operateName);
                synBackService.setSrcEntityName(entityNumber);
                for (Long id : sourceBillIds) {
                    QFilter filter = new QFilter("id", "=", id);
                    // The lock name is per source id, so concurrent write-backs to the same source
                    // bill run one at a time. Try-with-resources releases the lock.
                    try (DLock lock = DLock.create("fi_er_cas_wb_" + id)) {
                        // Waits up to 10000 ms; on timeout the else branch records a lock failure.
                        boolean lockFlag = lock.tryLock(10000L);
                        if (lockFlag) {
                            // Each source bill gets its own transaction, so a rollback here undoes
                            // only this bill's write-back.
                            try (TXHandle txHandle = TX.requiresNew()) {
                                try {
                                    DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(id, entityNumber);
                                    DynamicObject[] sourceBills = {sourceBill};
                                    DynamicObjectCollection entryCollection = agentBill.getDynamicObjectCollection("entry");
                                    // The service checks the loaded source bill against the agent
                                    // bill's entry rows and id. Its boolean decides success for
                                    // this source id.
                                    boolean isSynWriteBack = synBackService.getValidateResult(sourceBills, entryCollection, agentBill.getPkValue());
                                    logger.info("反写校验结果：{}", isSynWriteBack);
                                    PayLogBo logBo = PayLogBo.build()
                                            .traceId(RequestContext.get().getTraceId())
                                            .sourceId(id)
                                            .targetId(agentBill.getPkValue())
                                            .op(operateName)
                                            .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                                            .setp(PayLogEnum.CHECK_AND_ASSIGN)
                                            .msg(String.valueOf(isSynWriteBack));
                                    writeLog(logBo);
                                    //记录反写结果
                                    saveWriteBackResult(isSynWriteBack, synBackService, sourceBills, errorCodeCollection, PayTargeBillType.CAS_AGENTPAYBILL, agentBill.getPkValue());
                                    // Validate-only operations record results but collect no bills
                                    // for post-processing.
                                    if (isSynWriteBack && !TripReimWriteBackOrderUtil.onlyValidate(operateName)) {
                                        //为了统一反写后处理，转换数据
                                        for (DynamicObject d : sourceBills) {
                                            // A bill written back again in this call replaces its earlier entry,
                                            // so its last status counts.
                                            ReimburseWriteTravelOrder travelOrder = new ReimburseWriteTravelOrder(d, entityNumber, d.getLong("id"), d.getString("billstatus"));
                                            // Removing first makes the newest object, with its
                                            // latest billstatus, replace an equal earlier one.
                                            writeBackReimburseList.remove(travelOrder);
                                            writeBackReimburseList.add(travelOrder);
                                        }
                                    }
                                    // The guard keeps a later success from turning a recorded
                                    // failure back to true.
                                    if (wbSuccess.getValue()) {
                                        wbSuccess.setValue(isSynWriteBack);
                                    }
                                    if (!isSynWriteBack) {
                                        // Throwing moves control to the catch below, which marks
                                        // this transaction for rollback.
                                        throw new CasWbErException(new ErrorCode("TXException", ResManager.getLocaleString("同一事务中存在反写失败的单据。", "AgentpayBillSyncServiceImpl_2", "fi-er-mservice").getLocaleValue()));
                                    }

                                } catch (Exception e) {
                                    wbSuccess.setValue(Boolean.FALSE);
                                    logger.error(e.getMessage(), e);
                                    // Rolls back only this source bill's changes; earlier source
                                    // bills in the loop have already committed.
                                    txHandle.markRollback();
                                    if (!(e instanceof CasWbErException)) {
                                        errorCodeCollection.put(String.valueOf(agentBill.getPkValue()), e.getMessage());
                                        PayLogBo logBo = PayLogBo.build()
                                                .traceId(RequestContext.get().getTraceId())
                                                .sourceId(id)
                                                .targetId(agentBill.getPkValue())
                                                .op(operateName)
                                                .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                                                .setp(PayLogEnum.EXCEPTION)
                                                .msg(printStack(e));
                                        writeLog(logBo);
                                    }
                                }
                            }
                        } else {
                            wbSuccess.setValue(Boolean.FALSE);
                            String errorKey = String.valueOf(agentBill.getPkValue());
                            String errorCode = ResManager.loadKDString("获取锁失败", "AgentpayBillSyncServiceImpl_1", "fi-er-mservice");
                            // If the bill already has the error "E", the entry becomes "E;"
                            // followed by the lock message, so earlier texts are kept.
                            errorCode = errorCodeCollection.get(errorKey) == null ? errorCode : errorCodeCollection.get(errorKey) + ";" + errorCode;
                            errorCodeCollection.put(errorKey, errorCode);
                        }
                    } catch (Exception ex) {
                        // Catches failures from creating or acquiring the lock. Its message
                        // overwrites any error text already stored for the bill.
                        wbSuccess.setValue(Boolean.FALSE);
                        logger.error(ex.getMessage(), ex);
                        errorCodeCollection.put(String.valueOf(agentBill.getPkValue()), ex.getMessage());
                    }
                }
            }
        });

        logger.info("出纳集成，反写结果：wbSuccess： {}， {}", wbSuccess.getValue(), SerializationUtils.toJsonString(errorCodeCollection));

        // The flag and the error map built above become the returned result, which is serialized
        // for the output log.
        OperationResult operationResult = getOperationResult(wbSuccess.getValue(), errorCodeCollection);
        String result = JSONObject.toJSONString(operationResult);
        PayLogBo logBo = PayLogBo.build()
                .traceId(RequestContext.get().getTraceId())
                .sourceId(0L)
                .targetId(((DynamicObject) payBillList.get(0)).getPkValue())
                .op(operateName)
                .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                .setp(PayLogEnum.OUTPUT)
                .msg(result);
        writeLog(logBo);
        // Post-processing runs outside the per-bill transactions, and only when no step set the
        // flag to false.
        if (wbSuccess.getValue()) {
            afterOperate(writeBackReimburseList);
        }
        logger.info("出纳集成,调用反写接口返回结果为:\n->" + result);
        return operationResult;
    }
}
