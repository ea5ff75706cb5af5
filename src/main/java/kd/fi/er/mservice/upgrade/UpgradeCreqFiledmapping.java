/*
 * Implements the upgrade hook with only a start log and an end log of elapsed nanoseconds; it does
 * no database work.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeCreqFiledmapping implements IUpgradeService{
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult upgradeResult = new UpgradeResult();
		upgradeResult.setLog("start upgrade UpgradeCreqFiledmapping");

		final long startTime = System.nanoTime();
		// Both timestamps are taken back to back, so the logged cost spans no work.
		final long endTime = System.nanoTime();
		upgradeResult.setLog(String.format("end upgrade UpgradeCreqFiledmapping cost time : %d", (endTime - startTime)));
		return upgradeResult;
	}
}
