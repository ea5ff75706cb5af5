/*
 * Runs each invoice, invoice-cloud and tips upgrade through the platform's upgrade hook on seeded
 * tables. The tests compare the result rows as List.toString text. The seeds target the single
 * cases each upgrade handles: derived amounts, generated numbers and names, defaulted currencies,
 * copied or masked config, queued attachments and rewritten locale rows. One test points a system
 * property at a second in-memory database to show the config copy lands there.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.er.mservice.TestDb;

/** The invoice, invoice-cloud and tips upgrades, each called as the platform's upgrade runner does. */
class InvoiceUpgradeTest {

    private static String rows(String sql) {
        // Cells print in List.toString form, so a column holding a single space shows as two
        // spaces after the comma.
        return TestDb.rows(sql).toString();
    }

    @Test
    void historyUpComputesNoTaxAmountAndTransportNote() {
        TestDb.run("delete from t_er_invoiceinfo;delete from t_er_invoiceitem;delete from t_er_pubreiminvoiceinfo;delete from t_er_invoiceinfocp;"
                + "insert into t_er_invoiceinfo(fentryid,finvoicetype,ftotalamount,ftaxamount,fairportconstructionfee) values (10,'10',1000,0,50),(11,'1',113,13,0),(12,'1',100,0,0);"
                + "insert into t_er_invoiceitem(fentryid,finvoiceheadentryid,fgoodsname) values (1,11,'*运输服务*客运')");
        new InvoiceInfoHistoryUp().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Entry 10 of type '10' gives 1000 − 0 − 50 airport fee = 950. Entry 11 gives 113 − 13 =
        // 100 and is marked transport through its goods name. Entry 12 gives 100 with note 0.
        // Every entry gets finvoiceischange 1.
        assertEquals("[[10, 950, 1, 1], [11, 100, 1, 1], [12, 100, 0, 1]]", rows("select fentryid,cast(finvoicenotaxamount as int),"
                + "ftransportnote,finvoiceischange from t_er_invoiceinfo order by fentryid"));
    }

    @Test
    void relationNameAndNumberAreRebuilt() {
        TestDb.run("delete from t_er_rel_exp_ratetype;delete from t_er_rel_exp_ratetype_l;delete from t_er_namerflitem;delete from t_er_expenseitem_l;"
                + "delete from t_er_tripexpenseitem_l;delete from t_er_taxclasscode_l;"
                + "insert into t_er_rel_exp_ratetype(fid,fbilltype,fexpenseitemid,ftripitemid,finvoicetype,fratetypeid) values (255,'1',10,0,' ',0),(256,'2',0,20,'10',30);"
                + "insert into t_er_namerflitem values (1,256,'机票','0');insert into t_er_expenseitem_l values ('e1',10,'zh_CN','餐费');"
                + "insert into t_er_tripexpenseitem_l values ('t1',20,'zh_CN','交通费');insert into t_er_taxclasscode_l values ('x1',30,'zh_CN','运输服务')");
        new RelationNameNumberUpgrade().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // The number is the prefix for the bill type followed by the fid in 16-digit hexadecimal,
        // so 255 becomes FF and 256 becomes 100. Type 1 takes the expense item name. Type 2 joins
        // the trip item, the matched name, the invoice type and the tax class.
        assertEquals("[[255, FYXM-00000000000000FF, 餐费], [256, CLXM-0000000000000100, 交通费-完全匹配：机票-发票类型：飞机行程单-税收分类编码：运输服务]]",
                rows("select a.fid,a.fnumber,b.fname from t_er_rel_exp_ratetype a join t_er_rel_exp_ratetype_l b on a.fid=b.fid order by a.fid"));
    }

    @Test
    void invoiceTakesTheCurrencyOfItsReimbursementBill() {
        TestDb.run("delete from t_er_reimbursebill;delete from t_er_invoiceinfo;insert into t_er_reimbursebill(fid,fcurrencyid) values (1,7);"
                + "insert into t_er_invoiceinfo(fentryid,fid,finvoicecurrencyid) values (10,1,0),(11,1,5),(12,3,0)");
        new InoviceCurrencyUpgrade().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Entries of bill 1 take its currency 7, even entry 11, which already had 5. Entry 12's
        // bill 3 does not exist, so it stays 0.
        assertEquals("[[10, 7], [11, 7], [12, 0]]", rows("select fentryid,finvoicecurrencyid from t_er_invoiceinfo order by fentryid"));
    }

