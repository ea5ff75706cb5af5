/*
 * Before the upgrade SQL runs, this looks up the metadata table id of the entity whose key
 * contains `er_loanbill_ds`. It then deletes the bill-tracker rows that point at that table. The
 * delete runs in a new transaction on the `sys` route. It always returns a warning-level result.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class DeleteLoanBillDsRelationUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("DeleteLoanBillDsRelationUpgradeServiceImpl begin");
        // The LIKE matches any entity key containing the text, but only the first row's table id
        // is used.
        final String getTableIdSQL = "select ftableid from T_META_ENTITYINFO where fentitykey like '%er_loanbill_ds%'";
        Long tableId = DB.query(DBRoute.meta, getTableIdSQL, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getLong("ftableid");
            }
            return null;
        });
        // If no entity matches or its id is zero, nothing is deleted and the result is returned
        // unchanged.
        if (tableId == null || tableId == 0) {
            return result;
        }
        // The delete gets its own transaction, independent of any caller's. Any failure is
        // rethrown unchecked, so the upgrade step fails instead of returning a result.
        try (TXHandle h = TX.requiresNew()) {
            //删除单据追踪
            final String deleteSQL = "delete from t_botp_billtracker where fttableid ="+tableId;
            DB.execute(DBRoute.of("sys"),deleteSQL);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
