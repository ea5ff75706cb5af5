/*
 * Writes cash payment results from a cas_paybill back onto an upstream payment request bill, with
 * the branch chosen by the operation name. Pay/sync sums the paybill entries that point at the
 * source bill into payamount and marks the bill G. Cancel-pay zeroes payamount and marks it F.
 * Refund or renote sets payamount to the amount actually paid minus the amount refunded. Only
 * pay/sync and cancel-pay then confirm the link, save the bill once per write-back record and push
 * a paid flag to each checking bill type in the source's entries.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

import org.apache.commons.lang3.StringUtils;

public class ErCheckingpaybillWriteBackService extends AbstractWriteBackServcie {

	private static Log logger = LogFactory.getLog(ErCheckingpaybillWriteBackService.class);

	@SuppressWarnings("unchecked")
	@Override
	protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
		Object operate = this.getOperateName();
		// Pay/sync is matched as a literal, while the other branches use enum values. An operation
		// that matches no branch changes nothing and returns true.
		if ("payOrSync".equals(operate)) {
			// 付款
			String select = "id, actpayamt, billstatus,entry.e_actamt,entry.e_sourcebillid";
			// This is a cached read of the paybill header and entry amounts; the later link check
			// reloads the paybill without the cache.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(targetPkId, "cas_paybill",
					select);
			DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
			// A source bill without a pk yields 0, which matches no map key, so the paid amount
			// falls back to zero below.
			Long billid = Long
					.parseLong(null == sourceBill.getPkValue() ? "0" : sourceBill.getPkValue().toString());
			if (entry != null && entry.size() > 0) {
				Map<Long, BigDecimal> sourAmoutMap = new HashMap<>(8);
				for (int i = 0; i < entry.size(); i++) {// 按源单汇总付款分录的实付金额
					DynamicObject en = entry.get(i);
					Object e_sourcebillid = en.get("e_sourcebillid");
					if (e_sourcebillid != null) {
						logger.info("entry sourceBillId:{}", e_sourcebillid);
						Long sourceBillId = Long.valueOf(e_sourcebillid.toString());
						logger.info("Line 43 origin sourceBillId:{}", sourceBill.getPkValue());
						// Long.equals matches only when the pk itself is a Long with the same
						// value, so entries of other bills are skipped.
						if (sourceBillId.equals(sourceBill.getPkValue())) {
							logger.info("Line 45 origin sourceBillId:{}", sourceBill.getPkValue());
							String e_actamt = null == en.get("e_actamt") ? "0" : en.get("e_actamt").toString();
							if (sourAmoutMap.containsKey(sourceBillId)) {
								sourAmoutMap.put(sourceBillId,
										sourAmoutMap.get(sourceBillId).add(new BigDecimal(e_actamt)));
							} else {
								sourAmoutMap.put(sourceBillId, new BigDecimal(e_actamt));
							}
						}
					}
				}
				// 检查付款申请单已付金额是否大于应付金额
				BigDecimal amount = null == sourAmoutMap.get(billid) ? BigDecimal.ZERO : sourAmoutMap.get(billid);
				// Example: matching entries with e_actamt 30 and 20 give 50. With totalamount_head
				// 100 the write-back goes on; with 40 it fails before any field or status is set.
				if (sourceBill.getBigDecimal("totalamount_head").compareTo(amount) < 0) {
					logger.info("付款处理已付金额：{}，应付金额：{}", sourceBill.getBigDecimal("totalamount_head"), amount);
					addErrorCode(String.valueOf(targetPkId),
							ResManager.loadKDString("该笔付款关联的付款申请单已付金额大于应付金额。", "ErCheckingpaybillWriteBackService_01",
									"fi-er-mservice"));
					return false;
				} else {
					sourceBill.set("payamount", sourAmoutMap.get(billid));
				}
			}
			// G is set even when the paybill has no entries, and payamount is left untouched in
			// that case.
			sourceBill.set("billstatus", "G");
		} else if (CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
			// 取消付款
			sourceBill.set("payamount", BigDecimal.ZERO);
			sourceBill.set("billstatus", "F");
		} else if (CasWriteBackOperateEnum.REFUND.getValue().equals(operate)
				|| CasWriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
			// 按付款单实付金额减退款金额反写
			DynamicObject cas_paybill = BusinessDataServiceHelper.loadSingle("cas_paybill",
					"actpayamt,entry,entry.e_refundamt",
					new QFilter[] { new QFilter("id", "=", targetPkId) });
			// Refunds are summed over all paybill entries, not only those linked to this source;
			// with no entries the total is zero.
			BigDecimal refundingAmount = cas_paybill.getDynamicObjectCollection("entry").stream()
					.map(r -> r.getBigDecimal("e_refundamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal actpayAmount = cas_paybill.getBigDecimal("actpayamt");
			BigDecimal paybillWriteBackAmount = actpayAmount.subtract(refundingAmount);
			sourceBill.set("payamount", paybillWriteBackAmount);
			sourceBill.set("paybillwriteback", paybillWriteBackAmount);
			// Example: actpayamt 100 with refunds of 30 gives 70 and status F, while refunds of
			// 100 give 0 and status E. This branch then returns true without reaching the save
			// below.
			if (paybillWriteBackAmount.compareTo(BigDecimal.ZERO) > 0) {
				sourceBill.set("billstatus", "F");
			} else {
				sourceBill.set("billstatus", "E");
			}
		}

		// 反写付款处理集成上游的付款申请单
		if ("payOrSync".equals(operate) || CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
			// The caller's source pk comes from sourceentryid on an entity or sourceentrypk on a
			// map. For a refund entry it stays null and then fails the pk comparison below.
			Object srcEntryMapPkId = null;
			if (tarBillEntryInfo instanceof DynamicObject) {
				DynamicObject tarBillEntry = (DynamicObject) tarBillEntryInfo;
				srcEntryMapPkId = tarBillEntry.get("sourceentryid");
			} else if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
			} else {
				Map<String, Object> tarBillEntry = (Map<String, Object>) tarBillEntryInfo;
				srcEntryMapPkId = tarBillEntry.get("sourceentrypk");
			}
			// 非最小单元校验源分录数据准确性
			// 付款处理查询
			String select = "id,entry.e_sourcebillid";
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(targetPkId, "cas_paybill", select);
			DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
			boolean match = false;
			if (entrys != null && entrys.size() > 0) {
				// 搜索关联
				match = entrys.stream().anyMatch(m -> Objects.equals(m.get("e_sourcebillid"), sourceBill.getPkValue()));
			}
			// No paybill entry references this source bill, so nothing is saved.
			if (!match) {
				this.addErrorCode(String.valueOf(targetPkId),
						ResManager.loadKDString("未找到源单，或传递参数对应的下游分录不正确。", "AbstractWriteBackServcie_0",
								"fi-er-mservice"));
				return false;
			}
			// A caller-side source id that does not match skips the save but still reports
			// success.
			if (!Objects.equals(sourceBill.getPkValue(), srcEntryMapPkId)) {
				logger.info("出纳集成,商旅付款申请单，源单id和传入的参数源单id不匹配");
				return true;
			}
			// checkCanWriteBack and saveWriteBackRecord take the same key. Once a record is saved,
			// a repeat call for the same bill, entry and record returns here without saving again.
			boolean check = checkCanWriteBack(getBillType(tarBillEntryInfo), (Long) targetPkId,
					getEntryId(tarBillEntryInfo), getRecId(tarBillEntryInfo));
			if (!check) {
				logger.info("出纳集成,已经反写过，不再反写，目标单：{}， 分录：{} ", targetPkId,
						SerializationUtils.toJsonString(tarBillEntryInfo));
				return true;
			}
			// If the save throws, no write-back record is written, so a retry is not blocked by
			// the check above.
			SaveServiceHelper.save(new DynamicObject[] { sourceBill });
			saveWriteBackRecord(getBillType(tarBillEntryInfo), (Long) targetPkId, getEntryId(tarBillEntryInfo),
					getRecId(tarBillEntryInfo));
			String orderformid = "";
			DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("entryentity");
			if (null != entryentity && !entryentity.isEmpty()) {
				// Entries are grouped by operation type so that each checking bill form is updated
				// once.
				Map<String, List<DynamicObject>> foperationtypeMap = entryentity.parallelStream()
						.collect(Collectors.groupingBy(entry -> entry.getString("entry_operationtype"), Collectors.toList()));
				Iterator<Map.Entry<String, List<DynamicObject>>> iterator = foperationtypeMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, List<DynamicObject>> next = iterator.next();
					String foperationtype = next.getKey();
					// Type codes 1 to 5 pick the hotel, plane, vehicle, train and meal checking
					// bill forms.
					switch (foperationtype) {
					case "1":
						orderformid = "er_hotelcheckingbill";
						break;
					case "2":
						orderformid = "er_planecheckingbill";
						break;
					case "3":
						orderformid = "er_vehiclecheckingbill";
						break;
					case "4":
						orderformid = "er_traincheckingbill";
						break;
					case "5":
						orderformid = "er_mealcheckingbill";
						break;
					}
					// The group is skipped while no form id has been chosen yet.
					if(!StringUtils.isNotEmpty(orderformid)) {
				    	continue;
				    }
					IErDao CheckingBillDao = ErDaoFactory.getInstance(orderformid);
					QFilter filter = new QFilter("paybillid", "=", sourceBill.getPkValue());
					// Every checking bill whose paybillid is this source gets paybillstatus 1 when
					// the source is now G, otherwise 0, so cancel-pay resets them.
					CheckingBillDao.update("paybillstatus", "G".equals(sourceBill.getString("billstatus")) ? "1" : "0",
							filter);
				}
				return true;
			}
			return true;
		} else {
			return true;
		}
	}

	@Override
	public String getSelectFileds() {
		// These are the source bill fields loaded for writeBack; payamount, paybillwriteback and
		// billstatus are the ones it sets.
		return "id, billstatus, totalamount_head, payamount, modifytime,paybillwriteback, orderformid";
	}

}
