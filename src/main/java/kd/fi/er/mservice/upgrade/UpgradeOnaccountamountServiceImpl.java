/*
 * Refills fonaccountamount on each bill in t_er_pubreimbill with the sum of famount over that
 * bill's rows in t_er_pubreimaccinfo whose fispaynow is '0'. The handler collects one {sum, fid}
 * pair per grouped row, logs each with a counter starting at 1, and issues one batch update after
 * the cursor ends. Bills with no such rows are not touched and keep their current value.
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

public class UpgradeOnaccountamountServiceImpl implements IUpgradeService
{

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName)
	{
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");

		result.setLog("upgrade invoicecfg");

		DB.query(DBRoute.of("er"),
				"select   t.fid ,sum(t.famount) famount " +
						" from  t_er_pubreimaccinfo t  " +
						" where  t.fispaynow = '0'  " +
						" group by  t.fid",
				new ResultSetHandler()
				{

					@Override
					public Object handle(ResultSet resultSet) throws Exception
					{
						int i = 1;
						List<Object[]> updateList = new LinkedList<>();
						String updateSql = "UPDATE t_er_pubreimbill SET fonaccountamount =? where fid= ? ";
						while (resultSet.next()) {
							Long billid = resultSet.getLong("fid");
							BigDecimal famount = resultSet.getBigDecimal("famount");
							updateList.add(new Object[] {
									famount,billid,
							});
							result.setLog(String.format("insert the  %d data ：fid : %d" , i++ , billid));
						}
						// With no grouped rows the batch is skipped and only the start and end log
						// lines remain.
						if (!updateList.isEmpty()) {
							DB.executeBatch(DBRoute.of("er"), updateSql, updateList);
						}
						return null;
					}
				});

		result.setLog("remove Er Cache");
		return result;
	}
}
