/*
 * After the upgrade SQL, this runs the cross-database expense item upgrade and reports it as a
 * warning-level result map. It has nothing to do before the SQL.
 */
package kd.fi.er.mservice.upgrade;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.upgrade.UpgradeResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.fi.er.business.upgrade.UpgradeExpItemByCrossDatabase;

public class ExpenseItemUpgradeServiceImpl implements IUpgradeService {
	
	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return null;
	}
	
	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("已开始执行费用项目升级。", "ExpenseItemUpgradeServiceImpl_0", "fi-er-mservice"));
			new UpgradeExpItemByCrossDatabase().excute();
			result.setLog(ResManager.loadKDString("费用项目升级执行完毕", "ExpenseItemUpgradeServiceImpl_1", "fi-er-mservice"));
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			throw new KDException(e,BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
		}
		return result.toMap();
	}

}