    @Test
    void emptyInvoiceCurrencyBecomesRmb() {
        TestDb.run("delete from t_bd_currency;delete from t_bd_currency_l;delete from t_er_invoiceinfo;delete from t_er_invoicepoolinfo;"
                + "insert into t_bd_currency(fid,fnumber,fenable) values (1,'CNY','1');insert into t_bd_currency_l values ('c1',1,'zh_CN','人民币');"
                + "insert into t_er_invoiceinfo(fentryid,finvoicecurrencyid) values (10,0),(11,2);insert into t_er_invoicepoolinfo(fentryid,finvoicecurrencyid) values (40,0)");
        new UpgradeInvoiceCurrencyServiceImpl().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Only zero currencies become CNY's id 1, in both the invoice and the pool tables. Entry
        // 11's currency 2 is kept.
        assertEquals("[[10, 1], [11, 2], [40, 1]]", rows("select fentryid,finvoicecurrencyid from t_er_invoiceinfo "
                + "union all select fentryid,finvoicecurrencyid from t_er_invoicepoolinfo order by 1"));
    }

    @Test
    void goodsNamesAndTaxClassNamesAreJoinedIntoTheHeader() {
        TestDb.run("delete from t_er_invoiceinfo;delete from t_er_invoiceitem;delete from t_er_taxclasscode;delete from t_er_taxclasscode_l;"
                + "insert into t_er_invoiceinfo(fentryid) values (7);insert into t_er_invoiceitem(fentryid,finvoiceheadentryid) select x,6 from system_range(1,4999);"
                // header 7's items fall on both sides of the first page's end
                + "insert into t_er_invoiceitem(fentryid,finvoiceheadentryid,fgoodsname,fgoodscode) values (5000,7,'笔','A1'),(5001,7,'纸','A2');"
                + "insert into t_er_taxclasscode(fid,fmergecode) values (100,'A1');insert into t_er_taxclasscode_l values ('tc1',100,'zh_CN','文具')");
        new UpdateInvoiceGoodsNameAndGoodsName().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Header 7's goods names are joined with a full-width comma. Only A1 has a tax class, so
        // only its name appears.
        assertEquals("[[笔，纸, 文具]]", rows("select finvoicegoodsname,finvoicealltaxcode from t_er_invoiceinfo"));
    }

    @Test
    void cloudConfigIsCopiedWithBlankFirmNameAsSpace() {
        TestDb.run("delete from t_er_kdinvoicecfg;insert into t_er_kdinvoicecfg(fid,ftaxregnum,forgid,ffirmname) values (1,'91X',100,null),(2,'92Y',200,'Kd')");
        new InoviceCloudCfgfromErToSys().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // A null firm name is stored as a single space, and Kd is kept.
        assertEquals("[[1, 91X, 100, [ ]], [2, 92Y, 200, [Kd]]]", rows("select fid,ftaxregnum,forgid,'['||ffirmname||']' from t_er_kdinvoicecfg order by fid"));
    }

    @Test
    void cloudConfigAndExpenseItemsAreCopiedIntoAnOwnSysDatabase() {
        TestDb.run("delete from t_er_kdinvoicecfg;delete from t_er_expenseitem;insert into t_er_kdinvoicecfg(fid,fclients) values (1,'****1234');"
                + "insert into t_er_expenseitem(fid,fnumber) values(7,'FY07')");
        // A separate in-memory database is registered as "sys", so the config copy and the
        // expense-item upgrade write there.
        System.setProperty("db.url.sys", "jdbc:h2:mem:sys;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        try {
            new InoviceCloudCfgfromErToSys().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
            new ExpenseItemUpgradeServiceImpl().afterExecuteSql("1.0", "1", "er", "x.sql");
            // In the sys copy fclients holds a space, and expense item 7 arrives alongside config
            // 1.
            assertEquals("[[1,  , 7]]", TestDb.rows("sys", "select c.fid,fclients,e.fid from t_er_kdinvoicecfg c,t_er_expenseitem e").toString());
        } finally {
            // The property is cleared even when an assertion fails, so later tests run against a
            // single database again.
            System.clearProperty("db.url.sys");
        }
        // on one database the copy would have blanked it
        assertEquals("****1234", TestDb.one("select fclients from t_er_kdinvoicecfg"));
    }

