/*
 * Receives cashier pay bill write-back requests and writes the results back to the source bills
 * each row names. A refund re-note or cancel parameter is handed to its own service; otherwise the
 * input is a list of row maps. Rows are grouped by source entity, then by target bill id, and each
 * distinct source bill is locked and handled in its own new transaction by the write-back service
 * that the factory returns for that entity. Failures are gathered per target bill into one
 * OperationResult, and each stage is recorded through writeLog. The two-argument execute runs the
 * same flow for distributed transactions and turns a failed result into a KdtxException.
 */
package kd.fi.er.mservice.botp;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.exception.CasWbErException;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.factory.WriteBackServiceFactory;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

/**
 * 出纳付款单反写上游单据的接口实现
 */
public class CasPayBillSynServiceImpl extends AbstractPayBillSynService {
    private static Log logger = LogFactory.getLog(CasPayBillSynServiceImpl.class);
    private static final String SOURCEENTITY = "sourceentity";

    @Override
    public Object execute(Object synParam) {
        // Any input that is not a RefundRenoteOrCancelParam must be a List of row maps, or the
        // cast below throws a ClassCastException.
        if (synParam instanceof RefundRenoteOrCancelParam) {
            return (new RefundRenoteOrCancelServiceImpl()).execute(synParam);
        } else {
            List<Map<String, Object>> payBillList = (List)synParam;
            if (payBillList != null && payBillList.size() >= 1) {
                String json = SerializationUtils.toJsonString(payBillList);
                logger.info("出纳集成,cas付款单调用反写接口传参：" + json);
                Map<String, Object> firstPayBill = payBillList.get(0);
                // The operate value of the first row sets the operation for the whole list.
                // getCasOpration gives null when it has no mapping, and the input log is written
                // before that check, so unmapped calls are still recorded.
                String operate = (String)firstPayBill.get("operate");
                String operation = this.getCasOpration(operate);
                PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(firstPayBill.get("sourcepk")).targetId(firstPayBill.get("targetpk")).op(operation).payTargeBillType(PayTargeBillType.CAS_PAYBILL).setp(PayLogEnum.INPUT).msg(json);
                this.writeLog(logBo);
                if (operation == null) {
                    logger.info("出纳集成,出纳反写费用上游单据失败，原因是没有对用操作:-->" + operate);
                    return null;
                } else {
                    return this.writeBack(payBillList, operation);
                }
            } else {
                logger.info("出纳集成,付款单反写接口传参为空!");
                return null;
            }
        }
    }

