/*
 * Copies the counterparty FWLUNIT and its type FWLTYPE onto every header in T_ER_APPLYPROJECTBILL
 * from an entry row in T_ER_APPLYPROJECTENTRY with the same FID. Two independent UPDATE statements
 * run on the er route over the whole table, one per column, with no row filter.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级：立项单单头往来单位改为分录第一行
 */
public class UpgradeProjectUnitData implements IUpgradeService {
    private static Log logger = LogFactory.getLog(UpgradeProjectUnitData.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("升级开始：将立项单单头往来单位改为分录第一行。", "UpgradeProjectUnitData_0", "fi-er-mservice", new Object[0]));
        // 往来单位
        String updateSql = "UPDATE T_ER_APPLYPROJECTBILL B SET FWLUNIT = "+
                "CASE " +
                "WHEN (SELECT COUNT(1) FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ) != 0 " +
                "AND (SELECT TOP 1 E.FENTRYWLUNIT FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ) IS NOT NULL " +
                    "THEN (SELECT TOP 1 E.FENTRYWLUNIT FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ) " +
                "ELSE 0 END";
        // The CASE takes the value from the entry row TOP 1 yields only when the bill has entries
        // and that value is not null; a bill with no entries, or a null value there, gets 0.
        DB.update(DBRoute.of("er"), updateSql);
        // 单位类型
        updateSql = "UPDATE T_ER_APPLYPROJECTBILL B SET FWLTYPE = "+
                " CASE "+
                "WHEN (SELECT COUNT(1) FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ) != 0 " +
                "AND (SELECT TOP 1 E.FENTRYWLTYPE FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ) IS NOT NULL " +
                    "THEN (SELECT TOP 1 E.FENTRYWLTYPE FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ) " +
                "ELSE ' ' END";
        // Same rule for the unit type, except the fallback is a single space instead of 0.
        DB.update(DBRoute.of("er"), updateSql);
        result.setLog(ResManager.loadKDString("历史数据已升级完成。", "UpgradeProjectUnitData_1", "fi-er-mservice", new Object[0]));
        return result;
    }
}
