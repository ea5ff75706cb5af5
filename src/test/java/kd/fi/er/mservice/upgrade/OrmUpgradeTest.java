/*
 * Each test seeds the tables one service reads, runs the service once with fixed arguments, and
 * compares the rows it leaves. Fixtures give each lookup branch its own row, for example a payer
 * with a company, one without, and a missing user, so a single query checks every branch. Most
 * services report through afterExecuteSqlWithResult; the last test uses afterExecuteSql and reads
 * the log from the returned map.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.er.mservice.TestDb;
import kd.fi.er.mservice.upgrade.permission.ErEntityOperatePermissionUpgrade;

/** Upgrades working through the ORM, metadata, scheduler and permission services, as the upgrade runner calls them. */
class OrmUpgradeTest {

    /**
     * Gives a row list in its toString form, so the expected rows can be written as one literal.
     */
    private static String rows(String sql) {
        return TestDb.rows(sql).toString();
    }

    @Test
    void fillsPayeeCreateOrgFromPayerOrCreatorCompany() {
        TestDb.run("delete from t_org_org;delete from t_sec_user;delete from t_sec_userposition;delete from t_er_payeer;"
                + "insert into t_org_org(fid,fparentid,fiscompany) values(200,100000,'1'),(201,200,'0'),(300,100000,'1');"
                + "insert into t_sec_user(fid) values(11),(12),(13);"
                + "insert into t_sec_userposition(fentryid,fid,fdptid,fispartjob) values(111,11,300,'1'),(112,11,201,'0'),(121,12,300,'0');"
                + "insert into t_er_payeer(fid,fisemployee,fpayerid,fcreatorid,fcreateorgid)"
                + " values(1,'1',11,12,0),(2,'0',0,12,0),(3,'1',13,12,0),(4,'1',99,0,0),(5,'1',11,12,300)");
        // Payee 1: payer 11's main post is in dept 201, which is not a company, so it walks up to
        // company 200; the part-time post in 300 is ignored. Payee 2 is not an employee and takes
        // creator 12's company 300. Payee 4's payer 99 does not exist, giving 100000. Payee 5
        // already had 300 and keeps it.
        new ErPayeeDataUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // payee 3: the payer without a company maps to 100000, so the creator's company is not used
        assertEquals("[[1, 200], [2, 300], [3, 100000], [4, 100000], [5, 300]]", rows("select fid,fcreateorgid from t_er_payeer order by fid"));
        // payer 0, creator 0 and the missing user 99 read as null, yet are saved back as they were
        assertEquals("[[1, 11, 12], [2, 0, 12], [3, 13, 12], [4, 99, 0], [5, 11, 12]]", rows("select fid,fpayerid,fcreatorid from t_er_payeer order by fid"));
    }

    @Test
    void copiesTripRequestTrialOrgsAsLoanBillOnesWithNewNumbers() {
        TestDb.run("delete from t_er_trialorg;delete from t_er_trialorgentry;delete from t_cr_coderulesn;"
                + "insert into t_er_trialorg(fid,fnumber,ffunction) values(1,'T-1','er_tripreqbill'),(2,'T-2','er_dailyreimbursebill');"
                + "insert into t_er_trialorgentry(fentryid,fid,fseq,ftrialorgid) values(11,1,1,200),(12,1,2,300),(21,2,1,200)");
        // Trial org 1 serves er_tripreqbill, so it is copied with both entries as an er_loanbill
        // trial org under a newly generated number. Trial org 2 serves er_dailyreimbursebill and
        // is not copied. The code-rule serial table is cleared first, and the copy gets
        // er_trialorg-000001.
        new TrialOrgDataUpdateServiceImpl().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        assertEquals("[[T-1, er_tripreqbill, 1, 200], [T-1, er_tripreqbill, 2, 300], [T-2, er_dailyreimbursebill, 1, 200],"
                + " [er_trialorg-000001, er_loanbill, 1, 200], [er_trialorg-000001, er_loanbill, 2, 300]]",
                rows("select fnumber,ffunction,e.fseq,ftrialorgid from t_er_trialorg t join t_er_trialorgentry e on e.fid=t.fid order by t.fid,e.fseq"));
    }

    @Test
    void fillsEmptyInvoiceCloudFirmNamesFromOrg() {
        TestDb.run("delete from t_org_org;delete from t_er_kdinvoicecfg;"
                + "insert into t_org_org(fid,ffirmname) values(10,'ACME'),(20,' ');"
                + "insert into t_er_kdinvoicecfg(fid,forgid,ffirmname) values(1,10,''),(2,10,'Own'),(3,20,'')");
        new UpgradeErKdInvoiceCloudCfgData().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Config 1 had an empty name and takes ACME from org 10. Config 2 keeps Own. Config 3's
        // org 20 has only a blank firm name, so it stays empty.
        assertEquals("[[ACME], [Own], []]", rows("select ffirmname from t_er_kdinvoicecfg order by fid"));
    }

