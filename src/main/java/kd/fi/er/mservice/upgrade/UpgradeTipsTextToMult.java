/*
 * Copies each reimbursement tip's text from T_ER_TIPSINFO into the language table T_ER_TIPSINFO_L
 * as a zh_CN row on the "er" route. The query builds both the insert rows and a comma list of
 * entry ids. Keys can only be generated once the row count is known. After that, existing language
 * rows for those entries are deleted and the new rows are batch-inserted.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级报销提醒原表字段到多语言表
 *
 */
public class UpgradeTipsTextToMult implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult upgradeResult = new UpgradeResult();

		// 开始
		upgradeResult.setLog(ResManager.loadKDString("升级开始：更新报销提醒内容到多语言表，dbKey：er。", "UpgradeTipsTextToMult_0",
				"fi-er-mservice", new Object[0]));

		String selectSql = "SELECT FENTRYID,FTIPSCONTENT FROM T_ER_TIPSINFO";
		List<Object[]> insList = new LinkedList<>();

		StringBuilder sb = new StringBuilder();

		DB.query(DBRoute.of("er"), selectSql, new ResultSetHandler() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while (resultSet.next()) {
					Long fentryId = resultSet.getLong("FENTRYID");
					// Slot 0 holds 0 until a generated key replaces it below; the slots follow the
					// insert's column order.
					insList.add(new Object[] { 0, fentryId, "zh_CN", resultSet.getString("FTIPSCONTENT") });
					sb.append(fentryId);
					sb.append(",");
				}
				return null;
			}
		});

		// Keys are matched to rows by list position, so the row order must stay fixed until the
		// batch insert.
		String[] ids = ORM.create().genStringIds("er_reimbursetips", insList.size());
		for (int j = 0; j < ids.length; j++) {
			insList.get(j)[0] = ids[j];
		}

		String deleteSql = "DELETE FROM T_ER_TIPSINFO_L WHERE FENTRYID in (%s)";
		String insertSql = "INSERT INTO T_ER_TIPSINFO_L(FPKID,FENTRYID,FLOCALEID,FMULTTIPSCONTENT) VALUES(?,?,?,?)";

		if (!insList.isEmpty()) {
			if (sb.length() > 1) {
				// Drops the trailing comma, so "101,102," becomes "101,102". Deleting every locale
				// row of these entries first keeps a rerun from piling up duplicates.
				deleteSql = String.format(deleteSql, sb.substring(0, sb.length() - 1));
				DB.execute(DBRoute.of("er"), deleteSql);
			}
			DB.executeBatch(DBRoute.of("er"), insertSql, insList);
		}

		// 结束
		upgradeResult.setLog(ResManager.loadKDString("结束 ： 开始升级报销提醒内容到多语言表，dbKey：er", "UpgradeTipsTextToMult_1",
				"fi-er-mservice", new Object[0]));
		return upgradeResult;
	}
}
