/*
 * Writes cash-side pay, refund and cancel results back onto expense and loan bills. It updates the
 * matched account entry's paid, unpaid and balance amounts and its status, the bill status, one
 * caspayentry row per paying bill, and the last pay date on the head. writeBack turns three input
 * shapes into an amount, a success flag, a refund flag and a refund amount. It hands these to
 * writeBackStatusAndAmount, which checks each matching account entry and then updates the pay
 * rows, the entry, the head status and the write-back record, in that order. The operation name
 * from getOperateName drives most branches, and failures go through addErrorCode, keyed by the
 * target bill id, instead of being thrown.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.FieldNameHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.BotpPO.downNodeBill;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.mservice.param.ErRefundEntryInfo;
import kd.fi.er.mservice.util.LogUtil;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 借款、报销单反写服务,用于反写差旅报销单,公共报销单,差旅借款单,日常借款单的付款信息及账款金额
 **/
public class LoanAndReimBillWriteBackService extends AbstractWriteBackServcie {

	private static final Log logger = LogFactory.getLog(LoanAndReimBillWriteBackService.class);
	// 付款需要反写的金额
	protected static final String AGENT_PAY_BILL_AMOUNT = "e_amount";
	// 退款需要反写的金额
	protected static final String AGENT_REFUND_BILL_AMOUNT = "e_refundamt";
	// 退款反写时的退/收款金额
	protected static final String PAY_REFUND_BILL_AMOUNT = "refundamt";
	// source bill entry id
	protected static final String SOURCE_BILL_ID = "sourceentryid";
	// 源单据分录PK
	private static final String SOURCEENTRYPK = "sourceentrypk";
	// 对应关系原币金额
	private static final String ORIAMOUNT = "amount";
	// 对应关系目标单据PK
	private static final String TARGETPK = "targetpk";
	// 报销单收款单 已付金额，未付金额
	protected static final String PAYEDAMOUNT = "payedamount";
	/**
	 * PAYEDAMOUNT and NOT_PAYAMOUNT are the two keys of the map returned by
	 * getTotalPayedAndNotPayAmount.
	 */
	protected static final String NOT_PAYAMOUNT = "notpayamount";
	private static final String ER_APPLYPAYBILL = "er_applypaybill";

