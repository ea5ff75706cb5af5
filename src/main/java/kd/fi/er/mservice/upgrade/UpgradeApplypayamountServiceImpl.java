/*
 * Backfills pay-request bills from the public reimbursement bills their record entries point to,
 * then recomputes header amounts from entry totals. Both steps read from the er route with
 * DB.query. Inside each handler they collect parameter rows and write them with one
 * DB.executeBatch call. Step one fills the reimbursement bill number and amounts, and step two
 * overwrites the loan and approve amounts with entry sums. The result is marked at warning level
 * and logs the elapsed milliseconds.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 请款单回写公共报销单信息及汇总分录金额的升级脚本
 */

public class UpgradeApplypayamountServiceImpl implements IUpgradeService {
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		result.setLog("UpgradeApplypayamountServiceImpl begin");
		Long start = System.currentTimeMillis();// 开始时间
		// 1.将公共报销单单号回写到请款单上
		DB.query(DBRoute.of("er"),
				"select a.fid, a.fbillno,a.fapproveamount,a.fonaccountamount from  t_er_pubreimbill a where a.fid in (select t.fsourcebillid  from  t_er_applypaybillrecentry t where t.fsourcebillid <> 0 group by t.fsourcebillid)",
				new ResultSetHandler() {
					public Object handle(ResultSet resultSet) throws Exception {
						int i = 1;
						List<Object[]> updateList = new LinkedList<>();
						String updateSql = "update t_er_applypaybill  set fpublicreimbillno = ? ,freimburseamount = ? , fonaccountamount = ?,fpubnotpayamount = ? where  fid in (select a.fid from  t_er_applypaybillrecentry  a where a.fsourcebillid =?  group by a.fid) ";
						while (resultSet.next()) {
							Long billid = resultSet.getLong("fid");// 公共报销单的ID
							String fbillno = resultSet.getString("fbillno");// 公共报销单的单号
							BigDecimal fapproveamount = resultSet.getBigDecimal("fapproveamount");// 公共报销单的审批金额
							BigDecimal fonaccountamount = resultSet.getBigDecimal("fonaccountamount");
							// Parameter order follows updateSql: the on-account amount fills both
							// fonaccountamount and fpubnotpayamount, and billid matches every pay
							// bill that has an entry pointing to this reimbursement bill.
							updateList.add(new Object[] { fbillno, fapproveamount, fonaccountamount,
									fonaccountamount, billid });
							result.setLog(String.format("update the  %d data ：fid : ", i, fbillno));
						}
						// Skipping the empty case avoids a batch call when no entry references any
						// reimbursement bill.
						if (!updateList.isEmpty()) {
							DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
						}
						return null;
					}
				});

		// 2.将分录金额汇总到表头上，即更新fapproveamount及floanamount字段
		DB.query(DBRoute.of("er"),
				" select a.fid, sum(a.FAmount) famount, sum(a.faccapprovecurramount) faccapprovecurramount from t_er_applypaybillrecentry a  group by a.fid",
				new ResultSetHandler() {
					public Object handle(ResultSet resultSet) throws Exception {
						int i = 1;
						List<Object[]> updateList = new LinkedList<>();
						String updateSql = "update t_er_applypaybill  set floanamount = ? ,FApproveAmount = ? where  fid = ? ";
						while (resultSet.next()) {
							Long billid = resultSet.getLong("fid");
							BigDecimal famount = resultSet.getBigDecimal("famount");
							// The entry sum famount is written to both floanamount and
							// FApproveAmount; for example, entries of 30 and 70 set both columns
							// to 100.
							updateList.add(new Object[] { famount, famount, billid });
							result.setLog(String.format("update the  %d date ：fid : ", i, billid));
						}
						if (!updateList.isEmpty()) {
							DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
						}
						return null;
					}
				});


		Long end = System.currentTimeMillis();
		result.setLog("UpgradeApplypayamountServiceImpl end,cost time:" + (end - start));
		return result;
	}
}
