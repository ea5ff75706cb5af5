/*
 * Stand-in for the host platform (stubs/): the permission service. Role grants are rows of
 * t_perm_roleperm (role, entity, permission item, strategy entry).
 */
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {
    /**
     * Upgrade helper: each row is {entity, existing item, target entity, new item, Long[] strategy
     * entries}; every role holding the existing item on the entity is granted the new item on the
     * target entity under each strategy entry, where it does not hold it yet.
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> rows, Object extParam) {
        for (Object[] row : rows) {
            List<Long> roles = DB.query(DBRoute.of("sys"), "select distinct froleid from t_perm_roleperm where fentityid = ? and fpermitemid = ?",
                    new Object[]{row[0], row[1]}, rs -> {
                        List<Long> ids = new java.util.ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                        return ids;
                    });
            for (Long role : roles) {
                for (Long strategy : (Long[]) row[4]) {
                    DB.update(DBRoute.of("sys"), "insert into t_perm_roleperm(fid, froleid, fentityid, fpermitemid, fstrategyentryid)"
                            + " select ?, ?, ?, ?, ? where not exists (select 1 from t_perm_roleperm where froleid = ? and fentityid = ?"
                            + " and fpermitemid = ? and fstrategyentryid = ?)",
                            new Object[]{DB.genLongIds("t_perm_roleperm", 1)[0], role, row[2], row[3], strategy, role, row[2], row[3], strategy});
                }
            }
        }
    }
}