	/**
	 * For each bill, sets head_paydate to the latest targetpaydate among its caspayentry rows, or
	 * null when it has none. repaymentdate is recomputed only when the bill type has that field,
	 * the company pk resolves, and that company's repayment-date base parameter is 1. An empty
	 * array changes nothing.
	 */
	private void setHeadProperties(DynamicObject... bills) {
		if (bills.length > 0) {
			// 循环
			for (DynamicObject bill : bills) {
				// 设置头上最终付款日期
				Date payDate = (Date) getLastDate(bill);
				bill.set("head_paydate", payDate);
				// 设置预计还款日
				if (bill.getDynamicObjectType().getProperty("repaymentdate") != null) {
					Long companyId = ErCommonUtils.getPk(bill.get("company"));
					// 按还款日计算方式参数决定是否重算预计还款日
					if (companyId != null && SystemParamterUtil.getRepaymentDateBase(companyId) == 1) {
						bill.set("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(bill));
					}
				}
			}
		}
	}

	/**
	 * 单笔回写
	 */
	@Override
	protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
		// Each branch below fills these values from its own input shape. isNeedSumHead tells
		// sumPayCollection whether the head-level dpamt and dplocalamt follow the pay amounts on
		// an existing pay row.
		BigDecimal amount;
		Boolean isSuccess;
		Object srcEntryMapPkId;
		BigDecimal refundAmount = BigDecimal.ZERO;
		Boolean isRefund;
		Boolean isNeedSumHead;
		// An agent pay bill entry: the amount is e_amount, and a refund amount is read only when
		// e_isrefund is true.
		if (tarBillEntryInfo instanceof DynamicObject) {
			DynamicObject tarBillEntry = (DynamicObject) tarBillEntryInfo;
			// 此次回写金额
			amount = tarBillEntry.getBigDecimal(AGENT_PAY_BILL_AMOUNT);
			// 此次是否成功
			isSuccess = Boolean.valueOf(String.valueOf(tarBillEntry.get("e_issuccess")));
			// 代付单分录关联的报账单pk
			srcEntryMapPkId = tarBillEntry.get(SOURCE_BILL_ID);
			isRefund = tarBillEntry.getBoolean("e_isrefund");
			if (isRefund) {
				refundAmount = tarBillEntry.getBigDecimal(AGENT_REFUND_BILL_AMOUNT);
				if (isAboutCancelRefund()) {// 取消退款时退款金额取反
					refundAmount = refundAmount.negate();
				}
			}
			// Agent pay bill entries always carry the head amounts along with the pay amounts.
			isNeedSumHead = true;
		} else if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
			// A refund entry: isRefund starts true and the refund amount is taken as given, with
			// no sign change here.
			ErRefundEntryInfo refundEntryInfo = (ErRefundEntryInfo) tarBillEntryInfo;
			RefundEntryInfo tarBillEntry = refundEntryInfo.getRefundEntryInfo();
			// 此次回写金额
			amount = tarBillEntry.getAmount();
			// 此次是否成功
			isSuccess = tarBillEntry.getSuccess();
			// 代付单分录关联的报账单pk
			srcEntryMapPkId = tarBillEntry.getSourceInfos().get(0).getSourceEntryPks().toArray()[0];
			isRefund = true;
			refundAmount = tarBillEntry.getRefundAmt();
			isNeedSumHead = false;
			// Only a cas_agentpaybill target sums the head amounts. During a cancel-refund
			// operation on that type, isRefund follows the entry's own refund flag, so a line that
			// was not refunded takes the non-refund paths.
			if ("cas_agentpaybill".equals(refundEntryInfo.getTargetBillType())) {
				isNeedSumHead = true;// 代付单需要通过退款金额相加相减......
				if (isAboutCancelRefund()) {// 普通退款等同于收款，取消退款跟取消收款等价
					isRefund = tarBillEntry.getRefund();
				}
			}
		} else {
			// Any other input is cast to a Map, as from a pay bill. It is always treated as a
			// refund with refundamt as the refund amount, and head amounts are not summed.
			Map<String, Object> tarBillEntry = (Map<String, Object>) tarBillEntryInfo;
			// 代付单分录关联的报账单pk
			srcEntryMapPkId = tarBillEntry.get(SOURCEENTRYPK);
			// 此次是否成功
			isSuccess = Boolean.valueOf(String.valueOf(tarBillEntry.get("issuccess")));
			// 此次回写金额
			amount = (BigDecimal) tarBillEntry.get("amount");
			isNeedSumHead = false;
			isRefund = true;
			refundAmount = (BigDecimal) tarBillEntry.get(PAY_REFUND_BILL_AMOUNT);
		}
		// setHeadProperties runs after the write-back whatever its result, so the last pay date
		// reflects the pay rows as they now stand.
		boolean iswritesucess = writeBackStatusAndAmount(sourceBill, srcEntryMapPkId, targetPkId, amount, isSuccess,
				tarBillEntryInfo, isNeedSumHead, isRefund, refundAmount);
		setHeadProperties(sourceBill);
		return iswritesucess;
	}

	/**
	 * 根据源单号，目标单号，source bill entry id 反写源单据状态
	 * 
	 * @param sourceBill          源单据
	 * @param srcEntryMapPkId     从目标单分录中获取关联的源单据分录id
	 * @param targetPkId          目标单pkid
	 * @param amount              反写金额
	 * @param isSuccess
	 * @param tarBillEntryInfo
	 * @param isRefund
	 * @param isNeedSumHead
	 * @param refundAmount
	 */
	private boolean writeBackStatusAndAmount(DynamicObject sourceBill, Object srcEntryMapPkId, Object targetPkId,
			BigDecimal amount, Boolean isSuccess, Object tarBillEntryInfo, Boolean isNeedSumHead, Boolean isRefund,
			BigDecimal refundAmount) {
		// 账款信息
		DynamicObjectCollection accEntryCollection = sourceBill.getDynamicObjectCollection("accountentry");

		// A one-element array lets the lambda below change the result. It starts true, so when no
		// account entry matches srcEntryMapPkId the method returns true and changes nothing.
		boolean[] isWriteSuccess = { true };
		// Only account entries whose pk equals the linked source entry pk are processed. equals
		// needs both values to be of the same boxed type, for example both Long.
		accEntryCollection.stream().filter(v -> v.getPkValue().equals(srcEntryMapPkId)).forEach(accountInfo -> {

			// 1.检查是否可以反写
			boolean check = this.checkCanWriteBack(getBillType(tarBillEntryInfo), (Long) targetPkId,
					getEntryId(tarBillEntryInfo), getRecId(tarBillEntryInfo));
			// A false result from checkCanWriteBack skips this entry and leaves the overall result
			// unchanged.
			if (!check) {
				logger.info("出纳集成,已经反写过，不再反写，目标单：{}， 分录：{} ", targetPkId,
						SerializationUtils.toJsonString(tarBillEntryInfo));
				return;
			}
			boolean isWrite = isWriteBack(sourceBill, targetPkId, getOperateName(), accountInfo, amount, isSuccess,
					isRefund, refundAmount);
			// A failed isWriteBack turns the overall result false. Any error message was already
			// added inside isWriteBack.
			isWriteSuccess[0] = isWriteSuccess[0] && isWrite;
			if (!isWrite) {
				logger.info("出纳集成,不进行反写，目标单：{}， 分录：{} ", targetPkId, SerializationUtils.toJsonString(tarBillEntryInfo));
			} else {

				// 更新付款收款金额\退款金额
				String operateName = getOperateName();
				// For pay, the amount is added as is. Refund and cancel-pay operations flip it so
				// that the paid amount goes down.
				BigDecimal rollBackAmount = amount;
				boolean aboutRefund = operateName.equalsIgnoreCase("renote") || operateName.equalsIgnoreCase("refund")
						|| operateName.equalsIgnoreCase("cancelRefund") || operateName.equalsIgnoreCase("cancelRenote");
				// The aboutRefund list holds no Validate names, so refundValidate and
				// renoteValidate never take this branch. They also fail allowWriteBill and only
				// run the checks in isWriteBack.
				if ((aboutRefund && isRefund) || operateName.equalsIgnoreCase("cancelPay")
						|| operateName.equalsIgnoreCase("cancelPayValidate")) {
					rollBackAmount = rollBackAmount.negate();// 回滚金额较正
					if (aboutRefund) {
						// For refunds the refund amount replaces the pay amount. A refund of 30
						// gives a rollBackAmount of -30 and lowers buildedamount by 30. A cancel
						// refund arrives with the refund negated to -30, so it gives +30 and
						// raises buildedamount by 30.
						rollBackAmount = refundAmount.negate();
						writeBackBuildAmount(accountInfo, refundAmount);
					}
				}

				// 打印日志
				String entryStatus = accountInfo.getString("billstatusfield");
				logger.info("operateName: {}, entryStatus: {}, isSuccess: {}, aboutRefund: {}, isRefund : {}",
						operateName, entryStatus, isSuccess, aboutRefund, isRefund);
				// Writing happens in three cases: a refund operation on a refunded line, a failed
				// cancel pay on an entry in status G or F, or a successful pay. For any other
				// combination the entry passes the checks but nothing is written.
				boolean allowWriteBill = (aboutRefund && isRefund)
						|| ((operateName.equalsIgnoreCase("cancelPay") || operateName.equalsIgnoreCase("cancelPayValidate"))
								&& !isSuccess&& (entryStatus.equals(ErBillStatusEnum.G.name())
										|| entryStatus.equals(ErBillStatusEnum.F.name())))
						|| ((operateName.equalsIgnoreCase("payOrSync") || operateName.equalsIgnoreCase("payValidate")) && isSuccess);
				if (allowWriteBill) {// 满足条件时，才需进行反写
					logger.info("出纳集成,进入反写赋值逻辑");
					// 设置源单中的上游付款信息
					this.setSrcPayEntry(sourceBill, this.getPayEntryInfo(tarBillEntryInfo), isNeedSumHead, isSuccess);
					// 记录反写前账款行日志
					LogUtil.writeLog(sourceBill.getPkValue(), targetPkId, this.getBillTypeEnum(tarBillEntryInfo),
							this.getOperateName(), PayLogEnum.ASSIGN_ENTRY_BEFORE, this.formatAccentryLog(accountInfo));
					// 更新账款分录已付金额等状态金额
					this.writeBackEntryAmount(accountInfo, rollBackAmount, null);
					// 记录反写后账款行日志
					LogUtil.writeLog(sourceBill.getPkValue(), targetPkId, this.getBillTypeEnum(tarBillEntryInfo),
							this.getOperateName(), PayLogEnum.ASSIGN_ENTRY_AFTER, this.formatAccentryLog(accountInfo));

					// This check runs after the entry was updated, so the summed local paid amount
					// already includes this payment.
					if (StringUtils.equalsAnyIgnoreCase(operateName, "payOrSync", "payValidate")) {
						String encashAmtField = FieldNameHelper.getBillHeadInstance(this.getSrcEntityName()).encashAmtField;// 现金金额字段
						// 根据账款行计算累计已付金额
						BigDecimal payAmount = this.getTotalPayedAndNotPayAmount(accEntryCollection)
								.get(PAYEDAMOUNT);
						BigDecimal enCashAmount = sourceBill.getBigDecimal(encashAmtField);
						DynamicObject currency = sourceBill.getDynamicObject("currency");
						int precision = currency.getInt("amtprecision");
						String currencySign = currency.getString("sign");

						// Paid 100.05 against a cash amount of 100 differs by 0.05 and passes.
						// Paid 100.20 differs by 0.20, so it adds an error and turns the result
						// false.
						if (payAmount.subtract(enCashAmount).compareTo(new BigDecimal("0.1")) > 0) {
							String errMsg = String.format(ResManager.loadKDString(
									"单据“%1$s”加上此次付款，单据累计已付金额为“%2$s”，付现金额为“%3$s”，相差超过0.1元，付款失败。",
									"LoanAndReimBillWriteBackService_11", "fi-er-mservice"), sourceBill.getString("billno"),
									StringUtils.joinWith(null, currencySign, payAmount.setScale(precision)),
									StringUtils.joinWith(null, currencySign, enCashAmount.setScale(precision)));
							this.addErrorCode(String.valueOf(targetPkId), errMsg);
							isWriteSuccess[0] = false;
						}
					}

					logger.info("出纳反写单头状态开始>>>>>>>>>>" + isWriteSuccess[0]);
					// The bill status is written only while every check in this call has passed,
					// including the cash-amount check above.
					if (isWriteSuccess[0]) {
						// 记录反写单头前日志
						LogUtil.writeLog(sourceBill.getPkValue(), targetPkId, this.getBillTypeEnum(tarBillEntryInfo),
								this.getOperateName(), PayLogEnum.ASSIGN_BILL_BEFORE,
								this.formaLog(sourceBill, this.billHeadLogFileds()));
						// 设置单据状态
						this.writeBackBillAmount(sourceBill, amount, accEntryCollection);
						// 记录反写单头后日志
						LogUtil.writeLog(sourceBill.getPkValue(), targetPkId, this.getBillTypeEnum(tarBillEntryInfo),
								this.getOperateName(), PayLogEnum.ASSIGN_BILL_AFTER,
								this.formaLog(sourceBill, this.billHeadLogFileds()));
					}
					logger.info("出纳反写单头状态结束>>>>>>>>>>");
					// 保存上游的写回记录
					if (isWriteSuccess[0] && Arrays.asList("payOrSync", "renote", "refund", "cancelPay", "cancelRefund", "cancelRenote")
							.contains(getOperateName())) {
						this.saveWriteBackRecord(getBillType(tarBillEntryInfo), (Long) targetPkId, getEntryId(tarBillEntryInfo), getRecId(tarBillEntryInfo));
					}
				}
			}
		});
		return isWriteSuccess[0];
	}

	/**
	 * 判断是否允许反写
	 * 
	 * @param srcBill     源单据
	 * @param targetPk    目标单据pk
	 * @param operateName 操作名称，就是当前调用的方法
	 * @param accountInfo 账款信息
	 * @param amount      当前金额，比如付款或者退款金额
	 * @param isSuccess
	 * @param isRefund   是否退款
	 * @param refundAmount 退款金额
	 * @return
	 */
	private boolean isWriteBack(DynamicObject srcBill, Object targetPk, String operateName, DynamicObject accountInfo,
			BigDecimal amount, Boolean isSuccess, Boolean isRefund, BigDecimal refundAmount) {
		// Checks whether one account entry may take this operation. It returns false and, in most
		// failing cases, adds an error keyed by the target pk. Names not listed in the switch
		// always pass.
		boolean flag = true;
		String entryStatus = accountInfo.getString("billstatusfield");
		Object srcBillPk = srcBill.getPkValue();
		switch (operateName) {
		case "payValidate":
		case "payOrSync": // 付款
			// An entry already in status G, meaning fully paid, accepts no further payment, and no
			// error message is added.
			if (entryStatus.equals(ErBillStatusEnum.G.name())) {// 已付状态，不允许反写
				return false;
			}
			// 核准金额
			BigDecimal approveAmount = BigDecimal.ZERO;
			// 兼容没有核准金额字段的单据
			if (accountInfo.getDataEntityType().getProperties().containsKey("accapproveamount")) {
				approveAmount = accountInfo.getBigDecimal("accapproveamount");
			} else {
				approveAmount = accountInfo.getBigDecimal("orireceiveamount");
			}
			// 已付金额加本次金额 > 核准金额，则不允许反写提示
			if (isSuccess && accountInfo.getBigDecimal("oriaccpayedamount").add(amount).compareTo(approveAmount) > 0) {
				flag = false;
				String tip = ResManager.loadKDString("对应ID为%1$s的上游单据收款信息的已付金额不能大于收款信息的收款金额%2$s",
						"LoanAndReimBillWriteBackService_4", "fi-er-mservice");
				tip = String.format(tip, srcBillPk, accountInfo.getBigDecimal("orireceiveamount"));
				this.addErrorCode(String.valueOf(targetPk), tip);
			}

			break;
		case "renote":
		case "renoteValidate":
		case "refund": // 退款
		case "refundValidate":
			// A line that was not refunded, such as the other payee's line of an agent pay bill,
			// has nothing to check.
			if (!isRefund) {
				break;
			}
			// 已付金额小于退款金额，提示不能执行该操作
			if (accountInfo.getBigDecimal("oriaccpayedamount").compareTo(refundAmount.abs()) < 0) {
				String tip = ResManager.loadKDString("本次退款金额超过当前单据已付金额，不能执行该操作。", "LoanAndReimBillWriteBackService_12",
						"fi-er-mservice");
				this.addErrorCode(String.valueOf(targetPk), tip);
				return false;
			}
			// 借款单存在有效的下游核销单据，或已使用金额与已还金额均不为零，则不允许反写
			if (this.isLoanBillCancelPay(srcBill, targetPk)) {
				return false;
			}
			break;
		case "cancelPay":
		case "cancelPayValidate": // 取消付款
			// (部分/全部)付款 && 未成功
			if ((entryStatus.equals(ErBillStatusEnum.G.name()) || entryStatus.equals(ErBillStatusEnum.F.name())) && !isSuccess) {

				// With 100 received, 30 unpaid and a cancel of 80, 110 exceeds 100, so it is
				// refused. The break skips the pay-row lookup.
				if (accountInfo.getBigDecimal("oriaccnotpayamount").add(amount)
						.compareTo(accountInfo.getBigDecimal("orireceiveamount")) > 0) {
					flag = false;
					String tip = ResManager.loadKDString("对应ID为%1$s的上游单据收款信息的未付金额不能大于收款金额%2$s", "LoanAndReimBillWriteBackService_5",
							"fi-er-mservice");
					tip = String.format(tip, srcBillPk, accountInfo.getBigDecimal("orireceiveamount"));
					this.addErrorCode(String.valueOf(targetPk), tip);
					break;
				}
				// 对应的付款数据没有了，不允许反写
				flag = flag && this.isCancePay(this.getSrcEntityName(), srcBill, targetPk);
			}
			break;
		case "cancelRefund":
		case "cancelRefundValidate":
		case "cancelRenote":
		case "cancelRenoteValidate":// 取消退款

			// A line that was not refunded, such as the other payee's line of an agent pay bill,
			// has no refund to cancel.
			if (!isRefund) {
				break;
			}
			// 分录状态为E或F，且金额足以取消本次退款时才允许反写
			if ((entryStatus.equals(ErBillStatusEnum.E.name()) || entryStatus.equals(ErBillStatusEnum.F.name()))
					&& ((accountInfo.getBigDecimal("oriaccnotpayamount").compareTo(refundAmount.abs()) >= 0) // 未付金额不小于本次取消的退款金额
							&& accountInfo.getBigDecimal("orireceiveamount").subtract(accountInfo.getBigDecimal("buildedamount"))
									.compareTo(refundAmount.abs()) >= 0)// 收款金额减预占金额不小于本次取消的退款金额
			) {
				break;
			}
			// Any other status, or too little unpaid or unbuilded amount, is read as the bill
			// having been sent for payment again.
			flag = false;
			this.addErrorCode(String.valueOf(targetPk),
					String.format(ResManager.loadKDString("业务单据“%s”已重新发起付款，不允许取消退款退票。",
							"LoanAndReimBillWriteBackService_9", "fi-er-mservice"), srcBill.getString("billno")));
			break;
		default:
			break;
		}
		return flag;
	}

	/**
	 * 判断是否为借款单
	 * 
	 * @param srcBill
	 * @return
	 */
	private boolean isLoanBill(DynamicObject srcBill) {
		// A loan bill is a prepay bill, a daily loan bill, or a trip request bill that has an
		// isloan field set to true.
		IDataEntityType dataEntityType = srcBill.getDataEntityType();
		String srcEntityId = dataEntityType.getName();
		return ErEntityTypeUtils.isPrePayBill(srcEntityId) || ErEntityTypeUtils.isDailyLoanBill(srcEntityId)
				|| (ErEntityTypeUtils.isTripReqBill(srcEntityId) && dataEntityType.getProperties().get("isloan") != null
						&& srcBill.getBoolean("isloan"));
	}

	/**
	 * 获取最后的付款日期
	 * 
	 * @param bill
	 */
	private Object getLastDate(DynamicObject bill) {
		// Picks the pay row with the latest targetpaydate. It returns null when there are no rows.
		DynamicObjectCollection payEntreis = bill.getDynamicObjectCollection("caspayentry");
		Optional<DynamicObject> max = payEntreis.stream().max(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				// Dates are compared as epoch milliseconds, and the long difference is turned into
				// -1, 0 or 1.
				long result = getDate(o1, "targetpaydate") - getDate(o2, "targetpaydate");
				if (result > 0) {
					return 1;
				} else if (result == 0) {
					return 0;
				} else {
					return -1;
				}
			}

			long getDate(DynamicObject o, String propertyName) {
				// A missing date counts as 0, so any dated row wins over an undated one. If all
				// rows are undated, the result is still null.
				return o.getDate(propertyName) == null ? 0l : o.getDate(propertyName).getTime();
			}
		});
		if (max.isPresent()) {
			return max.get().getDate("targetpaydate");
		}
		return null;
	}

	/**
	 * 此方法只有退款时调用,退款属于操作行为，因此不需要返回成功或失败信息
	 * 
	 * @param sourceBillEntry
	 * @param amount
	 */
	protected void writeBackBuildAmount(DynamicObject sourceBillEntry, BigDecimal amount) {
		// Subtracts the given amount from buildedamount. A positive refund lowers it, and a
		// negated cancel-refund amount raises it by the same value.
		sourceBillEntry.set("buildedamount",
				sourceBillEntry.getBigDecimal("buildedamount").subtract(amount));
	}

	/**
	 * 只有一条明细,就将其值反写
	 * 若有多条明细,收款金额大于0的分录状态一致时反写该状态,否则反写为F
	 * 
	 * @param sourceBill 源单据
	 * @param amount     反写金额
	 * @param collection 账款分录
	 */
	protected void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount,
			DynamicObjectCollection collection) {
		// Derives the bill status from the account entry statuses. The amount argument plays no
		// part in the result, and an empty collection leaves the status unchanged.
		try {
			// 只有一条明细,就将其值反写
			if (collection.size() == 1) {
				sourceBill.set("billstatus", collection.get(0).get("billstatusfield"));
			}
			// 若有多条明细
			if (collection.size() > 1) {
				// 获取收款金额大于0的分录状态
				Set<String> entrySet = collection.stream()
						.filter(v -> BigDecimal.ZERO.compareTo(v.getBigDecimal("receiveamount")) < 0)
						.map(v -> v.getString("billstatusfield")).collect(Collectors.toSet());
				// 状态集合不为空
				if (!entrySet.isEmpty()) {
					// 获取集合中第一个状态
					String status = entrySet.iterator().next();
					logger.info(".>>>>>>writeBackBillAmount1>>>>>>>>>set bill status:" + status);
					// 若状态集合只有一个状态且刚刚获取的状态不为空
					if (entrySet.size() == 1 && StringUtils.isNotEmpty(status)) {
						sourceBill.set("billstatus", status);
					} else {
						// 状态不一致时设为F
						sourceBill.set("billstatus", ErBillStatusEnum.F.name());
						logger.info(">>>>>>writeBackBillAmount2>>>>>>>>set bill status:" + ErBillStatusEnum.F.name());
					}
				}
			}
		} catch (Exception e) {
			logger.error("出纳集成,", e);
			// The exception is logged and rethrown, so the caller still sees the failure.
			throw e;
		}
	}

	/**
	 * 更新账款分录的已付、未付、余额金额及分录状态
	 * 
	 * @param curAmount
	 * @param sourceBillEntry
	 * @param amount
	 */
	protected void writeBackEntryAmount(DynamicObject sourceBillEntry, BigDecimal amount, BigDecimal curAmount) {
		
		// Applies a signed amount to the original-currency paid amount, then recomputes local
		// paid, balance, unpaid and status from it. Example: 60 paid plus 40 gives 100.
		BigDecimal oriPayedAmount = sourceBillEntry.getBigDecimal("oriaccpayedamount").add(amount);
		sourceBillEntry.set("oriaccpayedamount", oriPayedAmount);

		// 金额取值
		BigDecimal approveAmount = BigDecimal.ZERO;
		BigDecimal receiveamount = BigDecimal.ZERO;
		// 兼容没有核准金额字段的单据
		if (sourceBillEntry.getDataEntityType().getProperties().containsKey("accapproveamount")) {
			approveAmount = sourceBillEntry.getBigDecimal("accapproveamount");
			receiveamount = sourceBillEntry.getBigDecimal("accapprovecurramount");
		} else {
			approveAmount = sourceBillEntry.getBigDecimal("orireceiveamount");
			receiveamount = sourceBillEntry.getBigDecimal("receiveamount");
		}

		// When fully paid, the local paid amount is set to the local target itself, so rate
		// conversion cannot leave a rounding gap.
		if (oriPayedAmount.compareTo(approveAmount) == 0) {// 全部付款后，源单的账款付款(本位币)=付款总金额的本位币金额
			// 全部收款后
			sourceBillEntry.set("accpayedamount", receiveamount);
		} else {
			// 这里一定要注意：已付金额(oripayedamount 应付金额(payamount 是原币,出纳是本位币
			if (curAmount == null) {// 按原币已付金额和账款汇率换算本位币已付金额
				BigDecimal payedAmount = BigDecimal.ZERO;
				// Quote type "0" multiplies by the rate and rounds to the field's precision. 50
				// paid at 7.1 gives 355.00, while any other quote type divides.
				if (StringUtils.equals("0", sourceBillEntry.getString("accquotetype"))) {
					// 乘以账款汇率，
					payedAmount = sourceBillEntry.getBigDecimal("oriaccpayedamount")
							.multiply(sourceBillEntry.getBigDecimal("accexchangerate"))
							.setScale(AmountUtils.getAmountFieldPrecision(sourceBillEntry, "accpayedamount"),
									RoundingMode.HALF_UP);
				} else {
					// 除以账款汇率，
					payedAmount = sourceBillEntry.getBigDecimal("oriaccpayedamount")
							.divide(sourceBillEntry.getBigDecimal("accexchangerate"),
									AmountUtils.getAmountFieldPrecision(sourceBillEntry, "accpayedamount"),
									RoundingMode.HALF_UP);
				}
				sourceBillEntry.set("accpayedamount", payedAmount);
			} else {// 在原本位币已付金额上累加本次金额
				sourceBillEntry.set("accpayedamount", sourceBillEntry.getBigDecimal("accpayedamount").add(curAmount));
			}

		}
		// 余额=已付
		sourceBillEntry.set("oriaccbalamount", sourceBillEntry.getBigDecimal("oriaccpayedamount"));
		// 本位币余额=本位币已付
		sourceBillEntry.set("accbalamount", sourceBillEntry.getBigDecimal("accpayedamount"));

		// Unpaid is the target minus paid. With a target of 100 and 60 paid, 40 is unpaid, and it
		// can go below zero if paid exceeds the target.
		BigDecimal oriNotPayAmount = approveAmount
				.subtract(sourceBillEntry.getBigDecimal("oriaccpayedamount"));// 未付金额
		// 未付金额=原币的应付金额-已付金额
		sourceBillEntry.set("oriaccnotpayamount", oriNotPayAmount);

		// 本位币未付金额=原币的未付按账款汇率换算
		BigDecimal notPayAmount = BigDecimal.ZERO;
		if (StringUtils.equals("0", sourceBillEntry.getString("accquotetype"))) {
			// 乘以账款汇率，
			notPayAmount = sourceBillEntry.getBigDecimal("oriaccnotpayamount")
					.multiply(sourceBillEntry.getBigDecimal("accexchangerate"));
		} else {
			// 除以账款汇率，
			BigDecimal accexchangerate = sourceBillEntry.getBigDecimal("accexchangerate").compareTo(BigDecimal.ZERO) == 0
					? BigDecimal.ONE
					: sourceBillEntry.getBigDecimal("accexchangerate");
			notPayAmount = sourceBillEntry.getBigDecimal("oriaccnotpayamount").divide(accexchangerate,
					RoundingMode.HALF_UP);
		}
		sourceBillEntry.set("accnotpayamount", notPayAmount);
		// 设置状态
		logger.error(">.......writeBackEntryAmount.......oriaccpayedamount:."
				+ sourceBillEntry.getBigDecimal("oriaccpayedamount") + "..accpayedamount:"
				+ approveAmount);
		// Status: paid equal to the target gives G. Otherwise buildedamount ≤ 0 gives E, and any
		// positive buildedamount gives F. For example, 60 paid with 0 builded gives E, and 60 paid
		// with 40 builded gives F.
		if (sourceBillEntry.getBigDecimal("oriaccpayedamount").compareTo(approveAmount) == 0) {
				sourceBillEntry.set("billstatusfield", ErBillStatusEnum.G.name());
			logger.info(
					">.......writeBackEntryAmount........set.billstatusfield :" + ErBillStatusEnum.G.name());
		} else if (sourceBillEntry.getBigDecimal("buildedamount").compareTo(BigDecimal.ZERO) <= 0) {
			sourceBillEntry.set("billstatusfield", ErBillStatusEnum.E.name());
			logger.info(
					">.......writeBackEntryAmount........set.billstatusfield :" + ErBillStatusEnum.E.name());
		} else {
			sourceBillEntry.set("billstatusfield", ErBillStatusEnum.F.name());
			logger.info(
					">.......writeBackEntryAmount........set.billstatusfield :" + ErBillStatusEnum.F.name());
		}

	}

	/**
	 * 判断是否能够取消付款
	 * 
	 * @param srcEntityName
	 * @param srcBill
	 * @param targetPk
	 * @return
	 */
	protected boolean isCancePay(String srcEntityName, DynamicObject srcBill, Object targetPk) {
		
		// 借款单关联的下游已经核销了，就不能取消收款
		boolean isLoanCancelPay = this.isLoanBillCancelPay(srcBill, targetPk);
		if (isLoanCancelPay) {
			return false;
		}

		// 查找与目标单据匹配的付款信息（未付款的单据没有caspayentry）
		DynamicObjectCollection payEntryCollection = srcBill.getDynamicObjectCollection("caspayentry");
		for (DynamicObject payEntry : payEntryCollection) {
			// targetPk must be a Long of the same value for equals to match a row's targetbillid.
			if (!targetPk.equals(payEntry.getLong("targetbillid"))) {
				continue;
			}
			return true;
		}
		// 对应的付款数据没有了，不允许反写
		String tip = ResManager.loadKDString("请检查数据，对应上游单据还未付款，不能取消付款或退票处理。",
				"LoanAndReimBillWriteBackService_0", "fi-er-mservice");
		this.addErrorCode(String.valueOf(targetPk), tip);

		return false;
	}

	// 借款单存在有效的下游核销单据，或已使用金额与已还金额均不为零，则不能再收退款
	protected boolean isLoanBillCancelPay(DynamicObject srcBill, Object targetPk) {
		// Returns true, with an error added, when a loan bill can no longer be unpaid or refunded.
		// Non-loan bills always return false.
		IDataEntityType dataEntityType = srcBill.getDataEntityType();
		String billFormId = srcBill.getDataEntityType().getName();
		if (!(isLoanBill(srcBill))) {
			return false;
		}
		// 判断是否存在有效的下游核销单据
		Map<Long, List<downNodeBill>> directTrackDownBills = BotpDrawServiceUtil
				.getDirectTrackDownBills(billFormId, new Long[] { ErCommonUtils.getPk(srcBill) });
		// A downstream reimbursement or repayment bill counts only if a query finds it with a
		// status other than H. The loan also counts as written off when usedamount and
		// returnedamount are both non-zero.
		boolean existValidRangeBill = directTrackDownBills.values().stream().flatMap(Collection::stream)
				.anyMatch(downbill -> {
					String entityKey = downbill.getTableDefine().getEntityKey();
					// 排除状态为H的下游单据
					QFilter qFilter = new QFilter("id", "=", downbill.getPk());
					qFilter.and(new QFilter("billstatus", "!=", ErBillStatusEnum.H.name()));
					return (ErEntityTypeUtils.isTripReimburseBill(entityKey)
							|| ErEntityTypeUtils.isDailyReimburseBill(entityKey)
							|| ErEntityTypeUtils.isPublicReimburseBill(entityKey)
							|| ErEntityTypeUtils.isRepaymentBill(entityKey))
							&& QueryServiceHelper.queryOne(entityKey, "id", new QFilter[] { qFilter }) != null;
				});

		// 如果存在下游单据
		if (existValidRangeBill || ((srcBill.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0
				&& srcBill.getBigDecimal("returnedamount").compareTo(BigDecimal.ZERO) != 0))) {
			// 已核销则提示不能执行该操作
			String billLocaleValue = dataEntityType.getDisplayName().getLocaleValue();
			String billno = srcBill.getString("billno");
			String tip = ResManager.loadKDString("上游%1$s“%2$s”已核销，不能执行该操作。", "DailyLoanBillWriteBackService_1",
					"fi-er-mservice");
			this.addErrorCode(String.valueOf(targetPk),String.format(tip, billLocaleValue, billno));
			return true;
		}

		return false;
	}

	/**
	 * 源单据差旅/报销单所有付款明细的总额
	 * 
	 * @return
	 */
	protected Map<String, BigDecimal> getTotalPayedAndNotPayAmount(DynamicObjectCollection collection) {
		// Sums local paid and unpaid amounts over all account entries. An empty collection gives
		// two zeros.
		BigDecimal billPayedAmount = BigDecimal.ZERO;
		BigDecimal billNotPayedAmount = BigDecimal.ZERO;
		for (DynamicObject dyObject : collection) {
			billPayedAmount = billPayedAmount.add((dyObject.getBigDecimal("accpayedamount")));
			billNotPayedAmount = billNotPayedAmount.add(dyObject.getBigDecimal("accnotpayamount"));
		}
		Map<String, BigDecimal> result = new HashMap<>();
		result.put(PAYEDAMOUNT, billPayedAmount);
		result.put(NOT_PAYAMOUNT, billNotPayedAmount);
		return result;

	}

	/** 增加头上付款金额，多币别，等相关字段 */
	@Override
	public String getSelectFileds() {
		// Builds one comma-separated list of head, account-entry and caspayentry fields, with no
		// trailing comma after the last name.
		Character split = ',';
		StringBuilder sBuffer = new StringBuilder();
		// 头上金额
		sBuffer.append("dpcurrency").append(split).append("dpcurrency").append(split) // 付款本位币
				.append("dpexchangerate").append(split) // 付款汇率
				.append("dpamt").append(split) // 原币付款金额
				.append("dplocalamt").append(split) // 付款本位币金额
				.append("agreedrate").append(split) // 约定汇率
				.append("lossamt").append(split) // 汇兑损益
				.append("fee").append(split) // 手续费
				.append("feecurrency").append(split) // 手续费币别
				.append("head_paydate").append(split) // 头上最后付款日期
				.append("receiveamount").append(split) // 收款金额
				.append("modifytime").append(split);
		// 分录金额
		sBuffer.append("id,applier,currency,billstatus,notpayamount,buildedamount,")

		// 分录账款金额余额
				.append("oriaccpayedamount,accexchangerate,accountcurrency,accquotetype,accpayedamount,oriaccbalamount,accbalamount,")
				// 未付
				.append("oriaccnotpayamount,accnotpayamount,orireceiveamount,billstatusfield,")
				// 分录付款信息
				.append("caspayentry.seq,targetbillno,targetbizdate,targetpaydate,targetpayorg,targetopenorg,targetpayacct,targetpayacctid,targetpaybank,targetcurrency,")
				.append("targetexchange,targetpayamt,targetlocalamount,targetentrustorg,targetsettletype,targetbillid,billno,approveamount");
		return sBuffer.toString();
	}

	/**
	 * 设置源单据付款分录信息
	 * 
	 * @param srcObj         源单据数据包
	 * @param payEntryInfo   付款信息
	 * @param isNeedSumHead
	 * @param isSuccess
	 */
	private void setSrcPayEntry(DynamicObject srcObj, Map<String, Object> payEntryInfo, Boolean isNeedSumHead,
			Boolean isSuccess) {
		// srcObj 单据的反写信息
		logger.info("出纳集成,反写上游付款信息分录:" + SerializationUtils.toJsonString(payEntryInfo));

		// Adds, reduces or restores the caspayentry row for the target bill, depending on the
		// direction chosen below.
		DynamicObjectCollection payEntryCollection = srcObj.getDynamicObjectCollection("caspayentry");
		// 操作名称
		String operateName = this.getOperateName();

		// 是否正向
		Boolean isForward = null;
		// Successful pay and cancel refund go forward. Refund, renote and cancel pay go in
		// reverse. Anything else, including a failed pay or empty pay info, returns without
		// changes.
		if (payEntryInfo != null && payEntryInfo.size() > 0) {
			if ((operateName.equalsIgnoreCase("payOrSync") || operateName.equalsIgnoreCase("payValidate"))
					&& isSuccess == true) {// 付款、部分收款
				// 正式加入付款记录
				isForward = true;
			} else if (operateName.equalsIgnoreCase("refund") || operateName.equalsIgnoreCase("renote") || operateName.equalsIgnoreCase("cancelPay")
					|| operateName.equalsIgnoreCase("cancelPayValidate")) {
				isForward = false;
			} else if (operateName.equalsIgnoreCase("cancelRefund") || operateName.equalsIgnoreCase("cancelRenote")) {
				// 取消退款
				isForward = true;
			}
		}
		if (isForward == null) {
			return;
		}

		// 合计付款明细
		this.sumPayCollection(payEntryCollection, payEntryInfo, isNeedSumHead, isForward);

		if (payEntryCollection != null && payEntryCollection.size() > 0) {
			// Rows are renumbered from 1 after removals so that seq stays continuous.
			int i = 0;
			for (DynamicObject payEntry : payEntryCollection) {
				payEntry.set("seq", ++i);
			}
		}
	}

	/**
	 * 合计付款信息，并加入分录集合
	 * 
	 * @param payEntryCollection 付款明细
	 * @param payEntryInfo       付款明细信息
	 * @param isForward          是否正向
	 * @param isNeedSumHead
	 */
	private void sumPayCollection(DynamicObjectCollection payEntryCollection, Map<String, Object> payEntryInfo,
			Boolean isNeedSumHead, Boolean isForward) {
		// Rows are matched by targetbillid using equals, so the value types in the map and on the
		// row must agree.
		Object entryBillId = payEntryInfo.get("targetbillid");
		Optional<DynamicObject> matchedPayEntry = payEntryCollection.stream()
				.filter(v -> v.get("targetbillid").equals(entryBillId)).findFirst();
		if (matchedPayEntry.isPresent()) {
			DynamicObject payentry = matchedPayEntry.get();
			if (isNeedSumHead) {// 头上更新
				this.sumAmount(payentry, isForward, payEntryInfo, "targetpayamt", "targetlocalamount", "dpamt",
						"dplocalamt");
			} else {// 正向累加,反向累减
				this.sumAmount(payentry, isForward, payEntryInfo, "targetpayamt", "targetlocalamount");
			}
		} else if (isForward) {
			// A reverse operation with no matching row does nothing here. Only forward operations
			// create a new row.
			this.addPayEntryCollection(payEntryInfo, payEntryCollection);
		}
		// Rows for this target bill that drop to zero or below are removed. Paying 100 and then
		// cancelling 100 leaves 0, so the row goes.
		Iterator<DynamicObject> iterator = payEntryCollection.iterator();
		while (iterator.hasNext()) {
			DynamicObject payEntry = iterator.next();
			Long targetBillId = payEntry.getLong("targetbillid");
			BigDecimal targetPayAmount = payEntry.getBigDecimal("targetpayamt");
			// 移除该目标单据付款金额不大于0的付款信息
			if (targetBillId.compareTo(Long.valueOf(String.valueOf(payEntryInfo.get("targetbillid")))) == 0
					&& targetPayAmount.compareTo(BigDecimal.ZERO) <= 0) {
				iterator.remove();
			}
		}
	}

	/**
	 * 直接赋值新增付款分录
	 * 
	 * @param payEntryInfo       付款信息
	 * @param payEntryCollection 付款信息集合
	 */
	private void addPayEntryCollection(Map<String, Object> payEntryInfo, DynamicObjectCollection payEntryCollection) {
		// Copies each key of the pay info onto a new row, except the refund amount, which has no
		// row field.
		DynamicObjectType entryType = payEntryCollection.getDynamicObjectType();
		DynamicObject entry = new DynamicObject(entryType);
		for (Map.Entry<String, Object> entryinfo : payEntryInfo.entrySet()) {
			if (entryinfo.getKey().equals("e_refundamt")) {
				continue;
			}

			// String dates are parsed as yyyy-MM-dd HH:mm:ss. If parsing fails, the error is
			// logged and the field stays unset.
			if (Arrays.asList("targetbizdate", "targetpaydate").contains(entryinfo.getKey())
					&& (entryinfo.getValue() instanceof String)) {
				logger.info("字段： {}， 值：{}, 是否日期： {}", entryinfo.getKey(), entryinfo.getValue(),
						entryinfo.getValue() instanceof String);
				try {
					entry.set(entryinfo.getKey(), DateUtils.parseDate(entryinfo.getValue().toString(),
							new String[] { "yyyy-MM-dd HH:mm:ss" }));
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			} else {
				entry.set(entryinfo.getKey(), entryinfo.getValue());
			}
		}
		payEntryCollection.add(entry);
	}

	/**
	 * 数据合计
	 * 
	 * @param payentry     付款分录
	 * @param isForward    是否正向
	 * @param payEntryInfo 付款分录map数据
	 * @param fields       合计字段
	 */
	private void sumAmount(DynamicObject payentry, Boolean isForward, Map<String, Object> payEntryInfo,
			String... fields) {
		// 修改付款信息
		if (isForward) {
			// 直接累加
			for (String field : fields) {
				// Forward: each field gains the value from the pay info, and a missing value there
				// throws on add.
				payentry.set(field, payentry.getBigDecimal(field).add((BigDecimal) payEntryInfo.get(field)));
			}
		} else {
			// Reverse: the two pay amounts are recomputed from the refund at most once, so the
			// refund is not taken off twice.
			boolean hasCaculated = false;// 避免反写减付款和退款了两次
			for (String field : fields) {
				if ("targetpayamt".equals(field) || "targetlocalamount".equals(field)) {
					if (hasCaculated) {
						continue;
					}
					Object refundAmountObject = payEntryInfo.get("e_refundamt");
					BigDecimal refundAmount = null;
					// A positive refund sets the amount to the stored pay amount minus the
					// refund. Example: paid 100, refund 30 gives 70, and the local amount is 70
					// times the line rate.
					if (refundAmountObject != null && (refundAmount = (BigDecimal) refundAmountObject).compareTo(BigDecimal.ZERO) > 0) { // 退款的退回需要根据&refundamt&修改&targetpayamt&改为退款后的金额
						BigDecimal oriTargetPayAmount = payentry.getBigDecimal("targetpayamt");
						BigDecimal targetExchangeRate = payentry.getBigDecimal("targetexchange");
						BigDecimal targetPayAmount = oriTargetPayAmount.subtract(refundAmount);
						// set退款后的金额
						payentry.set("targetpayamt", targetPayAmount);
						// 算了set本位币
						payentry.set("targetlocalamount", targetPayAmount.multiply(targetExchangeRate));
						hasCaculated = true;
						continue;
					} else if (refundAmountObject != null && (refundAmount = (BigDecimal) refundAmountObject)
							.compareTo(BigDecimal.ZERO) < 0) { // 退款的退回需要根据&refundamt&修改&targetpayamt&改为退款后的金额
						// A negative refund, as from a cancelled refund, adds back. 70 with -30
						// becomes 100, and the local amount is 100 times the row's rate.
						BigDecimal oriTargetPayAmount = payentry.getBigDecimal("targetpayamt");
						BigDecimal targetExchangeRate = payentry.getBigDecimal("targetexchange");
						BigDecimal targetPayAmount = oriTargetPayAmount.subtract(refundAmount);
						// set退款后的金额
						payentry.set("targetpayamt", targetPayAmount);
						// 算了set本位币
						payentry.set("targetlocalamount", targetPayAmount.multiply(targetExchangeRate));
						hasCaculated = true;
						continue;
					}
				} else if (StringUtils.equalsIgnoreCase(field, "dpamt")
						|| StringUtils.equalsIgnoreCase(field, "dplocalamt")) {
					// In reverse, the head amounts dpamt and dplocalamt are never reduced.
					continue; // 反向时不处理这两个字段
				}
				// Without a non-zero refund, the pay info values are simply subtracted. Cancel pay
				// of 100 on 100 leaves 0.
				payentry.set(field, payentry.getBigDecimal(field).subtract((BigDecimal) payEntryInfo.get(field)));
			}
		}
		// The row's pay date is always overwritten with the incoming one, whether or not an amount
		// changed.
		logger.info("targetpaydate， 值：{}, 是否日期： {}", payEntryInfo.get("targetpaydate"),
				payEntryInfo.get("targetpaydate") instanceof String);
		// 更新信息赋值
		if (payEntryInfo.get("targetpaydate") instanceof String) {
			try {
				payentry.set("targetpaydate", DateUtils.parseDate((String) payEntryInfo.get("targetpaydate"),
						new String[] { "yyyy-MM-dd HH:mm:ss" }));
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		} else {
			payentry.set("targetpaydate", payEntryInfo.get("targetpaydate"));
		}

	}

	/**
	 * 组装付款信息
	 * 
	 * @param paramInfo 付款信息
	 * @return
	 */
	private Map<String, Object> getPayEntryInfo(Object paramInfo) {
		// Builds the pay row values from the input shape. Keys match caspayentry field names, with
		// _id added where a raw pk is set.
		Map<String, Object> resultMap = new HashMap<>(32);
		DynamicObject agentEntry;
		// Agent pay bill: header fields come from the parent bill, and amounts come from the
		// entry.
		if (paramInfo instanceof DynamicObject) {
			agentEntry = (DynamicObject) paramInfo;
			// 获取代付单头的付款信息
			DynamicObject agentHead = (DynamicObject) agentEntry.getParent();
			resultMap.put("targetbillno", agentHead.get("billno"));
			resultMap.put("targetbizdate", agentHead.get("bizdate"));
			resultMap.put("targetpaydate", agentHead.get("paytime"));
			resultMap.put("targetpayorg", agentHead.get("org"));
			resultMap.put("targetopenorg", agentHead.get("openorg"));
			resultMap.put("targetpayacct", agentHead.get("payeracctbank.bankaccountnumber"));
			resultMap.put("targetpayacctid", agentHead.get("payeracctbank"));
			resultMap.put("targetpaybank", agentHead.get("payerbank"));
			resultMap.put("targetcurrency", agentHead.get("currency"));
			resultMap.put("targetexchange", agentHead.get("exchangerate"));
			resultMap.put("targetentrustorg", agentHead.get("delegorg"));
			resultMap.put("targetsettletype", agentHead.get("settletype"));
			resultMap.put("targetbillid", agentHead.getPkValue());
			resultMap.put("targetpayamt", agentEntry.get(AGENT_PAY_BILL_AMOUNT));
			resultMap.put("targetlocalamount", agentEntry.get("e_localamt"));
			// 兼容没有退款金额字段的代付单
			if (agentEntry.getDynamicObjectType().getProperties().get("e_refundamt") != null
					&& agentEntry.getBoolean("e_isrefund")) {// 退款添加退款金额
				resultMap.put("e_refundamt", agentEntry.get("e_refundamt"));
			}
			// 头上金额
			resultMap.put("dpcurrency", agentHead.get("dpcurrency"));
			resultMap.put("dpexchangerate", agentHead.getBigDecimal("dpexchangerate"));
			resultMap.put("agreedrate", agentHead.getBigDecimal("agreedrate"));

			// For a cross-currency bill the head amounts come from the entry's dp fields.
			// Otherwise they repeat the pay amount and local amount.
			if (agentHead.getBoolean("isdiffcur")) {
				resultMap.put("dpamt", agentEntry.get("e_dpamt"));
				resultMap.put("dplocalamt", agentEntry.get("e_dplocalamt"));
			} else {
				resultMap.put("dpamt", agentEntry.get("e_amount"));
				resultMap.put("dplocalamt", agentEntry.get("e_localamt"));
			}

			resultMap.put("lossamt", agentHead.get("lossamt"));
			resultMap.put("fee", agentHead.get("fee"));
			resultMap.put("feecurrency", agentHead.get("feecurrency"));
		} else if (paramInfo instanceof Map) {
			// Pay bill map: the map is new, so putIfAbsent acts like put. The org, account, bank,
			// currency and settle type are stored under _id keys.
			Map<String, Object> paramMap = (Map<String, Object>) paramInfo;
			// 付款信息-付款单编号->付款信息-付款单编号
			resultMap.putIfAbsent("targetbillno", paramMap.get("targetbillno"));
			// 付款信息-业务日期->付款信息-业务日期
			resultMap.putIfAbsent("targetbizdate", paramMap.get("bizdate"));
			// 付款信息-付款日期->付款信息-付款日期
			resultMap.putIfAbsent("targetpaydate", paramMap.get("paydate"));
			// 付款信息-付款会计主体->付款信息-付款会计主体ID
			resultMap.putIfAbsent("targetpayorg_id", paramMap.get("org"));
			// 付款信息-开户法人->付款信息-开户法人ID
			resultMap.putIfAbsent("targetopenorg_id", paramMap.get("openorg"));
			// 付款信息-付款银行账号->付款付款账号
			resultMap.putIfAbsent("targetpayacct", paramMap.get("payeracctbankno"));
			// 付款信息-付款账户ID->付款账户
			resultMap.putIfAbsent("targetpayacctid_id", paramMap.get("payeracctbank"));
			// 付款信息-付款银行ID->付款银行
			resultMap.putIfAbsent("targetpaybank_id", paramMap.get("payerbank"));
			// 付款信息-结算币别->付款币别
			resultMap.putIfAbsent("targetcurrency_id", paramMap.get("currencypk"));
			// 付款信息-汇率->付款汇率
			resultMap.putIfAbsent("targetexchange", paramMap.get("exchangerate"));
			// 付款信息-委托单位->委托单位
			resultMap.putIfAbsent("targetentrustorg_id", paramMap.get("entrustorg"));
			// 处理方式->结算方式（对应CAS付款单的处理方式）
			resultMap.putIfAbsent("targetsettletype_id", paramMap.get("settletype"));
			// The refund amount is present only when the map carries refundamt.
			if (paramMap.containsKey(PAY_REFUND_BILL_AMOUNT)) {// 退款添加退款金额
				resultMap.putIfAbsent("e_refundamt", paramMap.get(PAY_REFUND_BILL_AMOUNT));
			}

			// 付款信息-单据ID
			resultMap.putIfAbsent("targetbillid", paramMap.get(TARGETPK));
			// 金额
			// 付款信息-本位币金额
			BigDecimal localPayAmount = (BigDecimal) paramMap.get("localamt");
			// 付款信息-付款金额
			BigDecimal payAmount = (BigDecimal) paramMap.get(ORIAMOUNT);
			resultMap.put("targetpayamt", payAmount);
			resultMap.put("targetlocalamount", localPayAmount);

			// 付款本位币
			resultMap.put("dpcurrency", paramMap.get("dpcurrency"));
			resultMap.put("dpexchangerate", paramMap.get("dpexchangerate"));
			resultMap.put("agreedrate", paramMap.get("agreedrate"));
			resultMap.put("dpamt", paramMap.get("dpamt"));
			resultMap.put("dplocalamt", paramMap.get("dplocalamt"));

			resultMap.put("lossamt", paramMap.get("lossamt"));
			resultMap.put("fee", paramMap.get("fee"));
			resultMap.put("feecurrency", paramMap.get("feecurrency"));
		} else if (paramInfo instanceof ErRefundEntryInfo) {
			ErRefundEntryInfo refundEntryInfo = (ErRefundEntryInfo) paramInfo;
			RefundEntryInfo param = refundEntryInfo.getRefundEntryInfo();
			// 付款信息-付款单编号->付款信息-付款单编号
			resultMap.putIfAbsent("targetbillno", param.getTargetBillNo());
			// 付款信息-业务日期->付款信息-业务日期
			resultMap.putIfAbsent("targetbizdate", param.getBizdate());
			// 付款信息-付款日期->付款信息-付款日期
			resultMap.putIfAbsent("targetpaydate", param.getPaydate());
			// 付款信息-付款会计主体->付款信息-付款会计主体ID
			resultMap.putIfAbsent("targetpayorg_id", param.getOrg());
			// 付款信息-开户法人->付款信息-开户法人ID
			resultMap.putIfAbsent("targetopenorg_id", param.getOpenOrg());
			// 付款信息-付款银行账号->付款付款账号
			resultMap.putIfAbsent("targetpayacct", param.getPayerAcctBankNo());
			// 付款信息-付款账户ID->付款账户
			resultMap.putIfAbsent("targetpayacctid_id", param.getPayerAcctBank());
			// 付款信息-付款银行ID->付款银行
			resultMap.putIfAbsent("targetpaybank_id", param.getPayerBank());
			// 付款信息-结算币别->付款币别
			resultMap.putIfAbsent("targetcurrency_id", param.getCurrencyPk());
			// 付款信息-汇率->付款汇率
			resultMap.putIfAbsent("targetexchange", param.getExchangeRate());
			// 付款信息-委托单位->委托单位
			resultMap.putIfAbsent("targetentrustorg_id", param.getEntrustOrg());
			// 处理方式->结算方式（对应CAS付款单的处理方式）
			resultMap.putIfAbsent("targetsettletype_id", param.getSettleType());
			resultMap.putIfAbsent("e_refundamt", param.getRefundAmt());

			// 付款信息-单据ID
			resultMap.putIfAbsent("targetbillid", refundEntryInfo.getTargetPk());
			// 金额
			// 付款信息-本位币金额
			BigDecimal localPayAmount = param.getLocalAmt();
			// 付款信息-付款金额
			// 出纳退款的退款金额是正金额
			BigDecimal payAmount = param.getRefundAmt().negate();
			resultMap.put("targetpayamt", payAmount);
			resultMap.put("targetlocalamount", localPayAmount);

			// 付款本位币
			resultMap.put("dpcurrency", param.getDpCurrency());
			resultMap.put("dpexchangerate", param.getDpExchangeRate());
			resultMap.put("agreedrate", param.getAgreedRate());
			resultMap.put("dpamt", param.getDpAmt());
			resultMap.put("dplocalamt", param.getDpLocalAmt());

			resultMap.put("lossamt", param.getLossAmt());
			resultMap.put("fee", param.getFee());
			resultMap.put("feecurrency", param.getFeeCurrency());
		}
		// An input of any other type gives an empty map, which setSrcPayEntry treats as nothing to
		// write.
		return resultMap;
	}

	/**
	 * True for cancel refund and cancel renote, including their Validate names. writeBack uses
	 * this to flip the refund sign.
	 */
	private Boolean isAboutCancelRefund() {
		String operateName = this.getOperateName();
		return operateName.equalsIgnoreCase("cancelRefund") || operateName.equalsIgnoreCase("cancelRefundValidate")
				|| operateName.equalsIgnoreCase("cancelRenote") || operateName.equalsIgnoreCase("cancelRenoteValidate");
	}

	/**
	 * Collects the entry's paid, unpaid, balance and status fields for the before and after log
	 * lines.
	 */
	private String formatAccentryLog(DynamicObject accentry) {
		List<String> list = new ArrayList<>();
		list.add("oriaccpayedamount");
		list.add("accpayedamount");
		list.add("oriaccnotpayamount");
		list.add("accnotpayamount");
		list.add("oriaccbalamount");
		list.add("accbalamount");
		list.add("billstatusfield");
		return formaLog(accentry, list);
	}

	/**
	 * Joins each field as name: value with no separator between pairs.
	 */
	private String formaLog(DynamicObject sourceBill, List<String> fields) {
		StringBuilder sb = new StringBuilder();
		for (String field : fields) {
			sb.append(field).append(": ").append(sourceBill.get(field));
		}
		return sb.toString();
	}

	/**
	 * The head log records only the bill status.
	 */
	List<String> billHeadLogFileds() {
		List<String> list = new ArrayList<>(1);
		list.add("billstatus");
		return list;
	}

    /**
     * Stores each bill's current status in the option under caswber followed by its pk.
     */
    void setVariables(OperateOption option, DynamicObject[] sourceBills) {
        for(DynamicObject d : sourceBills){
            option.setVariableValue("caswber" + d.getPkValue(),d.getString("billstatus"));
        }
    }

}
