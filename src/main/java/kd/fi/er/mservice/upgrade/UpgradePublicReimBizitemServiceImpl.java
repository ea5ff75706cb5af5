/*
 * Creates a default T_ER_PUBREIMBILL_A row for every bill in T_ER_PUBREIMBILL that has none. The
 * ids of such bills are gathered into a set, turned into one parameter array each, and inserted in
 * batches of MAX_SIZE on the er route, with a log line per full batch and the elapsed milliseconds
 * at the end.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradePublicReimBizitemServiceImpl implements IUpgradeService {

    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        result.setLog("UpgradePublicReimBizitemServiceImpl begin");
        Long start = System.currentTimeMillis();
        // The set drops any repeated fid, so each bill gets at most one inserted row.
        Set<Long> fidSet = new HashSet<>();
        // 查询在 T_ER_PUBREIMBILL_A 中没有记录的单据
        DB.query(DBRoute.of("er"),
                "select fid from T_ER_PUBREIMBILL where fid not in (select fid from T_ER_PUBREIMBILL_A)",
                resultSet -> {
                    while (resultSet.next()) {
                        Long billid = resultSet.getLong("fid");
                        fidSet.add(billid);
                    }
                    return null;
                });

        List<Object[]> updateList = new LinkedList<>();
        if (!fidSet.isEmpty()) {
            for (Long fid : fidSet) {
                // Values follow the column order of insertSql: FID, FBIZITEM 0, the char ' ' for
                // FTREATTYPE, FMEETTYPE and FMEETLEVEL, and zero for FCITYAREA through FDAYSNUM.
                updateList.add(new Object[]{fid, 0, ' ', ' ', ' ', 0, 0, 0, 0, 0});
            }
        }

        // No bills lacking a row returns early, skipping the timing log.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata T_ER_PUBREIMBILL_A bills");
            return result;
        }
        List<Object[]> updateObjs = new ArrayList<>(1);
        String insertSql = "insert into T_ER_PUBREIMBILL_A (FID,FBIZITEM,FTREATTYPE,FMEETTYPE,"
                + "FMEETLEVEL,FCITYAREA,FREIMBURSELEVEL,FTREATNUM,FESCORTNUM,FDAYSNUM) values "
                + "(?,?,?,?,?,?,?,?,?,?);";
        // Each time MAX_SIZE arrays are buffered they are inserted and the buffer cleared; e.g.
        // 11,000 bills give two logged batches of 5,000 and a final unlogged batch of 1,000.
        for (int j = 0; j < updateList.size(); j++) {
            updateObjs.add(updateList.get(j));
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), insertSql, updateObjs);
                result.setLog("update T_ER_PUBREIMBILL_A" + MAX_SIZE + " record...");
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), insertSql, updateObjs);
        }

        Long end = System.currentTimeMillis();
        result.setLog(
                "UpgradePublicReimBizitemServiceImpl end,cost time:" + (end - start));

        return result;
    }

}
