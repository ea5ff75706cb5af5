/*
 * Write-back for loan bills. After the parent's amount write-back, it sets the header paid and
 * unpaid totals computed from the entry collection. It adds its header fields to the query list
 * and the header log list. After saving, it runs the "wbsourcebill" operation on the source bills,
 * recording an error and throwing KDBizException if that fails.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;

/**
 * 借款单业务反写
 */
public class DailyLoanBillWriteBackService extends LoanAndReimBillWriteBackService {

	private static Log logger = LogFactory.getLog(DailyLoanBillWriteBackService.class);

	@Override
	public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection) {
		// The parent runs first, and the totals are computed from the collection after it returns.
		super.writeBackBillAmount(sourceBill, amount, collection);

		Map<String, BigDecimal> result = getTotalPayedAndNotPayAmount(collection);

		// payamount and balanceamount both receive the "payedamount" total. A paid total of 800
		// sets both to 800.
		sourceBill.set("payamount", result.get("payedamount"));
		sourceBill.set("balanceamount", result.get("payedamount"));
		sourceBill.set("notpayamount", result.get("notpayamount"));
	}

	@Override
	public String getSelectFileds() {
		// Produces "balanceamount,repaymentdate,bizdate,company,payamount,approveamount," followed
		// by the parent's list.
		Character split = ',';
		StringBuilder sb = new StringBuilder();
		sb.append("balanceamount").append(split);
		sb.append("repaymentdate").append(split);
		sb.append("bizdate").append(split);
		sb.append("company").append(split);
		sb.append("payamount").append(split);
		sb.append("approveamount").append(split);
		sb.append(super.getSelectFileds());
		return sb.toString();

	}

	@Override
	protected boolean isCancePay(String srcEntityName, DynamicObject srcBill,Object targetPk){
		// Delegates unchanged to the parent's check.
		return super.isCancePay(srcEntityName, srcBill, targetPk);
	}

	@Override
	List<String> billHeadLogFileds() {
		List<String> list = new ArrayList<>(4);
		list.add("billstatus");
		list.add("payamount");
		list.add("notpayamount");
		list.add("balanceamount");
		return list;
	}

	@Override
	public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
		Object[] pKids = Arrays.stream(sourceBills).map(v -> v.getPkValue()).toArray();
		logger.info("\u51fa\u7eb3\u96c6\u6210\u501f\u6b3e\u5355\u53cd\u5199\u7acb\u9879\u5355\u6761\u76ee\u5f00\u59cb,\u501f\u6b3e\u5355ids:" + Arrays.toString(pKids));
		OperateOption option = OperateOption.create();
		setVariables(option, sourceBills);
		OperationResult operationResult = ErOperationServiceHelper
				.localInvokeOperation("wbsourcebill", sourceBills, option);
		// On success it only logs and returns; nothing else is written.
		if (operationResult.isSuccess()) {
			logger.info("\u51fa\u7eb3\u96c6\u6210,\u501f\u6b3e\u5355\u53cd\u5199\u7acb\u9879\u5355\u6761\u76ee\u6210\u529f!");
			logger.info("\u51fa\u7eb3\u96c6\u6210,\u501f\u6b3e\u5355\u53cd\u5199\u7acb\u9879\u5355\u6761\u76ee\u7ed3\u675f!");
			return;
		} else {
			// The error is keyed by the first source bill pk and then the exception is thrown, so
			// the caller gets both the error map entry and the exception.
			addErrorCode(String.valueOf(pKids[0]),
					String.format(ResManager.loadKDString("\u4e0a\u6e38\u5355\u636e%1$s\u53cd\u5199\u5931\u8d25\u3002", "AbstractWriteBackServcie_2",
							"fi-er-mservice", new Object[0]), pKids[0]));
			ValidateResultCollection validateResult = operationResult.getValidateResult();
			logger.info("\u51fa\u7eb3\u96c6\u6210,\u501f\u6b3e\u5355\u53cd\u5199\u7acb\u9879\u5355\u6761\u76ee\u5931\u8d25,\u539f\u56e0:" + validateResult.getMessage());
			String msg = ResManager.loadKDString("\u51fa\u7eb3\u96c6\u6210\uff0c\u53cd\u5199\u4e0a\u6e38\u5355\u636e\u5931\u8d25\uff1a", "PublicReimBillWriteBackService_0",
					"fi-er-mservice", new Object[0]);
			throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
		}

	}



	/**
	 * Reports that this class overrides afterSaveWriteBackResult.
	 */
	public boolean needOverrideAfterSaveWriteBackResult() {
		return true;
	}
}
