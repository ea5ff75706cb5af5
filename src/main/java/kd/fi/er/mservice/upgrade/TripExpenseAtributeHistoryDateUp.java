/*
 * Marks every trip expense item whose FATTRIBUTE is 1 as no-invoice by setting FNOINVOICE to 1 on
 * the "er" route, logging before and after.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 将属性为“补助”的差旅项目的“无票”修改为是
 *
 */
public class TripExpenseAtributeHistoryDateUp implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("升级开始：将属性为补助的差旅项目的“无票”修改为是。","TripExpenseAtributeHistoryDateUp_0","fi-er-mservice",new Object[0]));
        String updateSql = "UPDATE T_ER_TRIPEXPENSEITEM SET FNOINVOICE = 1 WHERE FATTRIBUTE = 1;";

		// The update has no other condition, so rows already set stay at 1 and running it again
		// changes nothing further.
		DB.update(DBRoute.of("er"), updateSql);
       
        result.setLog(ResManager.loadKDString("历史数据已升级完成。","TripExpenseAtributeHistoryDateUp_1","fi-er-mservice",new Object[0]));

        return result;
    }

}
