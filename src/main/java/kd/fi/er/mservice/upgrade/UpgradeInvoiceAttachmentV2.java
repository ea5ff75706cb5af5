/*
 * Upgrade step that feeds existing expense bills into the attachment flow when they use the
 * invoice cloud but have no row yet in t_er_invoiceattachinfo. For each of twelve bill tables it
 * selects qualifying bills in batches of up to 2000 and passes each batch to handleBills. One
 * flag, read once up front, decides the path for every batch. With enableXh set, handleBills
 * copies attachment records from the taxc route into the attachment table through
 * insertNewRecords; otherwise it queues the bills in T_ER_INVATTACHHB, and when an invoice-cloud
 * config exists a scheduled job is also written by insertSchedulePlan. The bill map and the record
 * list are reused buffers that the helpers empty after each flush.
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

public class UpgradeInvoiceAttachmentV2 implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeInvoiceAttachmentV2.class);

    /**
     * Upper bound on bills per handleBills call and on attachment rows per insertNewRecords call;
     * each buffer is flushed as soon as its size reaches this value.
     */
    private static final int BATCH_SIZE = 2000;

    private static final String ATTACH_INFO_TABLE_NAME = "t_er_invoiceattachinfo";

    /**
     * The column order fixes the element order of each row array built in handleBills: bill id,
     * entry id (overwritten in insertNewRecords), attachment number, name, original name, type,
     * url, gather time and remark.
     */
    private static final String INSERT_ATTACH_ENTRY_SQL = "insert into " + ATTACH_INFO_TABLE_NAME
        + "(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) values "
        + "(?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * One queued bill per row: bill id, cost-company id, bill number and the entity name of the
     * table it came from.
     */
    private static final String INSERT_HISTORY_BILL_SQL =
        "insert into T_ER_INVATTACHHB" + "(fid," + "fcostcompany, fbillno, "
            + "fentityname) values" + "(?, ?, ?, ?);";

    /**
     * The four parameters are not read. The returned result carries only the log line naming the
     * mode, and exceptions from the queries or inserts are not caught here.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        logger.info("start upgrade UpgradeInvoiceAttachmentV2");
        long startTime = System.nanoTime();
        // Maps each bill table to {entity name, table joined on fid whose finvokeinvoicecloud flag
        // is tested, cost-company column}. For example, t_er_checkingpay reads its company from
        // fcompany instead of fcostcompanyid. HashMap iteration gives no fixed table order.
        Map<String, String[]> tableIds = new HashMap<String, String[]>(){{
            put("t_er_dailyreimbursebill", new String[]{"er_dailyreimbursebill", "t_er_dailyreimbursebill", "fcostcompanyid"});
            put("t_er_reimbursebill", new String[]{"er_tripreimbursebill", "t_er_reimbursebill", "fcostcompanyid"});
            put("t_er_pubreimbill", new String[]{"er_publicreimbursebill", "t_er_pubreimbill", "fcostcompanyid"});
            put("t_er_contractbill", new String[]{"er_contractbill", "t_er_contractbill_S", "fcostcompanyid"});
            put("t_er_dailyloanbill", new String[]{"er_dailyloanbill", "t_er_dailyloanbill", "fcostcompanyid"});
            put("t_er_dailyapplybill", new String[]{"er_dailyapplybill", "t_er_dailyapplybill", "fcostcompanyid"});
            put("t_er_prepaybill", new String[]{"er_prepaybill", "t_er_prepaybill", "fcostcompanyid"});
            put("t_er_applyprojectbill", new String[]{"er_applyprojectbill", "t_er_applyprojectbill_s", "fcostcompanyid"});
            put("t_er_costestimatebill", new String[]{"er_costestimatebill", "t_er_costestimatebill", "fcostcompanyid"});
            put("t_er_withholdingbill", new String[]{"er_withholdingbill", "t_er_withholdingbill", "fcostcompanyid"});
            put("t_er_checkingpay", new String[]{"er_checkingpaybill", "t_er_checkingpay", "fcompany"});
            put("T_ER_ReqBill", new String[]{"er_tripreqbill", "T_ER_ReqBill_a", "FCostCompanyID"});
        }};
        // Read once, so every batch of every table takes the same branch in handleBills and the
        // logged mode matches what was done.
        boolean enableXh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        logger.info("UpgradeInvoiceAttachmentV2 current use :" + (enableXh ? "xh" : "aws"));
        result.setLog("UpgradeInvoiceAttachmentV2 current use :" + (enableXh ? "xh" : "aws"));
        String fmt = "select a.fid,a.%s,a.fbillno from %s as a inner join %s as b on a.fid = b.fid " +
                "where a.fbillstatus not in ('H', 'I') and b.finvokeinvoicecloud = '1' and a.fid not in (select c.fid from t_er_invoiceattachinfo as c)";
        for (Map.Entry<String, String[]> entry : tableIds.entrySet()) {
            String tableName = entry.getKey();
            String[] entryValue = entry.getValue();
            String entityName = entryValue[0];
            String costCompany = entryValue[2];
            String joinTableName = entryValue[1];
            String select = String.format(fmt, costCompany, tableName, joinTableName);
            // Keyed by bill id, so a bill id that repeats in the result is kept once, with its
            // last values. handleBills clears the map after each flush, so the same map collects
            // the next batch.
            Map<Long, Object[]> billIds = new HashMap<>(BATCH_SIZE);
            DB.query(DBRoute.of("er"), select, resultSet -> {
                while (resultSet.next()) {
                    Long fid = resultSet.getLong("fid");
                    // Read by the same column name that went into the select list, so each table's
                    // own company column is used.
                    Long costCompanyId = resultSet.getLong(costCompany);
                    String billNo = resultSet.getString("fbillno");
                    billIds.put(fid, new Object[]{costCompanyId, billNo});

                    // Flushing inside the cursor loop keeps at most 2000 bills in memory; the map
                    // is empty again after the call.
                    if (billIds.size() >= BATCH_SIZE) {
                        handleBills(billIds, entityName, enableXh);
                    }
                }
                // Flushes the remainder; when no bill qualifies, handleBills is not called for
                // this table.
                if (billIds.size() > 0) {
                    handleBills(billIds, entityName, enableXh);
                }
                return null;
            });
        }
        // 如果有发票云配置，且没有启用小花，则添加数据同步定时任务
        boolean existConfig = KingdeeInvoiceCloudConfig.existConfig();
        if (!enableXh && existConfig) {
            // A failed insert is only logged and does not change the returned result.
            boolean success = insertSchedulePlan();
            if (!success) {
                logger.info("UpgradeInvoiceAttachmentV2 insert schedule plan failed.");
            }
        }

        long endTime = System.nanoTime();
        // The elapsed value is logged in nanoseconds, taken straight from the nanoTime difference.
        logger.info(String.format("end upgrade UpgradeInvoiceAttachmentV2 cost time : %d", (endTime - startTime)));
        return result;
    }

    /**
     * Writes one batch of bill ids to whichever target enableXh selects, then clears billIds; the
     * caller relies on this to restart its batch count.
     */
    private void handleBills(Map<Long, Object[]> billIds, String entityName, boolean enableXh) {
        // 启用小花时直接从发票云库读取附件写入附件表
        if (!enableXh) {
            // 没有启用小花，同步的是aws的数据，保存待处理单据，由后台任务处理
            List<Object[]> bills = billIds.entrySet().stream()
                    .map(e -> new Object[]{e.getKey(), e.getValue()[0], e.getValue()[1], entityName})
                    .collect(Collectors.toList());
            DB.executeBatch(DBRoute.of("er"), INSERT_HISTORY_BILL_SQL, bills);
        }else {
            // The ids are joined with quote-comma-quote so that the ('%s') in the query becomes a
            // quoted list; for example, ids 11 and 12 give in ('11','12').
            String params = billIds.keySet().stream()
                    .map(e->String.valueOf(e))
                    .collect(Collectors.joining("','"));
            // fexpense_id holds the bill id, and the relation's fattach_id is compared with the
            // attachment's fid after concatenation turns that fid into text.
            String fmt = "select fexpense_id,fattach_no,fattach_url,fattach_name,foriginal_name,fremark,fattach_type,fcreate_time" +
                    " from t_rim_attach a inner join t_rim_attach_relation b on ''||a.fid = b.fattach_id where fexpense_id in ('%s');";
            String selectAttach = String.format(fmt, params);
            logger.info("UpgradeInvoiceAttachmentV2 -> handleBills ids: " + params);
            // Sized for one flush; insertNewRecords clears it, so it holds at most 2000 rows at a
            // time.
            List<Object[]> newRecords = new ArrayList<>(BATCH_SIZE);
            DB.query(DBRoute.of("taxc"), selectAttach, resultSet -> {
                while (resultSet.next()) {
                    Long fid = resultSet.getLong("fexpense_id");
                    String attachNo = resultSet.getString("fattach_no");
                    String attachName = resultSet.getString("fattach_name");
                    String foriginal_name = resultSet.getString("foriginal_name");
                    String fattach_type = resultSet.getString("fattach_type");
                    String fattach_url = resultSet.getString("fattach_url");
                    Date fcreate_time = resultSet.getDate("fcreate_time");
                    String fremark = resultSet.getString("fremark");
                    logger.info("UpgradeInvoiceAttachmentV2 -> handleBills billid："+entityName+"-"+fid+", attachNo："+attachNo);
                    // Index 1 (fentryid) is overwritten with a generated id in insertNewRecords
                    // just before the insert.
                    newRecords.add(new Object[]{fid, 0, attachNo, attachName, foriginal_name, fattach_type,
                            fattach_url, fcreate_time, fremark});
                    if (newRecords.size() >= BATCH_SIZE) {
                        insertNewRecords(newRecords);
                    }
                }
                if (newRecords.size() > 0) {
                    insertNewRecords(newRecords);
                }
                return null;
            });
        }
        // Cleared in both branches, so the caller's map starts empty for the next batch.
        billIds.clear();
    }

    /**
     * Requests one id per buffered row and writes id j into row j's fentryid slot. It then inserts
     * the whole list on the er route and empties it for reuse; for example, a full buffer uses
     * 2000 ids in one call.
     */
    private void insertNewRecords(List<Object[]> newRecords) {
        // 生成id
        long[] ids = DB.genLongIds(ATTACH_INFO_TABLE_NAME, newRecords.size());
        for (int j = 0; j < ids.length; j++) {
            // 设置id
            newRecords.get(j)[1] = ids[j];
        }
        DB.executeBatch(DBRoute.of("er"), INSERT_ATTACH_ENTRY_SQL, newRecords);
        newRecords.clear();
    }

    /**
     * Writes the scheduler records on the sys route as one multi-statement script, with a DELETE
     * on the same key before each INSERT so that a rerun leaves a single copy. The script creates
     * the job with its zh_CN name and notification settings, and a schedule with zh_CN and zh_TW
     * names and notification settings. It also creates a schedule entry linking the schedule to
     * the job, and the task definition for TInvoiceAttachUpgradeTask with two localized names; the
     * job row refers to that task definition's key. The boolean from DB.execute is returned as the
     * success flag.
     */
    private boolean insertSchedulePlan() {
        return DB.execute(DBRoute.of("sys"),
                "DELETE FROM T_SCH_JOB WHERE FID = '3BID07AP4L=6';\n" +
                "INSERT INTO T_SCH_JOB(FID,FTASKCLASSNAME,FTASKDEFINEID,FRUNMODE,FRUNBYUSERID,FJOBTYPE,FSTATUS,FNUMBER,FCONCURRENT,FSTRATEGY,FTIMEOUT,FRETRYTIME,FRUNBYLANG,FCANSTOP,FPARAMS,FRUNBYORGID)" +
                " VALUES ('3BID07AP4L=6','kd.fi.er.business.invoicecloud.task.TInvoiceAttachUpgradeTask','3BICF0FBXTZ9','0',1236081998485809152,'BIZ','1','em_invoiceattach_sync_SKDJ_S','1','1',0,0,' ','0','{}',0);\n" +
                "DELETE FROM T_SCH_JOB_L WHERE FPKID = '3BID07AP6GO4';\n" +
                "INSERT INTO T_SCH_JOB_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BID07AP4L=6','3BID07AP6GO4','zh_CN','费用-发票集成-附件同步');\n" +
                "DELETE FROM T_SCH_JOB_N WHERE FID = '3BID07AP4L=6';\n" +
                "INSERT INTO T_SCH_JOB_N(FID,FJOBPRINCIPAL,FOVERTIME,FSUCCESSNOTIFY,FJOBMSGRECEIVER,FMSGCONTENT,FFAILNOTIFY,FNOTIFYTYPE,FCAPTION) " +
                "VALUES ('3BID07AP4L=6',1236081998485809152,'0','0',0,' ','1',' ','调度作业通知');\n" +
                "\n" +
                "DELETE FROM T_SCH_SCHEDULE WHERE FID = '3BIE3=A/UN90';\n" +
                "INSERT INTO T_SCH_SCHEDULE(FTWENTY,FFIVE,FELEVEN,FNINE,FNO,FSUN,FTWO,FEIGHT,FNOV,FPLAN,FWED,FHOST,FTWENTYTWO,FFOUR,FMAR,FSEP," +
                "FENDTIME,FSIX,FMAY,FREPEATMODE,FTHIRTYONE,FBYDAYORWEEK,FTWENTYSEVEN,FTWENTYSIX,FTHIRTEEN,FAUG,FDESC,FFIFTEEN,FTWENTYONE,FBYWEEK," +
                "FTUES,FSEVENTEEN,FSEVEN,FTWENTYFOUR,FMON,FTHIRTY,FTHREE,FFOURTEEN,FJAN,FNINETEEN,FTHUR,FTEN,FFRI,FJOBID,FSTARTTIME,FOCT,FAPR," +
                "FSIXTEEN,FID,FSAT,FONE,FTWENTYEIGHT,FTWENTYTHREE,FTWELVE,FNOWEEK,FSTATUS,FNUMBER,FTWENTYFIVE,FEIGHTEEN,FCYCLENUM,FTWENTYNINE," +
                "FJUL,FDEC,FJUN,FFEB) " +
                "VALUES ('0','0','0','0',' ','0','0','0','0','0 0 0 12 6 ? 2023','0','172.19.81.72','0','0','0','0',{ts'2099-12-31  00:00:00'},'0'," +
                "'0','n','0','d','0','0','0','0','事件不重复','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'," +
                "'3BID07AP4L=6',{ts'2023-06-12  00:00:00'},'0','0','0','3BIE3=A/UN90','0','0','0','0','0',' '," +
                "'1','em_SyncInvoiceAttachment_SKDP_S','0','0',1,'0','0','0','0','0');\n" +
                "DELETE FROM T_SCH_SCHEDULE_L WHERE FPKID = '3BIE3=A/WIN+';\n" +
                "INSERT INTO T_SCH_SCHEDULE_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BIE3=A/UN90','3BIE3=A/WIN+','zh_CN','费用-发票集成-发票云附件历史数据升级');\n" +
                "DELETE FROM T_SCH_SCHEDULE_L WHERE FPKID = '3BIE3=A/WIN/';\n" +
                "INSERT INTO T_SCH_SCHEDULE_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BIE3=A/UN90','3BIE3=A/WIN/','zh_TW','費用-發票集成-發票雲附件歷史數據升級');\n" +
                "DELETE FROM T_SCH_SCHEDULE_N WHERE FID = '3BIE3=A/UN90';\n" +
                "INSERT INTO T_SCH_SCHEDULE_N(FID,FSNOTIFYTYPE,FMSGRECEIVER,FSMSGCONTENT,FSTIMEOUT,FSCHPRINCIPAL,FSSUCCESSNOTIFY,FSFAILNOTIFY) VALUES " +
                "('3BIE3=A/UN90',' ',0,' ','0',0,'0','1');\n" +
                "DELETE FROM T_SCH_SCHEDULE_ENTRY WHERE FENTRYID = '3BIE3=A/UN91';\n" +
                "INSERT INTO T_SCH_SCHEDULE_ENTRY(FID,FJOBNUMBER,FENTRYID,FSEQ) VALUES ('3BIE3=A/UN90','3BID07AP4L=6','3BIE3=A/UN91',1);\n" +
                "\n" +
                "DELETE FROM T_SCH_TASKDEFINE WHERE FID = '3BICF0FBXTZ9';\n" +
                "INSERT INTO T_SCH_TASKDEFINE(FID,FCLASSNAME,FAPPID,FNUMBER) " +
                "VALUES ('3BICF0FBXTZ9','kd.fi.er.business.invoicecloud.task.TInvoiceAttachUpgradeTask','em','er_syncInvoiceAttachment');\n" +
                "DELETE FROM T_SCH_TASKDEFINE_L WHERE FPKID = '3BICF0FBVYKA';\n" +
                "INSERT INTO T_SCH_TASKDEFINE_L(FID,FPKID,FLOCALEID,FNAME) VALUES ('3BICF0FBXTZ9','3BICF0FBVYKA','zh_CN','费用-发票集成-同步附件');\n" +
                "DELETE FROM T_SCH_TASKDEFINE_L WHERE FPKID = '3BICF0FBVYKB';\n" +
                "INSERT INTO T_SCH_TASKDEFINE_L(FID,FPKID,FLOCALEID,FNAME) VALUES " +
                "('3BICF0FBXTZ9','3BICF0FBVYKB','zh_TW','費用-發票集成-同步附件');"
        );
    }
}
