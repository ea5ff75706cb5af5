/*
 * Fills fsourceapplybillid on clearing-apply entries with the fid of the requisition bill whose
 * fbillno equals the entry's fapplybillno. One query on the "er" route finds the matching bills.
 * Inside the same result handler, the matches are collected and run as one batch update keyed by
 * bill number, and the row count is logged.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeTripReimSourseBillIDServiceImpl implements IUpgradeService{

	
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setLog("UpgradeTripReimSourseBillIDServiceImpl begin");
		// The blank check drops entries whose fapplybillno is a single space, so only entries that
		// name a bill are matched.
		DB.query(DBRoute.of("er"), "select fid,fbillno from t_er_reqbill a where a.fbillno in (select fapplybillno from t_er_reimbclearapplyentry b where b.fapplybillno <>' ')", new ResultSetHandler() {

			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				int i = 1;
				List<Object[]> updateList = new LinkedList<>();
				// The update matches by number, not id, so one result row updates every entry that
				// carries that bill number.
				String updateSql = "update t_er_reimbclearapplyentry  set fsourceapplybillid = ? where  fapplybillno = ?";
				while (resultSet.next()) {
					Long billid = resultSet.getLong("fid");
					String fbillno = resultSet.getString("fbillno");

					updateList.add(new Object[] {billid,fbillno});
				}
				// If nothing matched, no update is sent and the log records 0.
				if(!updateList.isEmpty()) {
				    DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
				    result.setLog("UpgradeTripReimSourseBillIDServiceImpl upgrade data: " + updateList.size());
				}else {
					 result.setLog("UpgradeTripReimSourseBillIDServiceImpl upgrade data:0");
				}
				return null;
			}

		});

		
		return result;
	}

}
