/*
 * Writes the results of downstream cash-management bills back onto source bills. A caller sets the
 * operation name, then getValidateResult sorts the downstream entries by amount and passes each
 * one, paired with every source bill, to the subclass's writeBack, stopping at the first false.
 * Errors build up per target bill id in a shared map. Records in er_caswriteback, keyed by bill
 * type, target bill, entry and recid, let the helpers tell whether an entry was already written
 * back for the current operation. Saving a new record cancels it together with any valid record of
 * the reverse operation.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

public abstract class AbstractWriteBackServcie {

	private static Log logger = LogFactory.getLog(AbstractWriteBackServcie.class);
	/**
	 * Must be set before getValidateResult runs, because ComparatorByAmount calls
	 * operateName.equals and would throw on null. The idempotency check and the reverse-operation
	 * pairing in unvalid also read it.
	 */
	private String operateName;// 当前执行的操作，比如：生成支付单，生成现金流量，撤销支付单
	// 来源单据标识
	private String srcEntityName;

	/**
	 * Created lazily on the first addErrorCode, so getErrorCollection returns null until an error
	 * has been recorded.
	 */
	private Map<String, Object> errorCollection;
	protected static final String SOURCEPK = "sourcepk";
	protected static final String SOURCEBILLID = "sourcebillid";
	protected static final String ISSUCCESS_AGENT = "e_issuccess";
	protected static final String ISSUCCESS = "issuccess";
	// 现金流动操作类型
	// 生成支付单或生成现金流水----》付款申请单，借款单，费用报销单，出差申请单
	public static final String operate_payOrSync = "payOrSync";
	// 撤销支付单或撤销现金流水-----》付款申请单，借款单，费用报销单，出差申请单
	public static final String operate_cancelPay = "cancelPay";
	// 支付单与申请单逻辑校验
	public static final String operate_payValidate = "payValidate";
	// 撤销支付单逻辑校验
	public static final String operate_cancelPayValidate = "cancelPayValidate";
	// 生成转账单或生成现金流水（货币兑换单）
	public static final String operate_renote = "renote";
	// 转账单或货币兑换单逻辑校验
	public static final String operate_renoteValidate = "renoteValidate";
	// 生成退款单或生成现金流水（收款单）
	public static final String operate_refund = "refund";
	// 退款单或收款单逻辑校验
	public static final String operate_refundValidate = "refundValidate";
	protected static final String IS_REFUND = "e_isrefund";
	// 撤销退款单或撤销现金流水（收款单）
	public static final String operate_cancelRefund = "cancelRefund";
	// 撤销退款单逻辑校验
	public static final String operate_cancelRefundValidate = "cancelRefundValidate";
	// 撤销转账单或撤销现金流水（货币兑换单）
	public static final String operate_cancelRenote = "cancelRenote";
	// 撤销转账单或撤销现金流水（货币兑换单）逻辑校验
	public static final String operate_cancelRnoteValidate = "cancelRenoteValidate";
	// 现金流水.支付单类型
	protected static final String casPayBill = "cas_paybill";
	protected static final String casAgentPayBill = "cas_agentpaybill";

	public String getSrcEntityName() {
		return srcEntityName;
	}

	public void setSrcEntityName(String srcEntityName) {
		this.srcEntityName = srcEntityName;
	}

	/**
	 * Errors for the same target id are joined into one string with ";": an existing "A" plus a
	 * new "B" becomes "A;B".
	 */
	protected void addErrorCode(String targetBillId, Object errorCode) {
		if (errorCollection == null) {
			errorCollection = new HashMap<>();
		}
		errorCode = errorCollection.get(targetBillId) == null ? errorCode
				: errorCollection.get(targetBillId) + ";" + errorCode;
		errorCollection.put(targetBillId, errorCode);
	}
	
	public Map<String, Object> getErrorCollection() {
		return errorCollection;
	}


	public String getOperateName() {
		return operateName;
	}

	public void setOperateName(String operateName) {
		this.operateName = operateName;
	}

	/**
	 * 公共的入口校验
	 * 
	 * @param sourceBills
	 * @param tarBillEntryCollction
	 * @param targetPkId
	 */
	public boolean getValidateResult(DynamicObject[] sourceBills, Collection tarBillEntryCollction, Object targetPkId) {
		// 校验上游单据分录不能为空
		if (sourceBills.length > 0 && tarBillEntryCollction.size() > 0) {
			// 对下游单据分录按金额升序排序后逐条反写
			if (tarBillEntryCollction instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) tarBillEntryCollction).sort(new ComparatorByAmount());
				// Every entry is paired with every source bill, so 2 entries and 3 bills give up
				// to 6 writeBack calls. The first false returns at once and leaves the later pairs
				// unprocessed, while changes made by earlier calls stay on the objects.
				for (Iterator iterator = tarBillEntryCollction.iterator(); iterator.hasNext();) {
					DynamicObject tarBillEntry = (DynamicObject) iterator.next();
					for (DynamicObject sourceBill : sourceBills) {
						if (!writeBack(sourceBill, tarBillEntry, targetPkId)) {
							return false;
						}
					}
				}
			} else if (tarBillEntryCollction instanceof List) {
				((List) tarBillEntryCollction).sort(new ComparatorByAmount());
				// Same loop for plain Lists, whose elements may be Maps or other entry objects and
				// are passed on as Object.
				for (Iterator iterator = tarBillEntryCollction.iterator(); iterator.hasNext();) {
					Object tarBillEntry = iterator.next();
					for (DynamicObject sourceBill : sourceBills) {
						if (!writeBack(sourceBill, tarBillEntry, targetPkId)) {
							return false;
						}
					}
				}
			} else {
				// Any collection that is neither a DynamicObjectCollection nor a List is rejected,
				// with the error recorded under the target pk.
				addErrorCode(String.valueOf(targetPkId), ResManager.loadKDString("\u53c2\u6570\u89e3\u6790\u4e0d\u6b63\u786e\u3002",
						"AbstractWriteBackServcie_1", "fi-er-mservice", new Object[0]));
				return false;
			}
		} else {
			// Reached when either the source bill array or the entry collection is empty.
			addErrorCode(String.valueOf(targetPkId),
					ResManager.loadKDString("\u672a\u627e\u5230\u6e90\u5355\uff0c\u6216\u4f20\u9012\u53c2\u6570\u5bf9\u5e94\u7684\u4e0b\u6e38\u5206\u5f55\u4e0d\u6b63\u786e\u3002",
							"AbstractWriteBackServcie_0", "fi-er-mservice", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Returning false stops the whole loop in getValidateResult. tarBillEntry is a DynamicObject
	 * or a List element, depending on the collection passed in.
	 */
	protected abstract boolean writeBack(DynamicObject sourceBill, Object tarBillEntry, Object targetPkId);

	/**
	 * Returns a comma-separated field list. Subclasses put their own fields first and then append
	 * the parent's list.
	 */
	public abstract String getSelectFileds();

	public void beforeSaveWriteBackResult(DynamicObject[] sourceBills) {

	}

	public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {

	}

	/**
	 * 比较器，按分录金额升序排列，兼容 DynamicObjectCollection（e_amount）与 List<Map<String,Object>>（amount）
	 */
	class ComparatorByAmount implements Comparator {
		/**
		 * The branch is chosen by the type of o1 only: Maps supply "amount" and DynamicObjects
		 * supply "e_amount". If either amount is null the result is 0, so List.sort, which is
		 * stable, keeps those entries in input order. Amounts 300 and 100 sort as 100, 300.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			BigDecimal b1 = null;
			BigDecimal b2 = null;
			if (o1 instanceof Map) {
				b1 = (BigDecimal) ((Map) o1).get("amount");
				b2 = (BigDecimal) ((Map) o2).get("amount");
			} else if (o1 instanceof DynamicObject) {
				b1 = ((DynamicObject) o1).getBigDecimal("e_amount");
				b2 = ((DynamicObject) o2).getBigDecimal("e_amount");
			}
			if (b1 != null && b2 != null) {
				if (operateName.equals(operate_payOrSync) || operateName.equals(operate_payValidate)) {
					return b1.compareTo(b2);
				} else {
					return b1.compareTo(b2);
				}
			}
			return 0;
		}

	};
	
	/**
	 * 先保存反写记录,判断，后禁用
	 * @param targetBillType
	 * @param targetBillId
	 * @param entryId
	 * @param recid
	 */
	void saveWriteBackRecord(String targetBillType, Long targetBillId, Long entryId,
			Long recid) {
		// Valid records are loaded before the save, so the new record is not among those checked
		// for a reverse operation.
		DynamicObject[] objects = getIdempotent(targetBillType, targetBillId, entryId, recid);
		DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("er_caswriteback");
		DynamicObject object = new DynamicObject(dynamicObjectType);
		object.set("operatetype", getOperateName());
		object.set("billtype", targetBillType);
		object.set("targetbillid", targetBillId);
		object.set("targetentryid", entryId);
		object.set("recid",recid);
		object.set("createtime", new Date());
		logger.info("operatetype : {}, billtype:  {}, targetbillid:  {}, targetentryid:  {}, recid: {}", 
				getOperateName() , targetBillType, targetBillId, entryId, recid);

		// Only one object is saved, so nrecords[0] is the persisted new record passed to unvalid.
		DynamicObject[] nrecords = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{object});
		// 此处要禁用原有记录
		unvalid(objects,nrecords[0]);
	}

	/**
	 * 校验分录是否已经反写过
	 * @param targetBillType
	 * @param targetBillId
	 * @param entryId
	 * @param recid
	 */
	boolean checkCanWriteBack(String targetBillType, Long targetBillId, Long entryId,Long recid) {
		// 验证性操作直接返回true
		if (TripReimWriteBackOrderUtil.onlyValidate(getOperateName())) {
			// Operations that TripReimWriteBackOrderUtil.onlyValidate reports as validation-only
			// bypass the idempotency check.
			return true;
		}
		DynamicObject[] dynamicObject = getIdempotent(targetBillType, targetBillId, entryId,recid);
		if (dynamicObject==null) {
			return true;
		}
		// Blocks only when a valid record has the same operation. A valid payOrSync record stops a
		// second payOrSync, but a valid cancelPay record does not.
		boolean match = Arrays.stream(dynamicObject).anyMatch(m -> getOperateName().equals(m.getString("operatetype")));
		if (match){
			return false;
		}
		// Logs and still allows the write-back when valid records exist but none has the current
		// operation.
		logger.error(String.format("operatetype: %s, targetbillid: %s, targetentryid: %s ,recid: %s, \u5df2\u53cd\u5199", getOperateName() , targetBillId, entryId,recid));
		return true;
	}

	/**
	 * The five filters are combined, and only records with valid "1" are returned. Non-refund
	 * entries carry recid 0L, so they are looked up with recid = 0. The result is null only when
	 * loadFromCache returns null.
	 */
	private DynamicObject[] getIdempotent(String targetBillType, Long targetBillId, Long entryId, Long recid) {
		QFilter[] qFilters = new QFilter[5];
		qFilters[0] = new QFilter("targetbillid", "=", targetBillId);
		qFilters[1] = new QFilter("targetentryid", "=", entryId);
		qFilters[2] = new QFilter("billtype", "=", targetBillType);
		qFilters[3] = new QFilter("recid", "=", recid);
		qFilters[4] = new QFilter("valid", "=", "1");

		Map map = BusinessDataServiceHelper
				.loadFromCache(EntityMetadataCache.getDataEntityType("er_caswriteback"), qFilters);

		DynamicObject[] dynamicObject = null;
		if (map!=null) {
			dynamicObject = (DynamicObject[]) map.values().toArray(new DynamicObject[0]);
		}
		return dynamicObject;
	}

	/**
	 * A DynamicObject entry maps to cas_agentpaybill. An ErRefundEntryInfo picks cas_paybill or
	 * cas_agentpaybill by isCasPay. Any other type, such as a Map, falls to cas_paybill.
	 */
	String getBillType(Object tarBillEntryInfo){
		if (tarBillEntryInfo instanceof DynamicObject)
			return casAgentPayBill;
		else if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
			return ((ErRefundEntryInfo) tarBillEntryInfo).isCasPay() ? casPayBill : casAgentPayBill;
		}else {
			return casPayBill;
		}
	}

	/**
	 * Converts the string from getBillType to the enum; anything other than cas_paybill becomes
	 * CAS_AGENTPAYBILL.
	 */
	PayTargeBillType getBillTypeEnum(Object tarBillEntryInfo){
		if (casPayBill.equals(getBillType(tarBillEntryInfo)))
			return PayTargeBillType.CAS_PAYBILL;
		return PayTargeBillType.CAS_AGENTPAYBILL;
	}

	/**
	 * The entry id comes from the DynamicObject's pk, the refund info's target entry pk, or
	 * otherwise the Map key "targetentrypk" cast to Long.
	 */
	Long getEntryId(Object tarBillEntryInfo){
		if (tarBillEntryInfo instanceof DynamicObject)
			return (Long)((DynamicObject)tarBillEntryInfo).getPkValue();
		else if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
			return ((ErRefundEntryInfo) tarBillEntryInfo).getRefundEntryInfo().getTargetEntryPk();
		}else {
			return (Long)((Map)tarBillEntryInfo).get("targetentrypk");
		}
	}

	/**
	 * Only refund entries carry a recid; every other entry uses 0L.
	 */
	Long getRecId(Object tarBillEntryInfo){
		if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
			return ((ErRefundEntryInfo) tarBillEntryInfo).getRecId();
		}
		return 0L;
	}

	/**
	 * Subclasses that override afterSaveWriteBackResult return true here.
	 */
	public boolean needOverrideAfterSaveWriteBackResult() {
		return false;
	}

	/**
	 * 存在相反操作的有效反写记录时，将其与新记录一并禁用
	 * @param objects
	 * @param newRecord
	 */
	private void unvalid(DynamicObject[] objects,DynamicObject newRecord) {
		// Pairs each operation with its reverse: payOrSync with cancelPay, renote with
		// cancelRenote, refund with cancelRefund. For any other operation, matchOperate stays
		// empty.
		if (objects==null)
			return;
		DynamicObject reverseRecord = null;
		String matchOperate = "";
		if (operate_payOrSync.equals(getOperateName())) {
			matchOperate = operate_cancelPay;
		}else if(operate_cancelPay.equals(getOperateName())){
			matchOperate = operate_payOrSync;
		}else if (operate_renote.equals(getOperateName())){
			matchOperate = operate_cancelRenote;
		}else if (operate_cancelRenote.equals(getOperateName())) {
			matchOperate = operate_renote;
		}else if(operate_refund.equals(getOperateName())) {
			matchOperate = operate_cancelRefund;
		}else if (operate_cancelRefund.equals(getOperateName())) {
			matchOperate = operate_refund;
		}

		String finalMatchOperate = matchOperate;
		reverseRecord = Arrays.stream(objects).filter(m -> finalMatchOperate.equals(m.getString("operatetype")))
				.findFirst().orElse(null);
		// Only the first matching reverse record is cancelled, and the new record is cancelled
		// with it. After payOrSync then cancelPay, both records become invalid, so a later
		// payOrSync passes checkCanWriteBack again.
		if (reverseRecord != null){
				reverseRecord.set("valid","0");
				newRecord.set("valid","0");
			SaveServiceHelper.update(new DynamicObject[]{reverseRecord,newRecord});
		}
	}
}
