/*
 * Rewrites FAPPLYCOSTCOMPANY and FAPPLYPROJECT on every row of T_ER_PUBREIMWRIOFFAPPLY and then of
 * T_ER_WRITEOFFAPPLY. The values are taken from the T_ER_DAILYAPPLYDETAIL row whose FDETAILID
 * equals the row's FSOURCEAPPLYENTRYID. Both statements run on the "er" route and return a result
 * that carries log lines only.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 更新冲销申请的费用承担公司和项目字段。
 *
 */
public class UpgradeWrioffApplyData implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult upgradeResult = new UpgradeResult();
		upgradeResult.setEl("warning");
		upgradeResult.setLog(ResManager.loadKDString("升级开始：更新“冲申请”分录历史数据。", "UpgradeWrioffApplyData_0", "fi-er-mservice", new Object[0]));

		// 核销申请单1：按申请明细更新“费用承担公司”/“费用归属项目”，无对应明细时置0
		String updateSql = "UPDATE T_ER_PUBREIMWRIOFFAPPLY A "
				+ "SET FAPPLYCOSTCOMPANY = CASE WHEN (SELECT COUNT(1)  FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) = 0 THEN 0 ELSE  (SELECT TOP 1 E.FENTRYCOSTCOMPANYID  FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) END,"
				+ "FAPPLYPROJECT =CASE WHEN (SELECT COUNT(1) FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) = 0 THEN 0 ELSE(SELECT TOP 1 E.FPROJECTID FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) END";
		// There is no WHERE clause, so every row is rewritten. A row with FSOURCEAPPLYENTRYID 500
		// and no detail 500 counts 0 and gets 0 in both fields. A rerun gives the same values
		// while the details stay unchanged.
		DB.update(DBRoute.of("er"), updateSql);

		// 核销申请单2：按申请明细更新“费用承担公司”/“费用归属项目”，无对应明细时置0
		updateSql = "UPDATE T_ER_WRITEOFFAPPLY A "
				+ "SET FAPPLYCOSTCOMPANY = CASE WHEN (SELECT COUNT(1) FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) = 0 THEN 0 ELSE (SELECT TOP 1 E.FENTRYCOSTCOMPANYID FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) END,"
				+ "FAPPLYPROJECT =CASE WHEN (SELECT COUNT(1) FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) = 0 THEN 0 ELSE (SELECT TOP 1 E.FPROJECTID FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) END";
		// The second table runs the same column mapping separately, so a failure here leaves the
		// first table already updated.
		DB.update(DBRoute.of("er"), updateSql);

		upgradeResult.setLog(ResManager.loadKDString("历史数据已升级完成。", "UpgradeProjectUnitData_1", "fi-er-mservice", new Object[0]));
		return upgradeResult;
	}
}
