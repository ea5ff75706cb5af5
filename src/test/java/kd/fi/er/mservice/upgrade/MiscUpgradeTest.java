/*
 * Runs upgrade services that each rewrite one or a few tables, calling them with fixed version,
 * app and script arguments, and checks the rows they leave. Each test first deletes and reseeds
 * every table it reads through TestDb, so no test depends on another's data. Results are compared
 * as the toString form of the row lists TestDb returns.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.mservice.TestDb;

/** Upgrade services that fix up single tables, each run as the upgrade runner calls it. */
class MiscUpgradeTest {

    /**
     * Turns the row list into text such as [[2]], so a whole result set can be checked against one
     * literal.
     */
    private static String rows(String sql) {
        return TestDb.rows(sql).toString();
    }

    @Test
    void deletesTrackerRowsOfLoanBillDsTable() {
        // Table id 555 belongs to er_loanbill_ds and 556 to er_dailyloanbill, so tracker rows 1
        // and 3 point at the first and row 2 at the second.
        TestDb.run("delete from t_meta_entityinfo;delete from t_botp_billtracker;"
                + "insert into t_meta_entityinfo(fentitykey,ftableid) values('er_loanbill_ds',555),('er_dailyloanbill',556);"
                + "insert into t_botp_billtracker(fid,fttableid) values(1,555),(2,556),(3,555)");
        // This service does its work in beforeExecuteSqlWithResult; most of the others here use
        // the after hook.
        new DeleteLoanBillDsRelationUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Only tracker row 2 survives, because it is the only one whose fttableid is not 555.
        assertEquals("[[2]]", rows("select fid from t_botp_billtracker"));
    }