    @Test
    void movesAttachmentSyncScheduleToOneRunInThreeHours() {
        TestDb.run("delete from t_sch_schedule;insert into t_sch_schedule(fid,fnumber,fplan) values('3BIE3=A/UN90','em_SyncInvoiceAttachment_SKDP_S','x')");
        // Expected start is three hours from now; it is taken before the call, so the service's
        // own clock reads slightly later.
        long start = System.currentTimeMillis() + 3 * 3600_000L;
        // The log reports one updated schedule row, the only one seeded.
        assertEquals("update result: 1", new UpgradeInvoiceAttachmentFixStartTime().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql").getLog());
        java.sql.Timestamp at = (java.sql.Timestamp) TestDb.one("select fstarttime from t_sch_schedule");
        // Allows one minute of drift between the test's clock and the service's.
        assertTrue(Math.abs(at.getTime() - start) < 60_000L);
        // The plan is a cron-style expression (second, minute, hour, day, month, ?, year) built
        // from the start time, so it matches one moment in one year.
        assertEquals(new java.text.SimpleDateFormat("s m H d M ? yyyy").format(at), TestDb.one("select fplan from t_sch_schedule"));
    }

    @Test
    void addsMissingComboInvoiceTypesOnce() {
        TestDb.run("delete from t_er_invoicetype;delete from t_er_invoicetype_l;"
                + "insert into t_er_invoicetype(fid,fmasterid,fnumber) values(1,1,'1'),(2,2,'10')");
        assertTrue(new UpgradeInvoiceTypeEKServiceImpl().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql").isSuccess());
        // Numbers 1 and 10 already exist. The four added types each have fid equal to fmasterid,
        // status C, enabled, not default, and a zh_CN name. The sort is on the text of the number,
        // so 9 comes after 20.
        assertEquals("[[11, true, C, 1, 0, zh_CN, 其他票据], [16, true, C, 1, 0, zh_CN, 客运汽车票], [20, true, C, 1, 0, zh_CN, 轮船票],"
                + " [9, true, C, 1, 0, zh_CN, 火车票]]", rows("select t.fnumber,t.fid=t.fmasterid,fstatus,fenable,fisdefault,flocaleid,fname"
                + " from t_er_invoicetype t join t_er_invoicetype_l l on l.fid=t.fid order by t.fnumber"));
    }

    @Test
    void addsApplyAndControlDetailsByItemControlMethod() {
        TestDb.run("delete from t_er_expenseitem;delete from t_er_reimctlapplybill;delete from t_er_applydetail;delete from t_er_reimctldetail;"
                + "insert into t_er_expenseitem(fid,freimburseamountctlmethod) values(7,'E'),(8,'C');"
                + "insert into t_er_reimctlapplybill(fid,fexpenseitem,fapplyamount,fquarter1,fquarter2,fquarter4,fjanuaryamount,fdecemberamount,"
                + "femployee,fcompanyid,freimbursecontrolcomany,feffectivedate) values(1,0,120,30,30,30,10,110,5,200,201,'2023-07-01'),"
                + "(2,7,500,100,200,50,0,0,5,200,201,'2024-01-01'),(3,8,80,0,0,0,0,0,5,200,201,'2022-01-01'),(4,0,9,0,0,0,0,0,5,200,201,'2022-01-01'),"
                + "(5,9,60,0,0,0,60,0,5,200,201,'2021-01-01');"
                + "insert into t_er_applydetail(fentryid,fid) values(41,4)");
        // Bill 4 already has apply detail 41, so no detail is added and no control row is made for
        // it. Detail 41 keeps its default zero values.
        new UpgradeReimctlEntryHistoryServiceImpl().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Each added detail has fseq 1. Its entry company 201 comes from freimbursecontrolcomany,
        // its cost company 200 from fcompanyid, and its current amount is the bill's apply amount.
        assertEquals("[[1, 1, 201, 200, 120.0000000000, 0], [2, 1, 201, 200, 500.0000000000, 0], [3, 1, 201, 200, 80.0000000000, 0], [4, 0, 0, 0, 0E-10, 0],"
                + " [5, 1, 201, 200, 60.0000000000, 0]]",
                rows("select fid,fseq,fentrycompany,fentrycostcompany,fcurrexpenseamount,fquotetype from t_er_applydetail order by fid"));
        // months summed (A, also for item 9 that no longer exists), quarters summed (E), apply amount (C)
        assertEquals("[[1, 2023, 120.0000000000], [2, 2024, 350.0000000000], [3, 2022, 80.0000000000], [5, 2021, 60.0000000000]]",
                rows("select fid,freimctldatayear,freimctltotalamount from t_er_reimctldetail order by fid"));
    }

    @Test
    void grantsNewOperationItemsToRolesHoldingTheEntityItem() {
        TestDb.run("delete from t_perm_roleperm;insert into t_perm_roleperm(fid,froleid,fentityid,fpermitemid,fstrategyentryid)"
                + " values(1,501,'er_payeer','47150e89000000ac',3),(2,502,'er_tripreqbill','4715e1f1000000ac',3)");
        new ErEntityOperatePermissionUpgrade().afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
        // Role 501 holds the seeded item on er_payeer and gains six new rows, seven in all. Role
        // 502 holds a different item on er_tripreqbill and gains none.
        assertEquals("[[501, er_payeer, 7], [502, er_tripreqbill, 1]]",
                rows("select froleid,fentityid,count(*) from t_perm_roleperm group by froleid,fentityid order by 1"));
    }

    @Test
    void expenseItemUpgradeReportsThroughMap() {
        TestDb.run("delete from t_er_expenseitem;delete from t_er_expenseitem_l;insert into t_er_expenseitem(fid,fnumber) values(7,'FY07');"
                + "insert into t_er_expenseitem_l(fpkid,fid,flocaleid,fname) values('7a',7,'zh_CN','差旅费')");
        // Here the map-returning afterExecuteSql is called, not afterExecuteSqlWithResult.
        Map<String, Object> result = new ExpenseItemUpgradeServiceImpl().afterExecuteSql("1.0", "1", "er", "x.sql");
        assertEquals("费用项目升级执行完毕", result.get("log"));
        // The seeded item and its name are read back unchanged.
        assertEquals("[[7, FY07, 差旅费]]", rows("select e.fid,fnumber,fname from t_er_expenseitem e join t_er_expenseitem_l l on l.fid=e.fid"));
    }
}
