/*
 * Recomputes the unpaid pending amount, fexpnonpayamount, on expense details of project-type
 * public reimbursement bills during an upgrade. Detail rows are grouped by bill, source bill and
 * project, and their current reimbursement amounts are summed per group. Write-off rows of the
 * same bills are then read, and each matching write-off amount is subtracted from the group total.
 * A write-off row that carries a project matches by project; one without a project matches through
 * an isExistBill lookup. Two batched updates follow: the first zeroes each bill and source pair,
 * and the second writes each group's total to its stored detail row.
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

public class UpgradePublicreimNonPayAmountServiceImpl implements IUpgradeService{

	/**
	 * Batch size: the pending parameter rows go to DB.executeBatch each time the list reaches
	 * 5000, and the remainder is flushed after the loop.
	 */
	private static final int MAX_SIZE = 5000;

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		result.setLog("UpgradePublicreimNonPayAmountServiceImpl begin");

		Long start = System.currentTimeMillis();

		Set<Long> fidSet = new HashSet<>();

		//更新对象		
		Map<String, List<Object[]>> updateExpenseMap = new HashMap<>();
		List<Object[]> updateList = new LinkedList<>();

		// Rows arrive in ascending fdetailid, so the first row of a group fixes the detail id kept
		// in its array, and that lowest detail row later receives the group's total.
		DB.query(
				DBRoute.of("er"),
				"select t.fid,t.fwbsrcbillid,t.fexpeapprovecurramount,t.fwbcuramount,t.fdetailid,t.fentryprojectno from t_er_pubreimexpdet t where t.fid in (select fid from t_er_pubreimbill where fbillstatus in ('B','C','E','F','G','I') and fstdreimbursetype = 'biztype_project') order by t.fdetailid",
				new ResultSetHandler() {

					@Override
					public Object handle(ResultSet resultSet) throws Exception {
						while (resultSet.next()) {
							//单据id
							Long billid = resultSet.getLong("fid");

							//需要更新的报销明细对象
							Long wbsrcbillid = resultSet.getLong("fwbsrcbillid");

							//现报金额
							BigDecimal fwbcuramount = resultSet.getBigDecimal("fwbcuramount");

							//明细分录ID
							Long fdetailid = resultSet.getLong("fdetailid");
							
							//项目
							String fentryprojectno = resultSet.getString("fentryprojectno");

							// A null project becomes the text null in this key, so all
							// project-less rows of one bill and source bill share a group; getLong
							// gives 0 for SQL NULL ids.
							String key = billid+"&"+wbsrcbillid+"&"+fentryprojectno;
							
							fidSet.add(billid);

							// Example: rows of 30 and 20 under key 100&7&P1 leave 50 in slot 0 of
							// the group's single array.
							if(updateExpenseMap.containsKey(key)){
								List<Object[]> updateExpAmountList = updateExpenseMap.get(key);
								if (updateExpAmountList != null && updateExpAmountList.size() > 0){
									Object[] updateObject = updateExpAmountList.get(0);
									//合并相同核销源数据和本次核销金额
									updateObject[0] = ((BigDecimal)updateObject[0]).add(fwbcuramount);
								}
							}else{
								List<Object[]> updateExpAmountList = new LinkedList<>();
								// Slot order {amount, bill id, source bill id, detail id} matches
								// the placeholders of the second update, so the array is passed to
								// it unchanged.
								updateExpAmountList.add(new Object[] {fwbcuramount, billid, wbsrcbillid, fdetailid});
								updateExpenseMap.put(key, updateExpAmountList);
							}
						}
						return null;
					}
				});

		// Keyed by bill id, write-off entry id and source bill id; each value is a one-array list
		// {bill id, source bill id, fcurraccloanamount, loan bill number, source bill type,
		// project}, and a repeated key replaces the earlier row.
		Map<String, List<Object[]>> updateWriteOffMap = new HashMap<>();

		//报销类型为项目时，查询关联借款
		if(!fidSet.isEmpty()) {
			// The bills collected above as a subquery, so no parameter is bound per bill.
			String billIdSubquery = "select t.fid from t_er_pubreimexpdet t where t.fid in (select fid from t_er_pubreimbill where fbillstatus in ('B','C','E','F','G','I') and fstdreimbursetype = 'biztype_project')";
			String sql = String.format(
					"select t.fid,t.fsourcebillid,t.floanbillnov1,t.fsrcbilltype,t.fcurraccloanamount,t.fentryid,t.floanprojectno from t_er_pubreimwrioffdet t where t.fid in (%s);", billIdSubquery);
			DB.query(DBRoute.of("er"),sql,
					new ResultSetHandler() {
						@Override
						public Object handle(ResultSet resultSet) throws Exception {
							while (resultSet.next()) {
								List<Object[]> updateWriOffList = new LinkedList<>();
								Long billid = resultSet.getLong("fid");
								
								Long fentryid = resultSet.getLong("fentryid");

								//源单id
								String sourcebillid = resultSet.getString("fsourcebillid");

								//本期核销总额
								BigDecimal fcurraccloanamount = resultSet.getBigDecimal("fcurraccloanamount");

								//单据编码
								String billNo = resultSet.getString("floanbillnov1");

								//类型
								String billType = resultSet.getString("fsrcbilltype");
								
								//项目
								String floanprojectno = resultSet.getString("floanprojectno");

								updateWriOffList.add(new Object[] {billid, sourcebillid, fcurraccloanamount, billNo, billType, floanprojectno});

								updateWriteOffMap.put(billid+"&"+fentryid+"&"+sourcebillid, updateWriOffList);
							}
							return null;
						}
					});
		}

		// Each expense group is checked against every write-off row, and slot 0 of its array is
		// changed in place, so several matching write-offs accumulate. The work grows with groups
		// times write-off rows.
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

						// Only write-off rows of the same bill id as the group are used; an empty
						// id or empty list skips the pair.
						if(StringUtils.isEmpty(key) || StringUtils.isEmpty(writeOffKey) || !writeOffKey.equals(key) || 
								writeOffObjectList == null || writeOffObjectList.size() == 0 || objectList == null || objectList.size() == 0) {
							continue;

						}
						Object[] writeOffObject = writeOffObjectList.get(0);
						Object[] object = objectList.get(0);

						//本次核销关联项目
						String loanprojectno = (String) writeOffObject[5];

						// When the write-off row has a project, that project alone decides: it
						// must equal the group's third key segment, otherwise the row is ignored,
						// and the lookup below is not reached.
						if(!StringUtils.isEmpty(loanprojectno)) {
							//费用分录关联的项目
							String[] strArr = entry.getKey().split("&");
							if(strArr != null && strArr.length > 2 && loanprojectno.equals(strArr[2])) {
								//expemap费用分录数据，writeOffMap核销关联借款数据
								//原金额
								BigDecimal expeapprovecurramount = (BigDecimal) object[0];
								//本次核销金额
								BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
								// Continuing the example, a write-off row of bill 100 with project
								// P1 and 15 turns 50 into 35.
								object[0] = expeapprovecurramount.subtract(curraccloanamount);

							}
							continue;
						}

						//未填项目：校验核销的借款单是否关联了该源单
						// Without a project, a database lookup decides whether the loan bill has
						// an entry whose source is this expense source bill.
						boolean isFormBill = isExistBill((String)writeOffObject[3],(Long)object[2],(String)writeOffObject[4]);

						// The lookup got the loan bill number, the group's source bill id and the
						// loan's source bill type; any type other than the two handled in
						// isExistBill yields false and no subtraction.
						if(isFormBill) {
							//expemap费用分录数据，writeOffMap核销关联借款数据
							//原金额
							BigDecimal expeapprovecurramount = (BigDecimal) object[0];
							//本次核销金额
							BigDecimal curraccloanamount = (BigDecimal) writeOffObject[2];
							object[0] = expeapprovecurramount.subtract(curraccloanamount);
						}

					}
				}

				//排除异常数据
				if(objectList == null || objectList.size() == 0) {
					continue;
				}
				// The group's own array is queued, so the values computed above become the update
				// parameters.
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
		// The first pass sets 0 on every detail row of each bill and source pair. This includes
		// rows folded into a group whose total goes to another detail row, and those rows stay at
		// 0.
		for (Object[] objects : updateList) {
			updateObjs.add(new Object[] { objects[1], objects[2] });
			if (updateObjs.size() >= MAX_SIZE) {
				DB.executeBatch(
						DBRoute.of("er"),
						"update t_er_pubreimexpdet set fexpnonpayamount = 0 where fid = ? and fwbsrcbillid = ?",
						updateObjs);
				result.setLog("update t_er_pubreimexpdet 5000 record...");
				updateObjs.clear();
			}
		}

		// Flushes the final partial batch of fewer than 5000 rows.
		if (!updateObjs.isEmpty()) {
			DB.executeBatch(
					DBRoute.of("er"),
					"update t_er_pubreimexpdet set fexpnonpayamount = 0 where fid = ? and fwbsrcbillid = ?",
					updateObjs);
			result.setLog("update t_er_pubreimexpdet " + updateObjs.size() + " record...");
		}

		//再更新具体核减后的未付挂账金额
		updateObjs.clear();
		// This pass must follow the zeroing, since it writes each total to the single row named by
		// fdetailid; in reverse order the zeroing would wipe these amounts.
		for (Object[] objects : updateList) {
			updateObjs.add(objects);
			if (updateObjs.size() >= MAX_SIZE) {
				DB.executeBatch(
						DBRoute.of("er"),
						"update t_er_pubreimexpdet set fexpnonpayamount = ? where fid = ? and fwbsrcbillid = ? and "
						+ "fdetailid = ?",
						updateObjs);
				result.setLog("update t_er_pubreimexpdet 5000 record...");
				updateObjs.clear();
			}
		}

		if (!updateObjs.isEmpty()) {
			DB.executeBatch(
					DBRoute.of("er"),
					"update t_er_pubreimexpdet set fexpnonpayamount = ? where fid = ? and fwbsrcbillid = ? and "
					+ "fdetailid = ?",
					updateObjs);
			result.setLog("update t_er_pubreimexpdet " + updateObjs.size() + " record...");
		}
		
		Long publicReimEnd = System.currentTimeMillis();
		result.setLog("UpgradePublicreimNonPayAmountServiceImpl,cost time:" + (publicReimEnd - start));
		
		return result;
	}

	/**
	 * 校验指定编号的借款单是否存在源单为billId的分录
	 * @param billNo
	 * @param billId
	 * @param billType
	 * @return boolean
	 */
	private boolean isExistBill(String billNo, Long billId, String billType) {

		// A one-element array lets the anonymous handlers set the result, as captured locals must
		// be effectively final.
		final boolean[] isExist = {false};

		// Prepayment bills are checked in their entry table and daily loan bills in their detail
		// table, each by bill number and source bill id; the first row found ends the read.
		if("er_prepaybill".equals(billType)) {
			//查询借款单是否存在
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

		}else if("er_dailyloanbill".equals(billType)) {
			//查询日常借款单是否存在
			
			DB.query(
					DBRoute.of("er"),
					"select t.fid from t_er_dailyloandetail t where t.fid in (select fid from t_er_dailyloanbill where fbillno = ?) and fsourcebillid = ?",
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

		// False when no row matched or when the bill type is neither of the two handled.
		return isExist[0];
	}
	
	/**
	 * 获取组合键中的单据id
	 * @param key
	 * @return fid
	 */
	private String getFid(String key) {
		//获取源数据单据id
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
