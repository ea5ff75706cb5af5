/*
 * Runs after prepayment bills are saved with their write-back result and passes that result
 * further upstream by invoking the wbsourcebill operation on them. When that operation does not
 * succeed, the whole batch fails with an exception. getSelectFileds extends the parent's source
 * fields with the upstream bill type and id.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;

/**
 * 预付单反写
 */
public class PrePayBillWriteBackService extends DailyLoanBillWriteBackService {

	private static Log logger = LogFactory.getLog(PrePayBillWriteBackService.class);

	@Override
	public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
		Object[] pKids = Arrays.stream(sourceBills).map(v -> v.getPkValue()).toArray(Object[]::new);
		logger.info("出纳集成,预付单反写合同付款条目开始,预付单ids:" + Arrays.toString(pKids));
		OperateOption option = OperateOption.create();
		setVariables(option, sourceBills);
		// One in-process call covers every passed bill, with variables put on the option by
		// setVariables.
		OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("wbsourcebill", sourceBills,
				option);
		if (operationResult.isSuccess()) {
			logger.info("出纳集成,预付单反写合同付款条目成功!");
			logger.info("出纳集成,预付单反写合同付款条目结束!");
			return;
		}
		// The error is recorded only under the first bill's id, even when several bills were
		// passed.
		this.addErrorCode(String.valueOf(pKids[0]), String.format(
				ResManager.loadKDString("上游单据%1$s反写失败。", "AbstractWriteBackServcie_2", "fi-er-mservice"), pKids[0]));
		ValidateResultCollection validateResult = operationResult.getValidateResult();
		logger.info("出纳集成,预付单反写合同付款条目失败,原因:" + validateResult.getMessage());
		String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：", "PublicReimBillWriteBackService_0",
				"fi-er-mservice");
		throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));

	}

	@Override
	public String getSelectFileds() {
		Character split = ',';
		StringBuilder sb = new StringBuilder();
		// The upstream type and id go first, then the parent's list, joined by commas.
		sb.append("wbsrcbilltype").append(split);
		sb.append("wbsrcbillid").append(split);
		sb.append(super.getSelectFileds());
		return sb.toString();
	}

	@Override
	public boolean needOverrideAfterSaveWriteBackResult() {
		return true;
	}
}
