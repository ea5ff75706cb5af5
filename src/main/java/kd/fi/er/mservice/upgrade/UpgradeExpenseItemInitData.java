/*
 * Renumbers the trip expense item with id 100015 so that its fnumber does not clash with any other
 * item's number. All numbers are read, and the number for the fixed id is held apart from the
 * rest. It is raised while it collides and then written to both fnumber and flongnumber.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

public class UpgradeExpenseItemInitData implements IUpgradeService {
    /**
     * 该方法完成升级后执行
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setEl("warning");
        upgradeResult.setLog("upgrade expenseiteminit");
        DB.query(DBRoute.of("er"), "select fid, fnumber from t_er_tripexpenseitem", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                List<String> numberList = new ArrayList<>(32);
                String number = null;
                while (resultSet.next()) {
                    // If no row has this id, number stays null, the collision loop is skipped and
                    // the update matches no row.
                    if (resultSet.getLong("FID") == 100015L) {
                        number = resultSet.getString("FNUMBER");
                    } else {
                        numberList.add(resultSet.getString("FNUMBER"));
                    }
                }
                // 编码冲突时递增，直到不重复
                if (!StringUtils.isEmpty(number)) {
                    while (numberList.contains(number)) {
                        // Each step parses the number as an int, adds one and prefixes "00". For
                        // example, 0012 becomes 0013 when 0012 is taken. A non-numeric number
                        // makes parseInt throw.
                        number = "00".concat(String.valueOf(Integer.parseInt(number) + 1));
                    }
                }
                upgradeResult.setLog("update t_er_tripexpenseitem: fid = 100015L, fnumber = " + number + ", flongnumber = " + number);
                // The update runs even when the number was not changed.
                DB.update(DBRoute.of("er"), "update t_er_tripexpenseitem set fnumber=?,flongnumber=? where fid=?", new Object[]{number, number, 100015L});
                return null;
            }
        });

        upgradeResult.setLog("remove Er Cache");

        return upgradeResult;
    }
}
