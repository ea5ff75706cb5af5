/*
 * Backfills invoice attachment records for reimbursement-type bills when the invoice cloud is
 * enabled. For each of four bill table pairs, it selects bills that are not in status H or I, are
 * flagged to call the invoice cloud and have no row yet in t_er_invoiceattachinfo. Their ids are
 * gathered in batches and passed to handleBills, which reads the bills' attachments on the taxc
 * route. Those attachments are written through insertNewRecords, which assigns generated ids and
 * batch-inserts them on the er route. Each callee clears the list it was given, so the caller's
 * size checks start again from zero after every flush.
 */
package kd.fi.er.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

public class UpgradeInvoiceAttachmentV1 implements IUpgradeService {

    /**
     * One limit caps both the pending bill-id list and the pending insert list.
     */
    private static final int BATCH_SIZE = 2000;

    private static final String ATTACH_INFO_TABLE_NAME = "t_er_invoiceattachinfo";

    private static final String INSERT_ATTACH_ENTRY_SQL = "insert into t_er_invoiceattachinfo(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) values (?, ?, ?, ?, ?, ?, ?, ?, ?);";

    private static Log logger = LogFactory.getLog(UpgradeInvoiceAttachmentV1.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // 判断是否启用了发票云
        boolean enableXh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        // When the invoice cloud is disabled, nothing is queried or written and only the short
        // marker log is returned.
        if (!enableXh) {
            result.setLog("!enableXh");
            return result;
        }

        logger.info("start upgrade UpgradeInvoiceAttachmentV1");
        long startTime = System.nanoTime();

        // 报销类单据主表与其关联表
        Map<String, String> tableIds = new HashMap<String, String>(){
            {
                put("t_er_dailyreimbursebill", "t_er_dailyreimbursebill");
                put("t_er_reimbursebill", "t_er_reimbursebill");
                put("t_er_pubreimbill", "t_er_pubreimbill");
                // For contract bills the invoice-cloud flag is read from a separate table; the
                // other three bill types join their main table to itself.
                put("t_er_contractbill", "t_er_contractbill_S");
            }
        };

        String fmt = "select a.fid from %s as a inner join %s as b on a.fid = b.fid " +
                "where a.fbillstatus not in ('H', 'I') " +
                "and b.finvokeinvoicecloud = '1' " +
                "and a.fid not in (select c.fid from t_er_invoiceattachinfo as c)";

        for (Map.Entry<String, String> entry : tableIds.entrySet()) {
            String tableName = entry.getKey();
            String tableId = entry.getValue();
            String select = String.format(fmt, tableName, tableId);
            // A fresh list is made for each table, so ids from one table are never mixed into
            // another table's batch.
            List<String> billIds = new ArrayList<>(BATCH_SIZE);
            DB.query(DBRoute.of("er"), select, rs -> {
                while (rs.next()) {
                    billIds.add(String.valueOf(rs.getLong("fid")));
                    if (billIds.size() >= BATCH_SIZE) {
                        // handleBills clears billIds, so 4500 matching bills give calls with 2000,
                        // 2000 and then, after the loop, 500 ids.
                        handleBills(billIds);
                    }
                }
                if (billIds.size() > 0) {
                    handleBills(billIds);
                }
                return null;
            });
        }

        String log = String.format("end upgrade UpgradeInvoiceAttachmentV1 cost time %d", System.nanoTime() - startTime);
        logger.info(log);
        result.setLog(log);
        return result;
    }

    private void handleBills(List<String> billIds) {
        // The ids are joined with ',' and the format wraps the result in quotes, so ids 1, 2 and 3
        // become in ('1','2','3').
        String params = billIds.stream().collect(Collectors.joining("','"));
        String fmt = "select fexpense_id,fattach_no,fattach_url,fattach_name," +
                "foriginal_name,fremark,fattach_type,fcreate_time " +
                "from t_rim_attach a inner join t_rim_attach_relation b on ''||a.fid = b.fattach_id where fexpense_id in ('%s');";
        String selectAttach = String.format(fmt, params);

        long startTime = System.nanoTime();
        logger.info("UpgradeInvoiceAttachmentV1 -> handleBills ids: " + params);

        // 查询单据下对应附件
        List<Object[]> newRecords = new ArrayList<>(BATCH_SIZE);
        // Attachments are read from the taxc route while the inserts go to the er route, so the
        // two steps run against separate database routes.
        DB.query(DBRoute.of("taxc"), selectAttach, rs -> {
            while (rs.next()) {
                Long fid = rs.getLong("fexpense_id");
                String attachNo = rs.getString("fattach_no");
                String attachName = rs.getString("fattach_name");
                String foriginal_name = rs.getString("foriginal_name");
                String fattach_type = rs.getString("fattach_type");
                String fattach_url = rs.getString("fattach_url");
                Date fcreate_time = rs.getDate("fcreate_time");
                String fremark = rs.getString("fremark");

                logger.info("UpgradeInvoiceAttachmentV1 -> handleBills billid：" + fid + ", attachNo：" + attachNo );
                // Slot 1 holds 0 as a placeholder that insertNewRecords overwrites with a
                // generated id; the element order matches the insert's column order.
                newRecords.add(new Object[]{fid, 0, attachNo, attachName,
                        foriginal_name, fattach_type, fattach_url, fcreate_time, fremark});
                // 批量写，防止数据太多
                if (newRecords.size() >= BATCH_SIZE) {
                    insertNewRecords(newRecords);
                }

            }
            if (newRecords.size() > 0) {
                insertNewRecords(newRecords);
            }
            return null;
        });

        // Clearing here is what lets the caller keep filling the same list for the next batch.
        billIds.clear();
        logger.info(String.format("UpgradeInvoiceAttachmentV1 -> handleBills cost time : %d", System.nanoTime() - startTime));
    }

    private void insertNewRecords(List<Object[]> newRecords) {
        // One id is generated per pending record, and index j pairs each id with the record at the
        // same position.
        long[] ids = DB.genLongIds(ATTACH_INFO_TABLE_NAME, newRecords.size());
        for (int j = 0; j < ids.length; j++) {
            newRecords.get(j)[1] = ids[j];
        }
        DB.executeBatch(DBRoute.of("er"), INSERT_ATTACH_ENTRY_SQL, newRecords);
        // Clearing lets handleBills keep adding to the same list, with its size check starting
        // again at zero.
        newRecords.clear();
    }
}
