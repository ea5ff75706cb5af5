/*
 * Inserts a default row into t_er_applyprojectbill_s for each project application bill that has
 * none there. It first reads the ids already in the extension table. If there are some, it selects
 * the bills whose fid is absent from that table; otherwise it selects every bill. Each selected
 * bill gets zero amounts, a zero attachment count and fixed flag values, and the rows are inserted
 * in batches of MAX_SIZE.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 为扩展表(t_er_applyprojectbill_s)中缺少记录的项目申请单插入默认值
 */
public class UpgradeApplyProjectServiceImpl implements IUpgradeService {

    /**
     * Largest number of rows inserted per executeBatch call.
     */
    private static final int MAX_SIZE = 5000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("UpgradeApplyProjectServiceImpl begin");
        Long start = System.currentTimeMillis();
        // Filled only to test whether the extension table has any rows; the ids themselves are not
        // used.
        Set<Long> fidSet = new HashSet<>();
        List<Object[]> updateList = new LinkedList<>();
        DB.query(DBRoute.of("er"), "select fid from t_er_applyprojectbill_s", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    Long billid = resultSet.getLong("fid");
                    fidSet.add(billid);
                }
                return null;
            }
        });
        // When the extension table already has rows, the bills with none are found by a NOT IN
        // subquery. When it is empty, all bills are selected instead.
        if (!fidSet.isEmpty()) {
            String billIdSubquery = "select fid from t_er_applyprojectbill_s";
            // Picks bills with no extension row. Bills that already have one are left alone, so a
            // second run inserts nothing new for them.
            String sql = String.format("select fid from t_er_applyprojectbill where fid not in (%s);", billIdSubquery);
            DB.query(DBRoute.of("er"), sql, new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        int i = 0;
                        Long fid = resultSet.getLong("fid");
                        // Every new row starts from the same defaults: zero contract, pending,
                        // unpaid, paid and available amounts, no attachments, the flags set to
                        // '0', and a single space for the image-scan flag.
                        BigDecimal fcancontractamount = BigDecimal.ZERO;
                        BigDecimal fcontractamount = BigDecimal.ZERO;
                        Long fattachmentcount = 0L;
                        //是否启用进项税转出	fisenableinvoice
                        String fisenableinvoice = "0";
                        //	是否影像扫描		fneedimagescan
                        String fneedimagescan = " ";
                        //	调用发票云验真	finvokeinvoicecloud
                        String finvokeinvoicecloud = "0";

                        BigDecimal fnotpayamount = BigDecimal.ZERO;
                        BigDecimal fnonpayamount = BigDecimal.ZERO;
                        BigDecimal fpayamount = BigDecimal.ZERO;
                        BigDecimal favailableamount = BigDecimal.ZERO;
                        // The value order matches the column list of insertSql, with fid first.
                        updateList.add(new Object[]{fid, fcancontractamount, fcontractamount, fattachmentcount, fisenableinvoice, fneedimagescan, finvokeinvoicecloud, fnotpayamount, fnonpayamount, fpayamount, favailableamount});
                        i++;
                    }
                    return null;
                }
            });
        } else {
            // With an empty extension table every bill needs a row, and the row built is the same
            // as in the branch above.
            DB.query(DBRoute.of("er"), "select fid from t_er_applyprojectbill;", new ResultSetHandler() {
                @Override
                public Object handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        int i = 0;
                        Long fid = resultSet.getLong("fid");
                        BigDecimal fcancontractamount = BigDecimal.ZERO;
                        BigDecimal fcontractamount = BigDecimal.ZERO;
                        Long fattachmentcount = 0L;
                        //是否启用进项税转出	fisenableinvoice
                        String fisenableinvoice = "0";
                        //	是否影像扫描		fneedimagescan
                        String fneedimagescan = " ";
                        //	调用发票云验真	finvokeinvoicecloud
                        String finvokeinvoicecloud = "0";

                        BigDecimal fnotpayamount = BigDecimal.ZERO;
                        BigDecimal fnonpayamount = BigDecimal.ZERO;
                        BigDecimal fpayamount = BigDecimal.ZERO;
                        BigDecimal favailableamount = BigDecimal.ZERO;
                        updateList.add(new Object[]{fid, fcancontractamount, fcontractamount, fattachmentcount, fisenableinvoice, fneedimagescan, finvokeinvoicecloud, fnotpayamount, fnonpayamount, fpayamount, favailableamount});
                        i++;
                    }
                    return null;
                }
            });
        }

        // No bill lacked a row, so nothing is inserted.
        if (updateList.isEmpty()) {
            result.setLog("don't have updata bills");
            return result;
        }
        List<Object[]> updateObjs = new ArrayList<>(1);
        String insertSql = "insert into t_er_applyprojectbill_s (fid,fcancontractamount,fcontractamount,fattachmentcount,fisenableinvoice,fneedimagescan,finvokeinvoicecloud,fnotpayamount,fnonpayamount,fpayamount,favailableamount) values (?,?,?,?,?,?,?,?,?,?,?);";
        // Inserts each chunk as soon as it fills; for 7000 bills, one batch of 5000 goes in here
        // and 2000 after the loop.
        for (int j = 0; j < updateList.size(); j++) {
            updateObjs.add(updateList.get(j));
            if (updateObjs.size() >= MAX_SIZE) {
                DB.executeBatch(DBRoute.of("er"), insertSql, updateObjs);
                // Logged once per full chunk; the remainder batch after the loop logs no count.
                result.setLog("update t_er_applyprojectbill_s" + MAX_SIZE + " record...");
                updateObjs.clear();
            }
        }
        // Inserts whatever is left after the last full chunk.
        if (!updateObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), insertSql, updateObjs);
        }
        Long applyProjectEnd = System.currentTimeMillis();
        result.setLog("UpgradeApplyProjectServiceImpl end,cost time:" + (applyProjectEnd - start));
        return result;
    }

}