    @Test
    void cloudConfigSecretsAreMasked() {
        TestDb.run("delete from t_er_kdinvoicecfg;insert into t_er_kdinvoicecfg(fid,fclient_secret,fencrypt_key) values (1,'abcdef1234','ab'),(2,null,'')");
        new UpgradeKdInvoiceCloudCfgSenInfo().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // A 10-character client secret is stored as four asterisks plus its last four characters,
        // and key 'ab' becomes "****b". Row 2 ends with a space in both columns.
        assertEquals("[[1, ****1234, ****b], [2,  ,  ]]", rows("select fid,fclients,fclientkey from t_er_kdinvoicecfg order by fid"));
    }

    @Test
    void xhAttachmentsAreCopiedForBillsWithoutAttachments() {
        TestDb.run("delete from t_er_kdinvoicecfg;delete from t_er_reimbursebill;delete from t_er_invoiceattachinfo;delete from t_rim_attach;delete from t_rim_attach_relation;"
                + "insert into t_er_kdinvoicecfg(fid,fenable,fxhenable) values (1,'1','1');"
                + "insert into t_er_reimbursebill(fid,fbillstatus,finvokeinvoicecloud) values (5,'C','1'),(6,'H','1');"
                + "insert into t_rim_attach values (900,'A1','u1','a1.pdf','o1.pdf','r','pdf','2023-06-12 00:00:00'),(901,'A6','u6','n6','o6','r6','pdf',null);"
                + "insert into t_rim_attach_relation values (1,'900','5'),(2,'901','6')");
        new UpgradeInvoiceAttachmentV1().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Only bill 5 gets an attachment row, and bill 6's attachment is not copied. The columns
        // map from the rim attach row as number, name, original name, type, URL and remark.
        assertEquals("[[5, A1, a1.pdf, o1.pdf, pdf, u1, r]]",
                rows("select fid,fattachno,fattachname,foriginalname,fattachtype,fattachurl,fattachremark from t_er_invoiceattachinfo"));
    }

    @Test
    void awsBillsAreQueuedAndTheSyncJobInstalled() {
        TestDb.run("delete from t_er_kdinvoicecfg;delete from t_er_checkingpay;delete from t_er_invattachhb;delete from t_er_invoiceattachinfo;delete from t_sch_job;"
                + "insert into t_er_kdinvoicecfg(fid,fenable,fxhenable) values (1,'1','0');"
                + "insert into t_er_checkingpay(fid,fbillstatus,fbillno,fcompany,finvokeinvoicecloud) values (8,'C','FK-1',10,'1'),(9,'C','FK-2',10,'0')");
        new UpgradeInvoiceAttachmentV2().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Only the bill with finvokeinvoicecloud '1' is queued, with its company, bill number and
        // entity name.
        assertEquals("[[8, 10, FK-1, er_checkingpaybill]]", rows("select * from t_er_invattachhb where fid in (8,9)"));
        // The installed job is found through the schedule that references it.
        assertEquals("em_SyncInvoiceAttachment_SKDP_S", TestDb.one("select fnumber from t_sch_schedule where fjobid in (select fid from t_sch_job)"));
    }

    @Test
    void tipsContentReplacesAllLocaleRowsWithZhCn() {
        TestDb.run("delete from t_er_tipsinfo;delete from t_er_tipsinfo_l;insert into t_er_tipsinfo(fentryid,ftipscontent) values (101,'hello');"
                + "insert into t_er_tipsinfo_l values ('x1',101,'zh_CN','old'),('x2',101,'en_US','hi')");
        new UpgradeTipsTextToMult().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Both old locale rows are replaced by one zh_CN row holding the header's content.
        assertEquals("[[101, zh_CN, hello]]", rows("select fentryid,flocaleid,fmulttipscontent from t_er_tipsinfo_l"));
    }
}
