/*
 * Backfills derived invoice fields in three expense-reimbursement invoice tables on the "er" route
 * during an upgrade. For each table, a first pass reads every header row, computes the amount
 * excluding tax and a transport-note flag from the invoice type, and batch-updates those columns.
 * A second pass then forces the flag to '1' for type '1' invoices whose item lines have a goods
 * name containing 运输服务. The second pass must follow the first for the same table, because the
 * first writes "0" to the flag for every non-transport type. All six passes write their progress
 * messages to one shared UpgradeResult.
 */
package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;

/**
 * @Description:发票云增量升级
 */
public class InvoiceInfoHistoryUp implements IUpgradeService {
    /**
     * Runs after the upgrade SQL script and does not read its parameters. The six DB.query calls
     * run one after another. An exception from any of them leaves this method before the final
     * success log, so the caller gets the exception instead of the result.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning here and never changed, so even a finished run is reported
        // at this level.
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("数据升级已开始。", "InvoiceInfoHistoryUp_0", "fi-er-mservice", new Object[0]));
        // Reads the whole header table with no filter, so every existing row is recomputed and
        // rewritten on each run.
        String erSelectSql = "SELECT FENTRYID,FINVOICEISCHANGE,FINVOICETYPE,FTOTALAMOUNT,FTAXAMOUNT,FAIRPORTCONSTRUCTIONFEE FROM T_ER_INVOICEINFO";
        DB.query(DBRoute.of("er"), erSelectSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                // Rows with these invoice types get FTRANSPORTNOTE "1" in this pass; any other
                // type value, including null, gets "0".
                List<String> transTypes = Arrays.asList(InvoiceTypeEnum.key_10.getValue(), InvoiceTypeEnum.key_9.getValue(), InvoiceTypeEnum.key_20.getValue(), InvoiceTypeEnum.key_16.getValue());
                // Each batch row binds the amount, the flag and the entry id in that order,
                // matching the args arrays built below. FINVOICEISCHANGE is set to '1' on every
                // updated row.
                String updateSql = "UPDATE T_ER_INVOICEINFO SET FINVOICENOTAXAMOUNT = ? ,FTRANSPORTNOTE = ? ,FINVOICEISCHANGE='1' WHERE FENTRYID = ? ";
                // All parameter rows are held in memory and sent as one batch only after the
                // result set is exhausted, so nothing is written while the cursor is still being
                // read.
                List<Object[]> args = new LinkedList<>();
                int i = 1;
                while (resultSet.next()) {
                    String invoiceType = resultSet.getString("FINVOICETYPE");
                    // The amount computed next is total minus tax minus airport construction fee.
                    // For example, a total of 150.00, tax of 10.00 and a fee of 50.00 gives 90.00,
                    // and a total of 110.00, tax of 10.00 and a fee of 0 gives 100.00.
                    boolean isTranNote = transTypes.contains(invoiceType);
                    //不含税金额=价税合计(不含机建费)-税额
                    BigDecimal invoicenotaxamount = resultSet.getBigDecimal("ftotalamount").subtract(resultSet.getBigDecimal("ftaxamount")).subtract(resultSet.getBigDecimal("fairportconstructionfee"));
                    if (invoicenotaxamount == null) {
                        invoicenotaxamount = BigDecimal.ZERO;
                    }
                    Long fentryid = resultSet.getLong("FENTRYID");
                    if (StringUtils.isNotBlank(fentryid)) {
                        // A computed amount that equals zero in value, such as 0.00, is bound as
                        // the string "0" instead of the BigDecimal. The flag is bound as "1" or
                        // "0".
                        args.add(new Object[]{invoicenotaxamount.compareTo(BigDecimal.ZERO) == 0 ? "0" : invoicenotaxamount, isTranNote ? "1" : "0", fentryid});
                        // The counter i advances only for rows added to the batch, so the logged
                        // ordinal counts queued updates, not rows read.
                        result.setLog(String.format(ResManager.loadKDString("开始插入第  %d 条数据 ， fentryid：%s。", "InvoiceInfoHistoryUp_1", "fi-er-mservice", new Object[0]), i++, fentryid));
                    }
                }
                // Skips the batch call when no rows were queued, for example when the table is
                // empty.
                if (!args.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, args);
                }
                // This method does not use the handler's return value; the handler does its work
                // through the batch update.
                return null;
            }
        });
        //明细内包含"运输服务"的也需要补录是否
        DB.query(DBRoute.of("er"), "SELECT A.FENTRYID, A.FINVOICETYPE,B.FGOODSNAME FROM T_ER_INVOICEINFO A LEFT JOIN T_ER_INVOICEITEM B ON A.FENTRYID=B.FINVOICEHEADENTRYID WHERE A.FINVOICETYPE = '1' AND B.FGOODSNAME LIKE '%运输服务%'", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                // Runs after the first pass on the same table, so the '1' written here is not
                // overwritten by the "0" that pass may have set.
                String updateSql = "UPDATE T_ER_INVOICEINFO SET FTRANSPORTNOTE='1' WHERE FENTRYID=?";
                int i = 1;
                // An invoice with several matching item lines appears once per line in the join,
                // so its entry id is queued more than once. Repeating the same update leaves the
                // same final value.
                List<Object[]> args = new LinkedList<>();
                while (resultSet.next()) {
                    Long fentryid = resultSet.getLong("FENTRYID");
                    args.add(new Object[]{fentryid});
                    // Uses a different resource key from the first pass but the same message
                    // format, with its own counter starting at 1.
                    result.setLog(String.format(ResManager.loadKDString("开始插入第  %d 条数据 ， fentryid：%s。", "InvoiceInfoHistoryUp_3", "fi-er-mservice", new Object[0]), i++, fentryid));
                }
                if (!args.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, args);
                }
                return null;
            }
        });
        //更新公共费用
        erSelectSql = "SELECT FENTRYID,FINVOICEISCHANGE,FINVOICETYPE,FTOTALAMOUNT,FTAXAMOUNT,FAIRPORTCONSTRUCTIONFEE FROM T_ER_PUBREIMINVOICEINFO";
        // Same computation, binding and batch update as the first pass, applied to the
        // public-expense header table.
        DB.query(DBRoute.of("er"), erSelectSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                List<String> transTypes = Arrays.asList(InvoiceTypeEnum.key_10.getValue(), InvoiceTypeEnum.key_9.getValue(), InvoiceTypeEnum.key_20.getValue(), InvoiceTypeEnum.key_16.getValue());
                String updateSql = "UPDATE T_ER_PUBREIMINVOICEINFO SET FINVOICENOTAXAMOUNT = ? ,FTRANSPORTNOTE = ? ,FINVOICEISCHANGE='1' WHERE FENTRYID = ? ";
                List<Object[]> args = new LinkedList<>();
                int i = 1;
                while (resultSet.next()) {
                    String invoiceType = resultSet.getString("FINVOICETYPE");
                    boolean isTranNote = transTypes.contains(invoiceType);
                    //不含税金额=价税合计(不含机建费)-税额
                    BigDecimal invoicenotaxamount = resultSet.getBigDecimal("ftotalamount").subtract(resultSet.getBigDecimal("ftaxamount")).subtract(resultSet.getBigDecimal("fairportconstructionfee"));
                    if (invoicenotaxamount == null) {
                        invoicenotaxamount = BigDecimal.ZERO;
                    }
                    Long fentryid = resultSet.getLong("FENTRYID");
                    if (StringUtils.isNotBlank(fentryid)) {
                        // Binds the values in the same order as the UPDATE above: the amount (or
                        // "0"), the flag, then the entry id.
                        args.add(new Object[]{invoicenotaxamount.compareTo(BigDecimal.ZERO) == 0 ? "0" : invoicenotaxamount, isTranNote ? "1" : "0", fentryid});
                        result.setLog(String.format(ResManager.loadKDString("开始插入第  %d 条数据 ， fentryid：%s。", "InvoiceInfoHistoryUp_1", "fi-er-mservice", new Object[0]), i++, fentryid));
                    }
                }
                if (!args.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, args);
                }
                return null;
            }
        });
        //明细内包含"运输服务"的也需要补录是否
        DB.query(DBRoute.of("er"), "SELECT A.FENTRYID, A.FINVOICETYPE,B.FGOODSNAME FROM T_ER_PUBREIMINVOICEINFO A LEFT JOIN T_ER_PUBREIMINVOICEITEM B ON A.FENTRYID=B.FINVOICEHEADENTRYID WHERE A.FINVOICETYPE = '1' AND B.FGOODSNAME LIKE '%运输服务%'", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                // Matches rows joined from T_ER_PUBREIMINVOICEITEM, not the item table used for
                // the other two header tables.
                String updateSql = "UPDATE T_ER_PUBREIMINVOICEINFO SET FTRANSPORTNOTE='1' WHERE FENTRYID=?";
                int i = 1;
                List<Object[]> args = new LinkedList<>();
                while (resultSet.next()) {
                    Long fentryid = resultSet.getLong("FENTRYID");
                    args.add(new Object[]{fentryid});
                    result.setLog(String.format(ResManager.loadKDString("开始插入第  %d 条数据 ， fentryid：%s。", "InvoiceInfoHistoryUp_3", "fi-er-mservice", new Object[0]), i++, fentryid));
                }
                if (!args.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, args);
                }
                return null;
            }
        });
        //更新差旅报销
        erSelectSql = "SELECT FENTRYID,FINVOICEISCHANGE,FINVOICETYPE,FTOTALAMOUNT,FTAXAMOUNT,FAIRPORTCONSTRUCTIONFEE FROM T_ER_INVOICEINFOCP";
        // Same computation and update as the first pass, applied to the travel header table
        // T_ER_INVOICEINFOCP.
        DB.query(DBRoute.of("er"), erSelectSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                List<String> transTypes = Arrays.asList(InvoiceTypeEnum.key_10.getValue(), InvoiceTypeEnum.key_9.getValue(), InvoiceTypeEnum.key_20.getValue(), InvoiceTypeEnum.key_16.getValue());
                String updateSql = "UPDATE T_ER_INVOICEINFOCP SET FINVOICENOTAXAMOUNT = ? ,FTRANSPORTNOTE = ? ,FINVOICEISCHANGE='1' WHERE FENTRYID = ? ";
                List<Object[]> args = new LinkedList<>();
                int i = 1;
                while (resultSet.next()) {
                    String invoiceType = resultSet.getString("FINVOICETYPE");
                    boolean isTranNote = transTypes.contains(invoiceType);
                    //不含税金额=价税合计(不含机建费)-税额
                    BigDecimal invoicenotaxamount = resultSet.getBigDecimal("ftotalamount").subtract(resultSet.getBigDecimal("ftaxamount")).subtract(resultSet.getBigDecimal("fairportconstructionfee"));
                    if (invoicenotaxamount == null) {
                        invoicenotaxamount = BigDecimal.ZERO;
                    }
                    Long fentryid = resultSet.getLong("FENTRYID");
                    if (StringUtils.isNotBlank(fentryid)) {
                        args.add(new Object[]{invoicenotaxamount.compareTo(BigDecimal.ZERO) == 0 ? "0" : invoicenotaxamount, isTranNote ? "1" : "0", fentryid});
                        result.setLog(String.format(ResManager.loadKDString("开始插入第  %d 条数据 ， fentryid：%s。", "InvoiceInfoHistoryUp_1", "fi-er-mservice", new Object[0]), i++, fentryid));
                    }
                }
                if (!args.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, args);
                }
                return null;
            }
        });
        //明细内包含"运输服务"的也需要补录是否
        DB.query(DBRoute.of("er"), "SELECT A.FENTRYID, A.FINVOICETYPE,B.FGOODSNAME FROM T_ER_INVOICEINFOCP A LEFT JOIN T_ER_INVOICEITEM B ON A.FENTRYID=B.FINVOICEHEADENTRYID WHERE A.FINVOICETYPE = '1' AND B.FGOODSNAME LIKE '%运输服务%'", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                // The travel header table is joined against T_ER_INVOICEITEM, the same item table
                // the first header table uses, not the public-expense item table.
                String updateSql = "UPDATE T_ER_INVOICEINFOCP SET FTRANSPORTNOTE='1' WHERE FENTRYID=?";
                int i = 1;
                List<Object[]> args = new LinkedList<>();
                while (resultSet.next()) {
                    Long fentryid = resultSet.getLong("FENTRYID");
                    args.add(new Object[]{fentryid});
                    result.setLog(String.format(ResManager.loadKDString("开始插入第  %d 条数据 ， fentryid：%s。", "InvoiceInfoHistoryUp_3", "fi-er-mservice", new Object[0]), i++, fentryid));
                }
                if (!args.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateSql, args);
                }
                return null;
            }
        });
        // Reached only after all six passes return without throwing. This is the last log written
        // into the result before it is returned.
        result.setLog(ResManager.loadKDString("数据升级已完成，数据升级成功。", "InvoiceInfoHistoryUp_6", "fi-er-mservice", new Object[0]));
        return result;
    }
}
