/*
 * Sets the payment status fields of a travel business bill from a cash write-back entry, but only
 * when that entry names this bill as its source. The source id and success flag are read from
 * whichever of three entry shapes is passed. The operation name then chooses the status: cleared
 * on refund or renote, 0 on cancel-pay, and 1 or 0 by outcome on pay/sync.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

/**
 * 商旅单据付款状态反写
 */
public class TripBusinessBillWriteBackService extends AbstractWriteBackServcie {
	private static final String ISSUCCESS = "issuccess";
	private static final String PAYBILL_STATUS = "paybillstatus";
	private static final String PAYBILL_NUM = "paybillnum";

	@SuppressWarnings("unchecked")
	@Override
	protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
		Long sourceBillIdOfTar;
		Boolean isSuccess;
		if (tarBillEntryInfo instanceof DynamicObject) {
			DynamicObject tarBillEntry = (DynamicObject) tarBillEntryInfo;
			// 下游源单Id
			sourceBillIdOfTar = tarBillEntry.getLong("sourcebillid");
			// 是否成功
			isSuccess = Boolean.valueOf(String.valueOf(tarBillEntry.get("e_issuccess")));
		} else if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
			// A refund entry uses only the pk of its first source info.
			ErRefundEntryInfo refund = ((ErRefundEntryInfo) tarBillEntryInfo);
			RefundEntryInfo tarBillEntry = refund.getRefundEntryInfo();
			// 下游源单Id
			sourceBillIdOfTar = tarBillEntry.getSourceInfos().get(0).getSourcePk();
			// 是否成功
			isSuccess = tarBillEntry.getSuccess();
		} else {
			// Success text from a map or an entity counts as true only for "true", ignoring case;
			// null or any other text gives false.
			Map<String, Object> tarBillEntry = (Map<String, Object>) tarBillEntryInfo;
			// 上游源单Id
			sourceBillIdOfTar = (Long) tarBillEntry.get("sourcepk");
			// 是否成功
			isSuccess = Boolean.valueOf(String.valueOf(tarBillEntry.get(ISSUCCESS)));
		}

		// 源单据Id
		Long srcBillId = (Long) sourceBill.getPkValue();
		// When the ids differ, the bill is left untouched and the method still returns true.
		if (srcBillId.equals(sourceBillIdOfTar)) {
			try {
				// 退票或退款时，清空付款状态及付款流水号
				String operateName = this.getOperateName();
				// Operation names are compared ignoring case, and any other name changes nothing.
				if (operateName.equalsIgnoreCase("renote") || operateName.equalsIgnoreCase("refund")) {
					sourceBill.set(PAYBILL_STATUS, "");
					sourceBill.set(PAYBILL_NUM, "");
				}
				// 如果状态为取消付款，单据状态为“未付款”；
				else if (operateName.equalsIgnoreCase("cancelPay")) {
					sourceBill.set(PAYBILL_STATUS, "0");
				}
				// 付款或同步付款时，按付款结果设置付款状态
				else if (operateName.equalsIgnoreCase("payOrSync")) {
					if (isSuccess) {
						// 成功：已付款
						sourceBill.set(PAYBILL_STATUS, "1");
					} else {
						// 失败：未付款
						sourceBill.set(PAYBILL_STATUS, "0");
					}
				}
			} catch (KDBizException e) {
				// A business exception is recorded against the target id and reported as a
				// failure.
				this.addErrorCode(String.valueOf(targetPkId), e);
				return false;
			}
		}
		return true;
	}

	@Override
	public String getSelectFileds() {
		// These are the only fields loaded for the source bill; writeBack sets just paybillstatus
		// and paybillnum.
		return "id, billstatus,paybillstatus,paybillnum, modifytime";
	}

}
