/*
 * Copies every invoice cloud configuration row from the table on the er route into the same-named
 * table on the sys route. The query handler reads all rows and builds one insert parameter array
 * and one delete parameter array per FID. It then runs a batch delete of those FIDs on sys before
 * a batch insert, so a second run replaces rows instead of adding copies. The result is marked at
 * warning level and collects log text as it goes.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class InoviceCloudCfgfromErToSys implements IUpgradeService {
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		result.setLog(ResManager.loadKDString("开始数据迁移（从fi-er迁移到sys.bd-bd） : upgrade InoviceCloudCfgfromErToSys fi.t_er_kdinvoicecfg -> sys.t_er_kdinvoicecfg。",
				"InoviceCloudCfgfromErToSys_0", "fi-er-mservice", new Object[0]));
	    String erSelectSql="SELECT "
	    		+ "FID,"
			    + "FENABLE,"
			    + "FTAXREGNUM,"
			    + "FCLIENT_ID,"
			    + "FCLIENT_SECRET,"
			    + "FENCRYPT_KEY,"
				+ "FREIMED_CI,"
	    		+ "FNAMENOTMATCH_CI,"
			    + "FTAXNUMNOTMATCH_CI,"
			    + "FCHECKNOTPASS_CI,"
			    + "FORGID,"
			    + "FSUMEXPNULL,"
	    		+ "FBUYERNAMELE5_CI,"
			    + "FFIRMNAME "
	    		+ "FROM T_ER_KDINVOICECFG";
	    DB.query(DBRoute.of("er"), erSelectSql,  new ResultSetHandler() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				// Row counter starting at 1 that only feeds the log messages; it is incremented
				// after the delete message, so both messages for a row show the same number.
				int i = 1;
				List<Object[]> delList = new LinkedList<Object[]>();
				List<Object[]> insList = new LinkedList<Object[]>();
				String insertSql = "INSERT INTO T_ER_KDINVOICECFG ("
						+ "FID, "
						+ "FENABLE, "
						+ "FTAXREGNUM, "
						+ "FCLIENT_ID, "
						+ "FCLIENT_SECRET, "
						+ "FENCRYPT_KEY, "
						+ "FREIMED_CI, "
						+ "FNAMENOTMATCH_CI, "
						+ "FTAXNUMNOTMATCH_CI, "
						+ "FCHECKNOTPASS_CI, "
						+ "FORGID, "
						+ "FSUMEXPNULL, "
						+ "FBUYERNAMELE5_CI,"
						+ "FFIRMNAME)"
						+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				String delSql = "DELETE FROM t_er_kdinvoicecfg WHERE FID = ?";
				while (resultSet.next()) {
					String ffirmname = resultSet.getString("FFIRMNAME");
					// A null name is replaced as well as an empty one: null or "" becomes " ",
					// while "ABC" is kept as it is.
					ffirmname = (null != ffirmname && !ffirmname.equals(""))  ? ffirmname : " ";	//空名称以单个空格写入
					String fid = resultSet.getString("FID");
					// Values are positional and must follow the column order of insertSql,
					// fourteen values for fourteen placeholders, with FID first and the firm name
					// last.
					insList.add(new Object[] {
							fid,
							resultSet.getString("FENABLE"),
							resultSet.getString("FTAXREGNUM"),
							resultSet.getString("FCLIENT_ID"),
							resultSet.getString("FCLIENT_SECRET"),
							resultSet.getString("FENCRYPT_KEY"),
							resultSet.getString("FREIMED_CI"),
							resultSet.getString("FNAMENOTMATCH_CI"),
							resultSet.getString("FTAXNUMNOTMATCH_CI"),
							resultSet.getString("FCHECKNOTPASS_CI"),
							resultSet.getString("FORGID"),
							resultSet.getString("FSUMEXPNULL"),
							resultSet.getString("FBUYERNAMELE5_CI"),
							ffirmname
					});
					result.setLog(String.format(ResManager.loadKDString("插入 第  %1$d 条数据 ：fid : %2$s",
							"InoviceCloudCfgfromErToSys_1", "fi-er-mservice"), Integer.valueOf(i), fid));
					delList.add(new Object[] {fid});
					result.setLog(String.format(ResManager.loadKDString("删除 第  %1$d 条数据 ：fid : %2$s",
							"InoviceCloudCfgfromErToSys_2", "fi-er-mservice"), Integer.valueOf(i++), fid));
				}
				// The delete must run before the insert so that FIDs already present on sys are
				// cleared first; each batch is skipped when the source table returned no rows.
				if (!delList.isEmpty()) {
					DB.executeBatch(DBRoute.of("sys"), delSql, delList);	//避免数据重复插入
				}
				if (!insList.isEmpty()) {
					DB.executeBatch(DBRoute.of("sys"), insertSql, insList);
				}
				return null;
			}
		});
		result.setLog(ResManager.loadKDString("数据迁移成功", "InoviceCloudCfgfromErToSys_3", "fi-er-mservice", new Object[0]));
		return result;
	}

}