    @Override
    protected OperationResult writeBack(List<?> payBillList, String operateName) {
        // String.valueOf puts rows that lack sourceentity under the string "null".
        Map<String, List<Map<String, Object>>> entryGroupOfEntityName = ((List<Map<String, Object>>)payBillList).stream().collect(Collectors.groupingBy((t) -> {
            return String.valueOf(t.get("sourceentity"));
        }));
        // isWbSuccess starts true and, once false, stays false. errorCodeCollection maps a target
        // bill id, as a string, to an error message, so a later put for the same target replaces
        // an earlier one.
        boolean isWbSuccess = true;
        Map<String, Object> errorCodeCollection = new HashMap<>();
        String srcBillCacheTitle = "fi_er_cas_writeback_cache::";
        String srcBillLockTitle = "fi_er_cas_writeback_";
        // Holds the source bills written back successfully; they reach afterOperate only when the
        // whole call succeeds.
        Set<ReimburseWriteTravelOrder> writeBackReimburseList = new HashSet<>(16);

        Iterator<Entry<String, List<Map<String, Object>>>> entityIterator = entryGroupOfEntityName.entrySet().iterator();

        while(entityIterator.hasNext()) {
            Entry<String, List<Map<String, Object>>> entry = entityIterator.next();
            String entityNumber = entry.getKey();
            AbstractWriteBackServcie synBackService = WriteBackServiceFactory.getInstance(entityNumber);
            // A group whose entity number gets no service from WriteBackServiceFactory is skipped,
            // and no error is recorded for it.
            if (synBackService != null) {
                synBackService.setSrcEntityName(entityNumber);
                synBackService.setOperateName(operateName);
                // Rows without targetpk are dropped, and targetpk must be a Long or the cast
                // throws.
                Map<Long, List<Map<String, Object>>> entryGroupOfTargetBill = entry.getValue().stream().filter((v) -> {
                    return v.get("targetpk") != null;
                }).collect(Collectors.groupingBy((t) -> {
                    return (Long)t.get("targetpk");
                }));
                Iterator<Entry<Long, List<Map<String, Object>>>> targetBillIterator = entryGroupOfTargetBill.entrySet().iterator();

                while(targetBillIterator.hasNext()) {
                    Entry<Long, List<Map<String, Object>>> paramOfTargetBill = targetBillIterator.next();
                    List<Map<String, Object>> writeBackParamList = paramOfTargetBill.getValue();
                    Long targetPk = paramOfTargetBill.getKey();
                    // Distinct source bill ids for this target. A target whose rows all lack
                    // sourcepk is skipped and leaves isWbSuccess unchanged.
                    Set<Long> billIds = new HashSet<>();
                    Iterator<Map<String, Object>> paramIterator = writeBackParamList.iterator();

                    while(paramIterator.hasNext()) {
                        Map<String, Object> paramMap = paramIterator.next();
                        Object sourceBillId = paramMap.get("sourcepk");
                        if (sourceBillId != null) {
                            billIds.add((Long)sourceBillId);
                        }
                    }

                    if (!billIds.isEmpty()) {
                        // isSynWriteBack is shared by every source bill of one target. After the
                        // first failure it stays false, so for each later source getValidateResult
                        // is short-circuited, saveWriteBackResult receives false, and the thrown
                        // exception rolls that bill back. Example: with sources A, B and C where B
                        // fails, A's transaction is not marked for rollback, while B and C are
                        // both rolled back.
                        boolean isSynWriteBack = true;
                        Iterator<Long> billIdIterator = billIds.iterator();

                        // 逐个锁定源单，并在独立事务中反写
                        while(billIdIterator.hasNext()) {
                            Long billId = billIdIterator.next();
                            String lockKey = srcBillLockTitle + billId;

                            try {
                                DLock dLock = DLock.create(lockKey);
                                Throwable lockError = null;

                                try {
                                    // The per-bill lock key is fi_er_cas_writeback_ plus the id,
                                    // and the wait has a 30000 timeout, so concurrent pay bills
                                    // that touch the same source bill run one at a time.
                                    if (dLock.tryLock(30000L)) {
                                        // requiresNew gives each source bill its own transaction,
                                        // so a rollback undoes only this bill's write-back.
                                        TXHandle txHandle = TX.requiresNew();
                                        Throwable txError = null;

                                        try {
                                            try {
                                                // A source bill that does not load is skipped
                                                // without marking failure.
                                                DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
                                                if (sourceBill != null) {
                                                    isSynWriteBack = isSynWriteBack && synBackService.getValidateResult(new DynamicObject[]{sourceBill}, writeBackParamList, paramOfTargetBill.getKey());
                                                    PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(billId).targetId(targetPk).op(operateName).payTargeBillType(PayTargeBillType.CAS_PAYBILL).setp(PayLogEnum.CHECK_AND_ASSIGN).msg(String.valueOf(isSynWriteBack));
                                                    this.writeLog(logBo);
                                                    if (isWbSuccess) {
                                                        isWbSuccess = isWbSuccess && isSynWriteBack;
                                                    }

                                                    this.saveWriteBackResult(isSynWriteBack, synBackService, new DynamicObject[]{sourceBill}, errorCodeCollection, PayTargeBillType.CAS_PAYBILL, targetPk);
                                                    if (!isSynWriteBack) {
                                                        // Throwing after saveWriteBackResult sends control
                                                        // to the catch below, which marks the transaction
                                                        // for rollback. Entries already put into
                                                        // errorCodeCollection stay in memory.
                                                        throw new CasWbErException(new ErrorCode("TXException", ResManager.getLocaleString("同一事务中存在反写失败的单据。", "CasPayBillSynServiceImpl_1", "fi-er-mservice").getLocaleValue()), new Object[0]);
                                                    }

                                                    // Operations for which onlyValidate is true add
                                                    // nothing to the list passed to afterOperate.
                                                    if (isSynWriteBack && !TripReimWriteBackOrderUtil.onlyValidate(operateName)) {
                                                        // A bill written back again in this call replaces its earlier entry,
                                                        // so its last status counts.
                                                        ReimburseWriteTravelOrder travelOrder = new ReimburseWriteTravelOrder(sourceBill, entityNumber, sourceBill.getLong("id"), sourceBill.getString("billstatus"));
                                                        writeBackReimburseList.remove(travelOrder);
                                                        writeBackReimburseList.add(travelOrder);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // A failure rolls back only this source bill's
                                                // transaction and clears isWbSuccess; the loop then
                                                // goes on to the next source bill.
                                                txHandle.markRollback();
                                                logger.error(e.getMessage(), e);
                                                isWbSuccess = false;
                                                // CasWbErException comes from the failed-validation
                                                // path, whose result already went to
                                                // saveWriteBackResult together with
                                                // errorCodeCollection, so only other exceptions are
                                                // recorded here and logged with their stack trace.
                                                if (!(e instanceof CasWbErException)) {
                                                    errorCodeCollection.put(String.valueOf(targetPk), e.getMessage());
                                                    PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(billId).targetId(targetPk).op(operateName).payTargeBillType(PayTargeBillType.CAS_PAYBILL).setp(PayLogEnum.EXCEPTION).msg(this.printStack(e));
                                                    this.writeLog(logBo);
                                                }
                                            }
                                        } catch (Throwable txThrowable) {
                                            txError = txThrowable;
                                            throw txThrowable;
                                        } finally {
                                            // The transaction handle is closed whatever happens.
                                            // If the body threw, an error from close is added as
                                            // suppressed, so the first throwable still propagates.
                                            if (txHandle != null) {
                                                if (txError != null) {
                                                    try {
                                                        txHandle.close();
                                                    } catch (Throwable closeError) {
                                                        txError.addSuppressed(closeError);
                                                    }
                                                } else {
                                                    txHandle.close();
                                                }
                                            }

                                        }
                                    } else {
                                        // The lock was not obtained within the timeout, so this
                                        // source bill is not processed. The target gets a busy
                                        // message naming the bill number, or an empty number if
                                        // the bill is not found.
                                        isWbSuccess = false;
                                        logger.error("获取锁失败： 目标单id: {}, 源单id: {}", targetPk, billId);
                                        QFilter qFilter = new QFilter("id", "=", billId);
                                        DynamicObject source = QueryServiceHelper.queryOne(entityNumber, "id, billno", new QFilter[]{qFilter});
                                        String billno = "";
                                        if (source != null) {
                                            billno = source.getString("billno");
                                        }

                                        String errorInfo = String.format(ResManager.getLocaleString("多张付款单据同时反写上游单据：%s，网络繁忙，请稍后尝试或联系管理员。", "CasPayBillSynServiceImpl_0", "fi-er-mservice").getLocaleValue(), billno);
                                        errorCodeCollection.put(String.valueOf(targetPk), errorInfo);
                                    }
                                } catch (Throwable lockThrowable) {
                                    lockError = lockThrowable;
                                    throw lockThrowable;
                                } finally {
                                    // Same close pattern for the lock. The transaction was already
                                    // closed inside this scope, so it ends before the lock is
                                    // released.
                                    if (dLock != null) {
                                        if (lockError != null) {
                                            try {
                                                dLock.close();
                                            } catch (Throwable closeError) {
                                                lockError.addSuppressed(closeError);
                                            }
                                        } else {
                                            dLock.close();
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                // Exceptions that escape the lock or transaction blocks, such as
                                // those from DLock.create or close, fail this target but do not
                                // stop the loop.
                                isWbSuccess = false;
                                logger.info("出纳反写异常,数据进行回滚处理：", e);
                                errorCodeCollection.put(String.valueOf(targetPk), e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        OperationResult operationResult = this.getOperationResult(isWbSuccess, errorCodeCollection);
        String result = JSONObject.toJSONString(operationResult);
        logger.info("出纳集成,调用反写接口返回结果为:\n->" + result);
        // The output log names the first row's ids; when reached through execute, payBillList is
        // never empty.
        Map<String, Object> map = (Map)payBillList.get(0);
        PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(map.get("sourcepk")).targetId(map.get("targetpk")).op(operateName).payTargeBillType(PayTargeBillType.CAS_PAYBILL).setp(PayLogEnum.OUTPUT).msg(result);
        this.writeLog(logBo);
        // afterOperate runs only if every processed bill succeeded, and it runs outside the
        // per-bill locks and transactions.
        if (isWbSuccess) {
            this.afterOperate(writeBackReimburseList);
        }

        return operationResult;
    }

    @Override
    public DtxResponse execute(Object commonParam, Object extraParam) {
        logger.info("invoke cas writeback er");
        // Entry point for the distributed transaction framework. It reports failure by throwing
        // KdtxException and success by returning null.
        if (!(commonParam instanceof CommonParam)) {
            return null;
        } else {
            Object param = ((CommonParam)commonParam).get("param");
            // When the config value testwbscene is "true", every call fails here before any
            // write-back runs.
            if ("true".equals(ErStdConfig.get("testwbscene"))) {
                throw new KdtxException("custom exception");
            } else {
                Object result = this.execute(param);
                // A Map result fails unless its code is "0". An OperationResult fails when it is
                // not successful, and the message is the first validation error or an empty
                // string. A null result, which comes from empty input or an unmapped operate,
                // counts as success.
                if (result instanceof Map) {
                    Map map = (Map)result;
                    if (!"0".equals(map.get("code"))) {
                        throw new KdtxException((String)map.get("errorInfo"));
                    }
                } else if (result instanceof OperationResult && !((OperationResult)result).isSuccess()) {
                    String msg = "";
                    List<ValidateResult> list = ((OperationResult)result).getValidateResult().getValidateErrors();
                    if (list.size() > 0) {
                        msg = list.get(0).getMessage();
                    }

                    throw new KdtxException(msg);
                }

                return null;
            }
        }
    }
}
