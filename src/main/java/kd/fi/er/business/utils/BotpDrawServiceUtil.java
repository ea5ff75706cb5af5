package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.er.common.BotpPO.TableDefine;
import kd.fi.er.common.BotpPO.downNodeBill;

/**
 * Reads the bill conversion (BOTP) links of expense bills from the platform's link tracker
 * (t_botp_billtracker, entities named through t_meta_entityinfo).
 */
public final class BotpDrawServiceUtil {

    private BotpDrawServiceUtil() {
    }

    /**
     * The bills pushed directly from the given bills, by source bill id.
     *
     * @param entityNumber the entity of the source bills
     * @param billIds the source bill ids
     * @return for each source bill that has any, its direct downstream bills
     */
    public static Map<Long, List<downNodeBill>> getDirectTrackDownBills(String entityNumber, Long[] billIds) {
        Map<Long, List<downNodeBill>> result = new HashMap<>();
        // Returning early also keeps an empty in-list out of the SQL.
        if (billIds == null || billIds.length == 0) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // Source and target table ids become entity numbers through t_meta_entityinfo. Only links
        // whose source entity is entityNumber are read, and the trailing "and" is continued by
        // appendIn.
        sql.append("select k.fsbillid, t.fentitykey, t.ftableid, k.ftbillid from t_botp_billtracker k"
                + " join t_meta_entityinfo s on s.ftableid = k.fstableid"
                + " join t_meta_entityinfo t on t.ftableid = k.fttableid"
                + " where s.fentitykey = ? and", entityNumber);
        sql.appendIn("k.fsbillid", billIds);
        DB.query(DBRoute.of("botp"), sql, rs -> {
            while (rs.next()) {
                // Several downstream bills of one source share one list. A source bill without
                // links gets no key.
                result.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>())
                        .add(new downNodeBill(new TableDefine(rs.getString(2), rs.getLong(3)), rs.getLong(4)));
            }
            return null;
        });
        return result;
    }
}
