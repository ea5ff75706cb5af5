/*
 * Stand-in for the host platform (stubs/): the BOTP link tracker. Each link between an upstream
 * (source) bill and a downstream (target) bill is a row of t_botp_billtracker (fstableid, fsbillid,
 * fttableid, ftbillid); the table ids name entities through t_meta_entityinfo (fentitykey, ftableid).
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class BFTrackerServiceHelper {
    /** The source bills linked to the given target bills, their ids by source entity number. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        if (billIds == null || billIds.length == 0) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select s.fentitykey, k.fsbillid from t_botp_billtracker k"
                + " join t_meta_entityinfo t on t.ftableid = k.fttableid"
                + " join t_meta_entityinfo s on s.ftableid = k.fstableid"
                + " where t.fentitykey = ? and", entityNumber);
        sql.appendIn("k.ftbillid", billIds);
        DB.query(DBRoute.of("botp"), sql, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString(1), k -> new HashSet<>()).add(rs.getLong(2));
            }
            return null;
        });
        return result;
    }
}
