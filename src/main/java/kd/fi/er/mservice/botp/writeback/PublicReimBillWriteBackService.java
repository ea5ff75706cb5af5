/*
 * Runs after public reimbursement bills are saved with their write-back result and passes it
 * upstream by invoking the wbsourcebill operation on them. On failure it logs every error and
 * validation message, records an error under the first bill's id and throws, so the batch does not
 * complete normally. The source fields are the parent's, unchanged.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;

/**
 * 对公业务（报销单）反写
 */
public class PublicReimBillWriteBackService extends DailyReimBillWriteBackService {

    private static Log logger = LogFactory.getLog(PublicReimBillWriteBackService.class);

    @Override
    public String getSelectFileds() {
        return super.getSelectFileds();
    }

    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        logger.info("出纳集成,对公开始反写合同付款条目： {}", Thread.currentThread().getId());
        OperateOption operateOption = OperateOption.create();
        setVariables(operateOption, sourceBills);
        // One local operation call covers all the bills, and its result decides between a quiet
        // return and the failure path.
        OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("wbsourcebill", sourceBills,
                operateOption);
        if (operationResult.isSuccess()) {
            logger.info("出纳集成,对公开始反写合同付款条目已完成");
            logger.info("对公反写执行完成");
            return;
        }
        ValidateResultCollection validateResult = operationResult.getValidateResult();
        logger.info("出纳集成,对公报销单反写合同付款条目失败,原因:" + validateResult.getMessage());
        // Each error or validation message is appended with a newline, giving one detailed log
        // line.
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        StringBuilder errorMessages = new StringBuilder();
        allErrorOrValidateInfo.forEach(error -> errorMessages.append(error.getMessage()).append("\n"));
        logger.info("出纳集成,对公报销单反写合同付款条目失败,详细原因:" + errorMessages.toString());
        // Only the first bill's id field is used, both as the error key and in the message text.
        this.addErrorCode(String.valueOf(sourceBills[0].getLong("id")),
                String.format(ResManager.loadKDString("上游单据%1$s反写失败。", "AbstractWriteBackServcie_2", "fi-er-mservice"),
                        sourceBills[0].getLong("id")));
        String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：", "PublicReimBillWriteBackService_0",
                "fi-er-mservice");
        // The full operation result is serialized into the exception text after the localized
        // prefix.
        throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
    }

    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        return true;
    }
}
