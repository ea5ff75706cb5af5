/*
 * Fills in the original-currency unpaid amount of contract entries in t_er_pubreimcontract that
 * have a nonzero local unpaid amount but a zero or null original one. All matching entries are
 * first read into memory, each converted by AmountUtils.getOriAmount from its unpaid amount,
 * exchange rate and quote type, then written back by entry id in batches of MAX_SIZE. The log
 * records how many entries were updated and the elapsed milliseconds.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.utils.AmountUtils;

public class UpgradePubOriContNotPayAmountServiceImpl implements IUpgradeService {

    /**
     * Upper bound on rows sent in one batch update.
     */
    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        result.setLog("UpgradePubOriContNotPayAmountServiceImpl begin");
        Long start = System.currentTimeMillis();
        List<Object[]> updateList = new ArrayList<>();
        // 查询有未付金额但原币未付金额为空的合同分录
        DB.query(DBRoute.of("er"),
                "select t.fentryid,t.fcontractexpquotetype,t.fcontractentrychangerate,t.fcontractnotpayamount,t.foricontractnotpayamount from t_er_pubreimcontract t where (t.foricontractnotpayamount = 0 or t.foricontractnotpayamount is null) and t.fcontractnotpayamount != 0 and t.fcontractnotpayamount is not null",
                resultSet -> {
                    while (resultSet.next()) {
                        Long fentryid = resultSet.getLong("fentryid");
                        BigDecimal fcontractnotpayamount = resultSet.getBigDecimal("fcontractnotpayamount");
                        String fcontractexpquotetype = resultSet.getString("fcontractexpquotetype");
                        BigDecimal fcontractentrychangerate = resultSet.getBigDecimal("fcontractentrychangerate");
                        // 按汇率和报价方式计算原币未付金额
                        BigDecimal foricontractnotpayamount = AmountUtils.getOriAmount(fcontractnotpayamount,
                                fcontractentrychangerate, 4, fcontractexpquotetype);
                        updateList.add(new Object[]{foricontractnotpayamount, fentryid});
                    }
                    return null;
                });

        // No matching entries returns early, so no count or timing line is logged.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        }
        // Flushes a batch each time MAX_SIZE rows are buffered, then sends any remainder: 12,000
        // entries give two batches of 5,000 and one of 2,000, while exactly 5,000 give one batch
        // and no remainder.
        List<Object[]> updateObjs = new ArrayList<>(1);
        for (Object[] objects : updateList) {
            updateObjs.add(objects);
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"),
                        "update t_er_pubreimcontract set foricontractnotpayamount = ?  where fentryid = ?", updateObjs);
                updateObjs.clear();
            }
        }
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"),
                    "update t_er_pubreimcontract set foricontractnotpayamount = ?  where fentryid = ?",
                    updateObjs);
        }
        // updateList.size() is the number of entries selected, which equals the rows sent across
        // all batches.
        result.setLog("update t_er_pubreimcontract foricontractnotpayamount" + updateList.size() + " record...");

        Long publicReimEnd = System.currentTimeMillis();
        result.setLog(
                "UpgradePubOriContNotPayAmountServiceImpl end,cost time:" + (publicReimEnd - start));

        return result;
    }

}
