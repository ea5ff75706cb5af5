/*
 * Fills an empty ffirmname in t_er_kdinvoicecfg from the ffirmname field of the config's
 * organization. Every config row is read, and for each row with an empty name the bos_org object
 * for forgid is loaded. A non-blank firm name from that object is queued and logged. All queued
 * names are written in one batch update keyed by fid, inside the same result-set handler.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UpgradeErKdInvoiceCloudCfgData implements IUpgradeService {
    /**
     * 该方法完成升级后执行
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setEl("warning");
        upgradeResult.setLog("upgrade invoicecfg");

        DB.query(DBRoute.of("er"), "select fid, forgid, ffirmname from t_er_kdinvoicecfg", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                List<Object[]> args = new LinkedList<>();
                while (resultSet.next()) {
                    long fid = resultSet.getLong("fid");
                    long forgid = resultSet.getLong("forgid");
                    String firmname = resultSet.getString("ffirmname");
                    if (StringUtils.isEmpty(firmname)) {
                        // Loads the organization one row at a time while the query's result set is
                        // still open.
                        DynamicObject orgDO = BusinessDataServiceHelper.loadSingle(forgid, "bos_org");
                        String firmNameFromOrg = orgDO.getString("ffirmname");
                        // A blank name on the organization is skipped, which leaves the config row
                        // unchanged.
                        if (StringUtils.isNotBlank(firmNameFromOrg)) {
                            args.add(new Object[]{firmNameFromOrg, fid});
                            upgradeResult.setLog("update t_er_kdinvoicecfg: ffirmname=" + firmNameFromOrg + ", fid=" + fid);
                        }
                    }
                }

                // The batch runs only when at least one row qualifies.
                if (!args.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), "update t_er_kdinvoicecfg set ffirmname=? where fid=?", args);
                }
                return null;
            }
        });

        upgradeResult.setLog("remove Er Cache");

        return upgradeResult;
    }
}