    @Test
    void addsReimburseLevelToDimensionsStandardsAndBillSettings() {
        // Standard types 1 and 2 get a dimension row and type 3 does not, so fee standard 14 of
        // type 3 keeps its dimension unchanged.
        TestDb.run("delete from t_er_standard_type;delete from t_er_standard_select_dim;delete from t_er_reimburselevel_l;"
                + "delete from t_er_fee_standard;delete from t_er_bill_setting;delete from t_er_bill_setting_entry;"
                + "insert into t_er_standard_type(fid,fnumber) values(1,'travel_bill'),(2,'meal'),(3,'expense');"
                + "insert into t_er_reimburselevel_l(fpkid,fid,flocaleid,fname) values(771,77,'zh_CN','L1');"
                + "insert into t_er_fee_standard(fid,fstardardtype,freimburselevel,fdimension) values(10,2,77,'A'),(13,1,77,' '),(14,3,77,'B');"
                + "insert into t_er_bill_setting(fid,fbizitem) values(20,1),(21,2);"
                + "insert into t_er_bill_setting_entry(fentryid,fid,ffieldnumber) values(211,21,'expenseentryentity.reimburselevel')");
        new FeeStandDataUpgrade().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Only types 1 and 2 get a select-dimension row; type 3 (expense) gets none.
        assertEquals("[[1, 1842877931492458496], [2, 1842877733848465408]]",
                rows("select fid,fbasedataid from t_er_standard_select_dim order by fid"));
        // Reimburse level 77 is named L1. Standard 10 goes from A to A;L1. Standard 13 had only a
        // blank, so it becomes L1 with no separator. Standard 14 stays B.
        assertEquals("[[A;L1], [L1], [B]]", rows("select fdimension from t_er_fee_standard order by fid"));
        // Bill setting 20 had no entries and gets a reimburse-level header field at fseq 1, not
        // required, hidden and not locked. Setting 21 already held a reimburse-level entry and is
        // not checked.
        assertEquals("[[20, 1, reimburselevel_bill, field, 0, 1, 0, 单据头.报销级别]]", rows("select fid,fseq,ffieldnumber,"
                + "ffieldtype,fmustinput,fhidden,flock,ffieldname from t_er_bill_setting_entry where fid=20"));
        // with no business item left there is nothing to add, and the upgrade still succeeds
        TestDb.run("delete from t_er_standard_type where fnumber <> 'expense'");
        // This second run only checks that the service reports success; the rows are not read
        // again.
        assertTrue(new FeeStandDataUpgrade().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql").isSuccess());
    }

    @Test
    void insertsFiveQuickReimConfigsUnderRootOrg() {
        TestDb.run("delete from t_er_quickreimconfig;delete from t_er_quickreimconfig_l");
        new InsertQuickReimConfigUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Sorting by the first column puts fybx001 before jcl001. Both are their own master record
        // (fmasterid equals fid), in status C, enabled, under org 100000 with control strategy 5.
        assertEquals("[[fybx001, er_dailyreimbursebill_mob, C, 1, 100000, 5, 费用报销], [jcl001, er_trip_recordbill_mob, C, 1, 100000, 5, 记差旅]]",
                rows("select c.fnumber,c.fsrcformid,c.fstatus,c.fenable,c.forgid,c.fctrlstrategy,l.fname from t_er_quickreimconfig c"
                        + " join t_er_quickreimconfig_l l on l.fid=c.fid where c.fmasterid=c.fid and c.fnumber in ('fybx001','jcl001') order by 1"));
        // Only two of the five configs are checked field by field; the rest are only counted.
        assertEquals(5L, TestDb.one("select count(*) from t_er_quickreimconfig"));
    }

    @Test
    void setsNoInvoiceOnSubsidyTripItems() {
        TestDb.run("delete from t_er_tripexpenseitem;"
                + "insert into t_er_tripexpenseitem(fid,fattribute,fnoinvoice) values(1,'1','0'),(2,'0','0')");
        new TripExpenseAtributeHistoryDateUp().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Item 1 has fattribute 1 and its fnoinvoice is set to 1. Item 2 has fattribute 0 and
        // keeps 0.
        assertEquals("[[1, 1], [2, 0]]", rows("select fid,fnoinvoice from t_er_tripexpenseitem order by fid"));
    }

    @Test
    void fillsPayerAccountNameFromDefaultBank() {
        TestDb.run("delete from t_er_checkingpay;delete from t_bd_customerbank;delete from t_bd_customerbank_l;"
                + "delete from t_bd_accountbanks;delete from t_bd_accountbanks_l;delete from t_bd_supplierbank;"
                + "insert into t_er_checkingpay(fid,fpayertype,fpayerid,fpayeraccountname) values(1,'bd_customer',5,' '),"
                + "(2,'bos_org',100000,' '),(3,'bd_supplier',7,' '),(4,'bd_customer',5,'');"
                + "insert into t_bd_customerbank(fentryid,fid,fisdefault) values(50,5,'1'),(51,5,'0');"
                + "insert into t_bd_customerbank_l(fpkid,fentryid,flocaleid,faccountname) values(501,50,'zh_CN','ACME'),(511,51,'zh_CN','Other');"
                + "insert into t_bd_accountbanks(fid,fcompanyid,fisdefaultrec) values(60,100000,'1');"
                + "insert into t_bd_accountbanks_l(fpkid,fid,flocaleid,facctname) values(601,60,'zh_CN','HQ')");
        // Row 1 takes ACME from customer 5's default bank entry 50, not Other from entry 51. Row 2
        // takes HQ from the default receiving account of company 100000. Row 3 stays blank because
        // supplier 7 has no bank rows. Row 4 has the same customer but an empty name rather than a
        // single space, and it stays empty.
        new UpgradeCheckingPayAddPayerAccountName().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        assertEquals("[[ACME], [HQ], [ ], []]", rows("select fpayeraccountname from t_er_checkingpay order by fid"));
    }

    @Test
    void recomputesRecentCheckingPayTotalsAndTicketEntries() {
        TestDb.run("delete from t_er_checkingpay;delete from t_er_checkingpayentry;delete from t_er_planecheckingbill;"
                + "delete from t_er_hotelcheckingbill;delete from t_er_traincheckingbill;delete from t_er_traincheckingbill_a;"
                + "delete from t_er_vehiclecheckingbill;delete from t_er_mealcheckingbill;"
                + "insert into t_er_checkingpay(fid,fcreatetime) values(1,DATEADD('DAY',-1,CURRENT_TIMESTAMP)),(2,DATEADD('DAY',-40,CURRENT_TIMESTAMP));"
                + "insert into t_er_checkingpayentry(fentryid,fid,fcheckingbillnum,fserviceitem) values(11,1,'P1','TICKET'),(12,1,'H1','TICKET'),(21,2,'P2','TICKET');"
                + "insert into t_er_planecheckingbill(fid,fpaybillid,fordernum,fticketprice,ffuelprice,fendorsementamount,fservicefee)"
                + " values(101,1,'P1',800,50,0,10),(109,1,'P9',300,0,100,0),(102,2,'P2',100,0,0,0);"
                + "insert into t_er_hotelcheckingbill(fid,fpaybillid,fordernum,ftotalamount,fservicefee) values(201,1,'H1',500,20)");
        // the work runs on a thread pool; the service returns once every batch has ended
        new UpgradeCheckingpaybillAmountImpl().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Bill 1: plane total 1150 = ticket plus fuel over both of its plane bills (800 + 50 +
        // 300). The endorsement total is 100. Hotel is 500 less its 20 fee, giving 480. The fee
        // total is 10 + 20 = 30. Bill 2 was created 40 days ago, falls outside the recomputed
        // window and stays at zero.
        assertEquals("[[1150, 100, 480, 30], [0, 0, 0, 0]]", rows("select cast(fplanetotalamount as int),cast(frplanetotalamount as int),"
                + "cast(fhoteltotalamount as int),cast(fservicetotalamount as int) from t_er_checkingpay order by fid"));
        // Entry 11 matches plane order P1 and gets 800 and 50 with operation type 2. Entry 12
        // matches hotel order H1 and gets type 1. Entry 21 belongs to the old bill and keeps a
        // single-space type. Plane order P9 has no entry, yet still counts in the totals.
        assertEquals("[[800, 50, 2], [0, 0, 1], [0, 0,  ]]", rows("select cast(fticketprice as int),cast(ffuelprice as int),"
                + "foperationtype from t_er_checkingpayentry order by fentryid"));
    }

    @Test
    void marksSupplierBizInfoToSyncApplyBillType() {
        TestDb.run("delete from t_er_biz_info;"
                + "insert into t_er_biz_info(fid,fnumber,fsyncapplybilltype) values(1,'ctrip',null),(2,'ly','0'),(3,'other',null)");
        new UpgradeErBizInfoServiceImpl().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Row 1 (ctrip, null) becomes 1. Row 2 (ly) keeps its 0. Row 3 (other) stays null.
        assertEquals("[[1], [0], [null]]", rows("select fsyncapplybilltype from t_er_biz_info order by fid"));
    }

    @Test
    void renumbersExpenseItem100015PastClashes() {
        TestDb.run("delete from t_er_tripexpenseitem;"
                + "insert into t_er_tripexpenseitem(fid,fnumber,flongnumber) values(100015,'005','x'),(1,'005','005'),(2,'006','006')");
        new UpgradeExpenseItemInitData().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Item 100015 starts as 005. That number is taken by item 1, and 006 by item 2, so it
        // lands on 007. Its long number is reset to match.
        assertEquals("[[007, 007]]", rows("select fnumber,flongnumber from t_er_tripexpenseitem where fid=100015"));
    }

    @Test
    void rebuildsTaxClassCodeLongNumbers() {
        TestDb.run("delete from t_er_taxclasscode;insert into t_er_taxclasscode(fid,fparentid,fnumber,flongnumber)"
                + " values(1,0,'10','10'),(2,1,'01','x'),(3,2,'02','y'),(4,99,'03','z')");
        // This run passes sys as the app argument rather than er.
        new UpgradeLongNumber().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
        // Long numbers are rebuilt along the parent chain and joined with dots: 10, then 10.01,
        // then 10.01.02. Row 4's parent 99 does not exist, so it keeps z.
        assertEquals("[[10], [10.01], [10.01.02], [z]]", rows("select flongnumber from t_er_taxclasscode order by fid"));
    }
}
