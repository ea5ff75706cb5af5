/*
 * Shared base for the pay write-back services that sync expense bills with cash-management
 * results, with subclasses supplying writeBack. saveWriteBackResult sets the order of a
 * write-back: the service's before-save hook, a fresh modifytime stamp, the save (unless the
 * service overrides it) with a SAVE log row, then the after-save hook with an INVOKE log row. Log
 * rows go to er_caswblog through writeLog, which inserts them on a background task. Other helpers
 * map write-back enums to operation strings, turn an error map into an OperationResult, write
 * travel-order status back and send messages after an operation, and group refund source ids by
 * entity.
 */
package kd.fi.er.mservice.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.bill.BusinessBillSynService;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

/**
 * @description: 支付接口实现-基类
 */
public abstract class AbstractPayBillSynService extends EventualConsistencyService implements BusinessBillSynService {
    /**
     * Protected key names, visible to subclasses.
     */
    protected static final String OPERATE = "operate";
    protected static final String SOURCEPK = "sourcepk";
    protected static final String TARGETPK = "targetpk";

    private static Log log = LogFactory.getLog(AbstractPayBillSynService.class);

    /**
     * 出纳交互反写方式转换
     *
     * @param operateEnum 费控支付反写方式枚举
     * @return 对应出纳交互时反写方式的字符串
     */
    protected String getCasOpration(CasWriteBackOperateEnum operateEnum) {
        // Gives null when operateEnum is null and also, through the default branch, for any
        // constant not listed in the switch.
        String result = null;

        if (operateEnum != null) {
            switch (operateEnum) {
                case PAY:
                    result = "payOrSync";
                    break;
                case CANCELPAY:
                    result = "cancelPay";
                    break;
                case REFUND:
                    result = "refund";
                    break;
                case REFUNDVALIDATE:
                    result = "refundValidate";
                    break;
                case RENOTE:
                    result = "renote";
                    break;

                case RENOTEVALIDATE:
                    result = "renoteValidate";
                    break;
                case PAYVALIDATE:
                    result = "payValidate";
                    break;
                case CANCELPAYVALIDATE:
                    result = "cancelPayValidate";
                    break;

                case CANCELREFUND:
                    result = "cancelRefund";
                    break;
                case CANCELREFUNDVALIDATE:
                    result = "cancelRefundValidate";
                    break;
                case CANCELRENOTE:
                    result = "cancelRenote";
                    break;
                case CANCELRENOTEVALIDATE:
                    result = "cancelRenoteValidate";
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 出纳交互反写方式转换
     *
     * @param operate 对应费控支付反写方式枚举字串
     * @return 对应出纳交互时反写方式的字符串
     */
    protected String getCasOpration(String operate) {
        // An operate string that no enum value matches ends as null here, as long as the lookup
        // returns null for it.
        CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operate);

        return getCasOpration(operateEnum);
    }

    /**
     * 单据反写主入口方法，单据不同差异化实现
     *
     * @param reimburseBills 报销单
     * @param operateName    操作名称
     * @return 操作结果
     */
    protected abstract OperationResult writeBack(List<?> reimburseBills, String operateName);

    /**
     * @param isSuccess     true-成功 false-失败
     * @param errCollection 错误集合
     * @return OperationResult
     */
    protected OperationResult getOperationResult(boolean isSuccess, Map<String, Object> errCollection) {
        // With isSuccess true, or with an empty error map, the result carries an empty
        // ValidateResultCollection.
        ValidateResultCollection validateResults = new ValidateResultCollection();
        if (!isSuccess && errCollection.size() > 0) {
            Iterator<Map.Entry<String, Object>> iterator = errCollection.entrySet().iterator();
            ValidateResult validateResult = new ValidateResult();
            List<OperateErrorInfo> operateErrors = new ArrayList<OperateErrorInfo>(2);
            String firstError = "";
            while (iterator.hasNext()) {
                Map.Entry<String, Object> errEntry = iterator.next();
                // firstError becomes the first entry's value as a string; only if that string is
                // empty does a later entry's value take its place, so the summary message shows
                // one error even when the map has several.
                if (StringUtils.isEmpty(firstError))
                    firstError = String.valueOf(errEntry.getValue());

                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                // Error map keys must be numeric primary-key strings; a key such as "abc" makes
                // Long.valueOf throw NumberFormatException.
                operateErrorInfo.setPkValue(Long.valueOf(errEntry.getKey()));
                operateErrorInfo.setTitle(ResManager.loadKDString("失败", "AbstractPayBillSynService_0", "fi-er-mservice"));
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.valueOf(errEntry.getValue()));
                operateErrors.add(operateErrorInfo);
            }
            // 目前的功能 针对多个异常信息 的显示部分只显示一个异常信息
            validateResult.setAllErrorInfo(operateErrors);
            validateResult.setSuccess(isSuccess);
            validateResult.setMessage(firstError);
            // All per-bill errors go under a single ValidateResult registered with an empty key.
            validateResults.addValidateError("", validateResult);
        }

        OperationResult operationResult = new OperationResult();
        operationResult.setValidateResult(validateResults);
        operationResult.setSuccess(isSuccess);

        return operationResult;
    }

    /**
     * sourceBills must hold at least one bill, because both log rows take their source id from
     * sourceBills[0].
     */
    protected final void saveWriteBackResult(boolean isSynWriteBack, AbstractWriteBackServcie synBackService, DynamicObject[] sourceBills, Map<String, Object> errorCodeCollection, PayTargeBillType targeBillType, Object targetPk) {
        log.info("出纳集成，isSynWriteBack： {}, operateName: {}", isSynWriteBack, synBackService.getOperateName());
        // Validate-only operations never persist, even when isSynWriteBack is true.
        if (isSynWriteBack && !TripReimWriteBackOrderUtil.onlyValidate(synBackService.getOperateName())) {
            log.info("出纳集成,符合反写条件，保存反写结果->条件:" + isSynWriteBack + "\n" + "内容:" + SerializationUtils.toJsonString(sourceBills));
            // The hook runs before modifytime is stamped and before the save, so any changes it
            // makes to the bills are persisted too.
            synBackService.beforeSaveWriteBackResult(sourceBills);

            Arrays.stream(sourceBills).forEach(e -> e.set("modifytime", new Date()));
            // A service that overrides the after-save step handles persistence itself, so neither
            // the save nor the SAVE log row happens here.
            if (!synBackService.needOverrideAfterSaveWriteBackResult()) {
                log.info("出纳集成,执行save操作前");
                SaveServiceHelper.save(sourceBills);

                PayLogBo logBo = PayLogBo.build()
                        .traceId(RequestContext.get().getTraceId())
                        .sourceId(sourceBills[0].getPkValue())
                        .targetId(targetPk)
                        .op(synBackService.getOperateName())
                        .payTargeBillType(targeBillType)
                        .setp(PayLogEnum.SAVE)
                        .msg(Boolean.TRUE.toString());
                writeLog(logBo);
                log.info("出纳集成,执行save操作后");
            }

            log.info("出纳集成,执行afterSaveWriteBackResult操作前");

            String msg = "";
            try {
                synBackService.afterSaveWriteBackResult(sourceBills);
            } catch (Exception e) {
                // The exception text is kept only for the INVOKE log row written in finally.
                msg = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : e.toString();
                // Rethrowing makes the caller still see the hook failure after the log row is
                // queued.
                throw e;
            } finally {
                // An INVOKE log row is written whether the after-save hook succeeds or fails; msg
                // is "true" on success, otherwise the exception message (or the exception itself).
                PayLogBo logBo = PayLogBo.build()
                        .traceId(RequestContext.get().getTraceId())
                        .sourceId(sourceBills[0].getPkValue())
                        .targetId(targetPk)
                        .op(synBackService.getOperateName())
                        .payTargeBillType(targeBillType)
                        .setp(PayLogEnum.INVOKE)
                        .msg(StringUtils.isNotEmpty(msg) ? msg : Boolean.TRUE.toString());
                writeLog(logBo);
            }
            log.info("出纳集成,执行afterSaveWriteBackResult操作后");
        } else {
            //收集反写结果
            if (!isSynWriteBack && synBackService.getErrorCollection() != null) {
                log.info("出纳集成，最终反写未入库");
                errorCodeCollection.putAll(synBackService.getErrorCollection());
            }
        }
        log.info("出纳集成,输出全部错误信息： {}", SerializationUtils.toJsonString(synBackService.getErrorCollection()));
    }

    /**
     * True only when the name resolves to PAYVALIDATE or CANCELPAYVALIDATE.
     */
    private boolean isOnlyValidate(String operateName) {
        CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
        if (CasWriteBackOperateEnum.CANCELPAYVALIDATE != operateEnum && CasWriteBackOperateEnum.PAYVALIDATE != operateEnum)
            return false;
        return true;
    }

    /**
     * 保存反写日志，
     *
     * @param operatetype   操作类型
     * @param targetBillType 出纳单据类型
     */
    void saveWriteBackLog(String operatetype, String targetBillType, Object param) {
        // One er_caswriteback_log row is written per call, with the parameter serialized to JSON.
        DynamicObjectType dynamicObjectType =
                EntityMetadataCache.getDataEntityType("er_caswriteback_log");
        DynamicObject object = new DynamicObject(dynamicObjectType);
        object.set("operatetype", operatetype);
        object.set("billtype", targetBillType);
        object.set("createtime", new Date());
        String requestParam = SerializationUtils.toJsonString(param);
        // A 35-character JSON string keeps its first 20 characters here, and requestparam_tag
        // holds the whole string.
        object.set("requestparam", requestParam.length() > 20 ? requestParam.substring(0, 20) : requestParam);
        object.set("requestparam_tag", SerializationUtils.toJsonString(param));
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 记录出纳集成日志
     */
    public static void writeLog(PayLogBo payLogBo) {
        writeLog(Collections.singletonList(payLogBo));
    }


    /**
     * 记录出纳集成日志
     */
    public static void writeLog(List<PayLogBo> payLogBos) {
        // The user name is read on the calling thread, where the request context is current, and
        // written into the passed-in PayLogBo objects before the asynchronous task runs.
        payLogBos.stream().forEach(m -> m.username(RequestContext.get().getUserName()));
        // The insert runs on an ER_LOG_TASK thread that is given the current RequestContext. The
        // call returns before the rows are stored, and a failure in the insert does not reach the
        // caller.
        ThreadService.execute(() -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("er_caswblog");
            List<DynamicObject> dyns = new ArrayList<>(payLogBos.size());
            for (PayLogBo payLogBo : payLogBos) {
                DynamicObject d = new DynamicObject(type);
                d.set("username", payLogBo.getUsername());
                d.set("opname", payLogBo.getOp());
                // The short msg column keeps at most the first 20 characters of the message, which
                // msg_tag holds whole.
                if (payLogBo.getMsg().length() > 20) {
                    d.set("msg", payLogBo.getMsg().substring(0, 20));
                } else {
                    d.set("msg", payLogBo.getMsg());
                }

                d.set("msg_tag", payLogBo.getMsg());
                d.set("opdate", payLogBo.getTime());
                d.set("traceid", payLogBo.getTraceId());
                d.set("targetid", payLogBo.getTargetId());
                d.set("sourceid", payLogBo.getSourceId());
                d.set("targebilltype", payLogBo.getPayTargeBillType().getCode());
                d.set("setp", payLogBo.getSetp().getCode());
                dyns.add(d);
            }

            // Every row in the list is inserted in one LogORM insert call.
            LogORM logORM = LogORM.create();
            logORM.insert(dyns);
        }, TaskType.ER_LOG_TASK, RequestContext.get());
    }


    /**
     * 打印错误堆栈
     */
    protected String printStack(Exception ex) {
        // The output is the exception message followed by one line per stack frame, with class
        // name, method name and line number joined without separators.
        StringBuilder sb = new StringBuilder();
        sb.append(ex.getMessage()).append("\r\n");
        StackTraceElement[] stackTraceElements = ex.getStackTrace();
        int size = stackTraceElements.length;
        for (int m = 0; m < size; m++) {
            StackTraceElement s = stackTraceElements[m];
            sb.append(s.getClassName()).append(s.getMethodName()).append(s.getLineNumber()).append("\r\n");
        }

        return sb.toString();
    }

    /**
     * 操作成功后
     */
    void afterOperate(Set<ReimburseWriteTravelOrder> writeBackReimburseList) {
        // An empty set returns at once, with no travel-order updates and no messages.
        if (writeBackReimburseList.size() == 0)
            return;
        //反写差旅单
        for (ReimburseWriteTravelOrder travelOrder : writeBackReimburseList) {
            // A reimbursement whose bill status is "G" passes "C" to the travel-order write-back;
            // every other status passes "B".
            TripReimWriteBackOrderUtil.reimburseStatus(travelOrder.getEntityId(), travelOrder.getId(), "G".equals(travelOrder.getBillStatus()) ? "C" : "B");
        }


        //发送消息
        Map<String, List<DynamicObject>> bilMap =
                writeBackReimburseList.stream().map(m -> m.getBill()).collect(Collectors.groupingBy(m -> m.getDynamicObjectType().getName()));
        for (Map.Entry<String, List<DynamicObject>> entry : bilMap.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            for (DynamicObject sourceBill : list) {
                DynamicProperty property = sourceBill.getDynamicObjectType().getProperty("billstatus");
                //报销单付款失败
                if (property != null && sourceBill.getString("billstatus").equalsIgnoreCase(ErBillStatusEnum.G.toString())) {
                    ErMessageServiceHelper.sendMessage(new DynamicObject[]{sourceBill}, entry.getKey(), "applier", "er_cas_pay");
                }
            }
        }
    }

    /**
     * 根据退款信息把待反写的分录id进行分组
     */
    Map<String, Set<Long>> getIdMap(RefundRenoteOrCancelParam param) {
        // The method walks every refund pay info, entry info and source info, collecting source
        // primary keys under their source entity name.
        Map<String, Set<Long>> sourceIds = new HashMap<>(16);
        param.getRefundPayInfos().stream().forEach(m -> {
            m.getEntryInfos().forEach(n ->
                    n.getSourceInfos().stream().forEach(x -> {
                        Set<Long> set = sourceIds.get(x.getSourceEntity());
                        if (set == null) {
                            set = new HashSet<Long>(16);
                            sourceIds.put(x.getSourceEntity(), set);
                        }
                        // Repeated keys collapse, so two source infos for entity A with pk 1 and
                        // one for A with pk 2 yield {A: [1, 2]}.
                        set.add(x.getSourcePk());
                    })
            );
        });
        return sourceIds;
    }


    @Override
    public DtxResponse execute(Object commonParam, Object extraParam) {
        // This base class always throws here, so the eventual-consistency entry point is
        // unavailable unless a subclass overrides execute.
        throw new KDBizException("unsupported operation");
    }

}
