/* Stand-in for the host platform (stubs/): the hooks the upgrade runner calls around an upgrade's SQL. */
package kd.bos.service.upgrade;

import java.util.Map;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}
