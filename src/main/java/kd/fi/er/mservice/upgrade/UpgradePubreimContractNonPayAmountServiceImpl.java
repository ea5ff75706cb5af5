/*
 * Recomputes the unpaid contract amounts on contract entries of non-framework public reimbursement
 * bills in statuses B, C, E or F, in local currency (fcontractnonpayamount) and original currency
 * (foricontractnonpayamount). Entries are grouped by bill, contract source id and contract code,
 * with both amounts summed. Write-off rows against prepayment bills of the same bills are then
 * subtracted from the matching groups. A write-off row with a contract number matches by that
 * number; one without matches through the isExistBill lookup. Two batched updates follow: the
 * first zeroes both columns for each bill and contract source pair, and the second writes each
 * group's totals to its stored entry.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang.StringUtils;

public class UpgradePubreimContractNonPayAmountServiceImpl implements IUpgradeService{

	/**
	 * Batch size: parameter rows are flushed every 5000 and once more for the remainder.
	 */
	private static final int MAX_SIZE = 5000;

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		result.setLog("UpgradePubreimContractNonPayAmountServiceImpl begin");

		Long start = System.currentTimeMillis();

		Set<Long> fidSet = new HashSet<>();

		//更新对象		
		Map<String, List<Object[]>> updateExpenseMap = new HashMap<>();
		List<Object[]> updateList = new LinkedList<>();

		// Ordered by fentryid, so each group keeps the lowest entry id seen, and the totals are
		// later written to that entry alone.
		DB.query(
				DBRoute.of("er"),
				"select t.fid,t.fcontractsid,t.fcontractcurrwriteoff,t.fcontractwriteoff,t.fentryid,t.fcontractcode from t_er_pubreimcontract t where t.fid in (select fid from t_er_pubreimbill where fbillstatus in ('B','C','E','F') and frameworkcontract = '0') order by t.fentryid",
				new ResultSetHandler() {

					@Override
					public Object handle(ResultSet resultSet) throws Exception {
						while (resultSet.next()) {
							//单据id
							Long billid = resultSet.getLong("fid");

							//需要更新的报销明细对象
							Long fcontractsid = resultSet.getLong("fcontractsid");

							//分录id
							Long fentryid = resultSet.getLong("fentryid");

							//本币现报金额
							BigDecimal fcontractcurrwriteoff = resultSet.getBigDecimal("fcontractcurrwriteoff");

							//原币现报金额
							BigDecimal fcontractwriteoff = resultSet.getBigDecimal("fcontractwriteoff");

							//财务合同
							String fcontractcode = resultSet.getString("fcontractcode");
							
							// A null contract code becomes the text null, so uncoded entries of
							// one bill and contract source id merge into one group.
							String key = billid+"&"+fcontractsid+"&"+fcontractcode;
							

							fidSet.add(billid);

							// Example: two entries under 100&9&C1 with local amounts 40 and 60 and
							// original amounts 38 and 57 leave 100 in slot 0 and 95 in slot 1.
							if(updateExpenseMap.containsKey(key)){
								List<Object[]> updateExpAmountList = updateExpenseMap.get(key);
								if (updateExpAmountList != null && updateExpAmountList.size() > 0){
									Object[] updateObject = updateExpAmountList.get(0);
									//合并相同核销源数据和本次核销金额
									//本币金额
									updateObject[0] = ((BigDecimal)updateObject[0]).add(fcontractcurrwriteoff);
									//原币金额
									updateObject[1] = ((BigDecimal)updateObject[1]).add(fcontractwriteoff);
								}
							}else{
								List<Object[]> updateExpAmountList = new LinkedList<>();
								// Slot order {local amount, original amount, bill id, contract
								// source id, entry id} matches the placeholders of the second
								// update.
								updateExpAmountList.add(new Object[] {fcontractcurrwriteoff, fcontractwriteoff, billid, fcontractsid, fentryid});
								updateExpenseMap.put(key, updateExpAmountList);
							}
						}
						return null;
					}
				});

		Map<String, List<Object[]>> updateWriteOffMap = new HashMap<>();

		//非框架，查询关联借款
		if(!fidSet.isEmpty()) {
			// The bills collected above as a subquery, so no parameter is bound per bill.
			String billIdSubquery = "select t.fid from t_er_pubreimcontract t where t.fid in (select fid from t_er_pubreimbill where fbillstatus in ('B','C','E','F') and frameworkcontract = '0')";
			// Only write-off rows whose source bill type is er_prepaybill are read, so no other
			// loan type reduces contract amounts here.
			String sql = String.format(
					"select t.fid,t.fsourcebillid,t.floanbillnov1,t.fcurraccloanamount,t.faccloanamount,t.fentryid,t.floancontractno from t_er_pubreimwrioffdet t where t.fid in (%s) and fsrcbilltype = 'er_prepaybill';", billIdSubquery);
			DB.query(DBRoute.of("er"),sql,
					new ResultSetHandler() {
						@Override
						public Object handle(ResultSet resultSet) throws Exception {
							while (resultSet.next()) {
								List<Object[]> updateWriOffList = new LinkedList<>();
								Long billid = resultSet.getLong("fid");

								//分录id
								Long fentryid = resultSet.getLong("fentryid");

								//源单id
								String sourcebillid = resultSet.getString("fsourcebillid");

								//本期核销总额
								BigDecimal fcurraccloanamount = resultSet.getBigDecimal("fcurraccloanamount");

								//核销总额
								BigDecimal faccloanamount = resultSet.getBigDecimal("faccloanamount");

								//单据编码
								String billNo = resultSet.getString("floanbillnov1");
								
								//取关联合同必录字段
								String floancontractno = resultSet.getString("floancontractno");
								
								updateWriOffList.add(new Object[] {billid, sourcebillid, fcurraccloanamount, faccloanamount, billNo, floancontractno});

								// Keyed by bill, write-off entry and source bill id; the one-array
								// list holds {bill id, source bill id, fcurraccloanamount,
								// faccloanamount, loan bill number, contract number}, and a
								// repeated key replaces the earlier row.
								updateWriteOffMap.put(billid+"&"+fentryid+"&"+sourcebillid, updateWriOffList);
							}
							return null;
						}
					});
		}

		// Each group's array is changed in place for every matching write-off row of the same
		// bill, so the subtractions accumulate before the array is queued.
		if(updateExpenseMap != null && updateExpenseMap.size() > 0) {
			Iterator<Map.Entry<String,List<Object[]>>> iterator = updateExpenseMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String,List<Object[]>> entry = iterator.next();
				List<Object[]> objectList = entry.getValue();

				//获取源数据单据id
				String key = getFid(entry.getKey());

				if(updateWriteOffMap != null && updateWriteOffMap.size() > 0) {
					Iterator<Map.Entry<String,List<Object[]>>> writeOffIterator = updateWriteOffMap.entrySet().iterator();
					while(writeOffIterator.hasNext()) {
						Map.Entry<String,List<Object[]>> writeOffEntry = writeOffIterator.next();
						List<Object[]> writeOffObjectList = writeOffEntry.getValue();

						//获取关联借款源数据单据id
						String writeOffKey = getFid(writeOffEntry.getKey());

						if(StringUtils.isEmpty(key) || StringUtils.isEmpty(writeOffKey) || !writeOffKey.equals(key) || 
								writeOffObjectList == null || writeOffObjectList.size() == 0 || objectList == null || objectList.size() == 0) {
							continue;

						}
						Object[] writeOffObject = writeOffObjectList.get(0);
						Object[] object = objectList.get(0);

						//本次核销关联合同
						String loancontractno = (String) writeOffObject[5];

						// A contract number on the write-off row decides alone. The amounts are
						// subtracted only if it equals the group's contract code, the third key
						// segment, and the lookup is skipped.
						if(!StringUtils.isEmpty(loancontractno)) {
							//费用分录关联的财务合同
							String[] strArr = entry.getKey().split("&");
							if(strArr != null && strArr.length > 2 && loancontractno.equals(strArr[2])) {
								//expemap费用分录数据，writeOffMap核销关联借款数据
								//原金额
								BigDecimal fcontractcurrwriteoff = (BigDecimal) object[0];
								BigDecimal fcontractwriteoff = (BigDecimal) object[1];
								//本次核销金额
								BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
								BigDecimal accloanamount = (BigDecimal) writeOffObject[3];
								// fcurraccloanamount reduces the local amount and faccloanamount
								// the original amount; continuing the example, a matching row of
								// 25 and 24 leaves 75 and 71.
								object[0] = fcontractcurrwriteoff.subtract(curraccloanamount);
								object[1] = fcontractwriteoff.subtract(accloanamount);
							}
							continue;
						}
						
						//合同：校验费用分录的合同和核销分录的借款单的合同是否一致
						// object[3] is fcontractsid, compared against the prepayment entries'
						// source id and the contract entries' contract id.
						boolean isContractBill = isExistBill((String)writeOffObject[4],(Long)object[3]);

						// The same subtraction applies when either prepayment table links the loan
						// bill to the group's contract source id.
						if(isContractBill) {
							//expemap费用分录数据，writeOffMap核销关联借款数据
							//原金额
							BigDecimal fcontractcurrwriteoff = (BigDecimal) object[0];
							BigDecimal fcontractwriteoff = (BigDecimal) object[1];
							//本次核销金额
							BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
							BigDecimal accloanamount = (BigDecimal) writeOffObject[3];
							object[0] = fcontractcurrwriteoff.subtract(curraccloanamount);
							object[1] = fcontractwriteoff.subtract(accloanamount);
						}

					}
				}

				//排除异常数据
				if(objectList == null || objectList.size() == 0) {
					continue;
				}
				// The group's own array is queued, so its adjusted totals and ids become the
				// update parameters.
				updateList.add(objectList.get(0));
			}
		}

		//批量处理更新对象
		if (updateList.isEmpty()) {
			result.setLog("don't have updata bills");
			return result;
		}

		//先更新为0
		List<Object[]> updateObjs = new ArrayList<Object[]>(1);
		// Zeroing uses only bill id and contract source id, so it clears both columns on every
		// entry of the pair. This includes entries merged into a group whose totals go to a
		// different entry.
		for (Object[] objects : updateList) {
			updateObjs.add(new Object[] { objects[2], objects[3]});
			if (updateObjs.size() >= MAX_SIZE) {
				DB.executeBatch(
						DBRoute.of("er"),
						"update t_er_pubreimcontract set fcontractnonpayamount = 0 ,foricontractnonpayamount = 0 where fid = ? and fcontractsid = ?",
						updateObjs);
				updateObjs.clear();
			}
		}

		// Flushes the final partial batch of fewer than 5000 rows.
		if (!updateObjs.isEmpty()) {
			DB.executeBatch(
					DBRoute.of("er"),
					"update t_er_pubreimcontract set fcontractnonpayamount = 0 ,foricontractnonpayamount = 0 where fid = ? and fcontractsid = ?",
					updateObjs);
		}

		//再更新具体核减后的未付挂账金额
		updateObjs.clear();
		// Must run after the zeroing; each array supplies both totals, then the three ids that
		// pick exactly one entry row.
		for (Object[] objects : updateList) {
			updateObjs.add(objects);
			if (updateObjs.size() >= MAX_SIZE) {
				DB.executeBatch(
						DBRoute.of("er"),
						"update t_er_pubreimcontract set fcontractnonpayamount = ? ,foricontractnonpayamount = ? where fid = ? and fcontractsid = ? and "
						+ "fentryid = ?",
						updateObjs);
				updateObjs.clear();
			}
		}

		if (!updateObjs.isEmpty()) {
			DB.executeBatch(
					DBRoute.of("er"),
					"update t_er_pubreimcontract set fcontractnonpayamount = ? ,foricontractnonpayamount = ? where fid = ? and fcontractsid = ? and "
					+ "fentryid = ?",
					updateObjs);
		}

		// The count is the number of groups, not the number of rows the zeroing touched.
		result.setLog("update t_er_pubreimcontract " + updateList.size() + " record...");
		Long publicReimEnd = System.currentTimeMillis();
		// The end follows the record count in the log.
		result.setLog(result.getLog() + " UpgradePubreimContractNonPayAmountServiceImpl end,cost time:" + (publicReimEnd - start));
		return result;
	}

	/**
	 * 校验费用分录的合同和核销分录的借款单的合同是否一致
	 * @param billNo
	 * @param billId
	 * @return boolean
	 */
	private boolean isExistBill(String billNo, Long billId) {

		// A one-element array lets the anonymous handlers set the result, as captured locals must
		// be effectively final.
		final boolean[] isExist = {false};

		//先查询借款单分录
		DB.query(
				DBRoute.of("er"),
				"select t.fid from t_er_prepaybillentry t where t.fid in (select fid from t_er_prepaybill where fbillno = ?) and fsourcebillid = ?",
				new Object[] {billNo, billId},
				new ResultSetHandler() {

					@Override
					public Object handle(ResultSet resultSet) throws Exception {
						while (resultSet.next()) {
							isExist[0] = true;
							if(isExist[0]) {
								break;
							}
						}

						return null;
					}
				});

		// The contract table is queried only when no prepayment entry has this source id; a hit in
		// either query returns true, and the first row found stops each read.
		if(!isExist[0]) {
			//再查询借款单合同分录
			DB.query(
					DBRoute.of("er"),
					"select t.fid from t_er_prepaycontract t where t.fid in (select fid from t_er_prepaybill where fbillno = ?) and fcontractsid = ?",
					new Object[] {billNo, billId},
					new ResultSetHandler() {

						@Override
						public Object handle(ResultSet resultSet) throws Exception {
							while (resultSet.next()) {
								isExist[0] = true;
								if(isExist[0]) {
									break;
								}
							}

							return null;
						}
					});

		}
		return isExist[0];
	}

	/**
	 * 获取组合键中的单据id
	 * @param key
	 * @return fid
	 */
	private String getFid(String key) {
		String fid = "";
		// Returns the text before the first ampersand, or an empty string for a null or empty key,
		// which callers treat as no match.
		if(!StringUtils.isEmpty(key)) {
			String[] strArr = key.split("&");
			if(strArr != null && strArr.length > 0) {
				fid = strArr[0];
			}
		}
		return fid;
	}

}
