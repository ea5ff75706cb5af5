/*
 * Copies each reimbursement bill's currency onto the invoice record that shares its FID, all on
 * the er route. The inner join leaves invoices without a bill of the same FID unchanged; matched
 * pairs are collected and written in one batch update.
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

/**
 * 发票币种升级
 */
public class InoviceCurrencyUpgrade implements IUpgradeService {
	
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setLog("InoviceCurrencyUpgrade begin");
		String erSelectSql = "SELECT B.FCURRENCYID BILLCURRENCYID, B.FID BILLID "
				+ "FROM T_ER_INVOICEINFO AS A "
				+ "INNER JOIN T_ER_REIMBURSEBILL AS B ON A.FID=B.FID";
		DB.query(DBRoute.of("er"), erSelectSql,  new ResultSetHandler() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				int i = 1;
				List<Object[]> updateList = new LinkedList<Object[]>();
				String updateSql = "UPDATE T_ER_INVOICEINFO SET FINVOICECURRENCYID = ? WHERE FID = ?";
				while (resultSet.next()) {
					// getLong returns 0 for a SQL NULL, so a bill without a currency would write 0
					// as the invoice currency.
					Long billid = resultSet.getLong("BILLID");
					Long billCurrencyId = resultSet.getLong("BILLCURRENCYID");
					// Order matches updateSql: the currency for SET comes first, then the FID for
					// WHERE.
					updateList.add(new Object[] {
							billCurrencyId,
							billid
					});
					result.setLog(String.format("insert the  %d data ：fid : %s", i++, billid));
				}
				if (!updateList.isEmpty()) {
					DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
				}
				return null;
			}
		});
		
		result.setLog("InoviceCurrencyUpgrade end");
		return result;
	}
	
}
