/*
 * Extends the loan-bill write-back with an after-save step for payment applications. It runs the
 * "wbsourcebill" operation on the source bills. On success it takes the recsrcbillid values from
 * each bill's accountentry rows, keeps those that exist as er_publicreimbursebill ids, and runs
 * the same operation on them. A failure of the first operation records an error and throws, while
 * a failure of the second is only logged.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;

/**
 * 付款申请单业务反写
 *
 */
public class ApplyPayBillWriteBackService extends DailyLoanBillWriteBackService {

    private static Log logger = LogFactory.getLog(ApplyPayBillWriteBackService.class);

    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        // These pks appear in the log messages, and the first one is the key for the error entry.
        Object[] pKids = Arrays.stream(sourceBills).map(v -> v.getPkValue()).toArray();
        logger.info("\u51fa\u7eb3\u96c6\u6210,\u4ed8\u6b3e\u7533\u8bf7\u5355\u53cd\u5199\u5408\u540c\u4ed8\u6b3e\u6761\u76ee\u5f00\u59cb,\u4ed8\u6b3e\u7533\u8bf7\u5355ids:" + Arrays.toString(pKids));
        OperateOption option = OperateOption.create();
        setVariables(option, sourceBills);
        OperationResult operationResult = ErOperationServiceHelper
                .localInvokeOperation("wbsourcebill", sourceBills, option);
        // A set, so several entries pointing to the same source bill give one id.
        Set<Object> recsrcbillid = new HashSet<>();
        if (operationResult.isSuccess()) {
            Arrays.stream(sourceBills).forEach(data -> {
                DynamicObjectCollection accountentry = data.getDynamicObjectCollection("accountentry");
                recsrcbillid.addAll(accountentry.stream().map(v -> v.get("recsrcbillid"))
                        .collect(Collectors.toSet()));
            });

            // Querying er_publicreimbursebill keeps only the ids that belong to that entity. If no
            // entries were collected, the result is empty and the second operation is skipped.
            DynamicObjectCollection pubColl = QueryServiceHelper.query("er_publicreimbursebill",
                    "id", new QFilter[] {new QFilter("id", "in", recsrcbillid)});
            if (pubColl.size() > 0) {
                Object[] pubids = pubColl.stream().map(v -> v.get("id")).toArray();
                OperateOption operateOption = OperateOption.create();
                operationResult = ErOperationServiceHelper.localInvokeOperation(
                        "wbsourcebill",
                        "er_publicreimbursebill", pubids, operateOption);
                // Failure here is only logged. It does not throw and does not affect the outcome
                // of the first operation.
                if (operationResult.isSuccess()) {
                    logger.info("\u51fa\u7eb3\u96c6\u6210,\u5bf9\u516c\u62a5\u9500\u5355\u53cd\u5199\u8d39\u7528\u5408\u540c\u53f0\u8d26\u6210\u529f\uff01");
                } else {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    logger.info("\u51fa\u7eb3\u96c6\u6210,\u5bf9\u516c\u62a5\u9500\u5355\u53cd\u5199\u8d39\u7528\u5408\u540c\u53f0\u8d26\u5931\u8d25,\u539f\u56e0:" + validateResult.getMessage());
                }
            }
            logger.info("\u51fa\u7eb3\u96c6\u6210,\u4ed8\u6b3e\u7533\u8bf7\u5355\u53cd\u5199\u5408\u540c\u4ed8\u6b3e\u6761\u76ee\u6210\u529f!");
            logger.info("\u51fa\u7eb3\u96c6\u6210,\u4ed8\u6b3e\u7533\u8bf7\u5355\u53cd\u5199\u5408\u540c\u4ed8\u6b3e\u6761\u76ee\u7ed3\u675f!");
            return;
        } else {
            // The error is recorded under the first source bill pk only, even when several bills
            // were passed.
            addErrorCode(String.valueOf(pKids[0]),
                    String.format(ResManager.loadKDString("\u4e0a\u6e38\u5355\u636e%1$s\u53cd\u5199\u5931\u8d25\u3002", "AbstractWriteBackServcie_2",
                            "fi-er-mservice", new Object[0]), pKids[0]));
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            logger.info("\u51fa\u7eb3\u96c6\u6210,\u4ed8\u6b3e\u7533\u8bf7\u5355\u53cd\u5199\u5408\u540c\u4ed8\u6b3e\u6761\u76ee\u5931\u8d25,\u539f\u56e0:" + validateResult.getMessage());
            String msg = ResManager.loadKDString("\u51fa\u7eb3\u96c6\u6210\uff0c\u53cd\u5199\u4e0a\u6e38\u5355\u636e\u5931\u8d25\uff1a", "PublicReimBillWriteBackService_0",
                    "fi-er-mservice", new Object[0]);
            // The exception message carries the whole OperationResult serialized to JSON.
            throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
        }

    }

    @Override
    public String getSelectFileds() {
        // Adds this bill's amount and source-reference fields in front of the loan-bill field
        // list.
        return "balanceamount,payamount,recsrcbillid,recsrcbilltype,accapproveamount,accapprovecurramount,"
                + super.getSelectFileds();
    }

    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        return true;
    }


}
