/*
 * Seeds share, public reimbursement, contract and write-off tables, runs one amount upgrade per
 * test through the up helper, and reads the computed columns back through num or TestDb.rows. Two
 * tests add more than 100,000 filler bills with zero amounts so the services must handle that many
 * ids; their assertions only read the hand-made rows with ids below 1000.
 */
package kd.fi.er.mservice.upgrade;

import static kd.fi.er.mservice.TestDb.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.mservice.TestDb;

/** The amount and link upgrades of reimbursement, share and write-off data, run as the platform does. */
class ReimAmountUpgradeTest {

    private static UpgradeResult up(IUpgradeService service) {
        // Runs the after-SQL hook with the same fixed version, app and script arguments every test
        // uses.
        return service.afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
    }

    /** The first column of the first row as a number. */
    private static double num(String sql) {
        // The column must come back as BigDecimal; a null cell or an integer column fails here.
        // Integer ids are read with TestDb.one instead.
        return ((BigDecimal) TestDb.one(sql)).doubleValue();
    }

    @Test
    void approveTaxSplitsTaxByShareRateAndConvertsNetAmount() {
        run("delete from t_bd_currency;delete from t_er_expensesharebill;delete from t_er_expensesharewait;"
                + "insert into t_bd_currency (fid, famtprecision) values (7, 0);"
                + "insert into t_er_expensesharebill (fid, fsumsharerate, fcurrencyid) values (1, 33.335, 0), (2, null, 0), (3, 50, 7);"
                + "insert into t_er_expensesharewait (fdetailid, fid, fexchangerate, fquotetype, fapprovetax, fthisapproveamount) values"
                + " (11, 1, 1, '0', 10, 100), (12, 2, 1, '0', 10, 100), (13, 3, 2, '1', 20, 101)");
        // The run is expected to report failure, yet rows 11, 12 and 13 are all still written.
        assertFalse(up(new UpgradeApproveTaxServiceImpl()).isSuccess());
        // Tax 10 at share rate 33.335% gives 3.3335, stored as 3.334.
        assertEquals(3.334, num("select fthisapprovetax from t_er_expensesharewait where fdetailid = 11"));
        // The approved 100 less the 3.334 share of tax gives 96.666, stored as 96.67.
        assertEquals(96.67, num("select fthiscurprice from t_er_expensesharewait where fdetailid = 11"));
        // Bill 2 has a null share rate, so its net amount is 0.
        assertEquals(0, num("select fthisapprovenotax from t_er_expensesharewait where fdetailid = 12"));
        // Tax 20 at 50% is 10, and 101 − 10 = 91. Quote type 1 divides by rate 2, giving 45.5.
        // Currency 7 has precision 0, so the stored value is 46.
        assertEquals(46, num("select fthiscurprice from t_er_expensesharewait where fdetailid = 13"));
    }

    @Test
    void oriContractNotPayAmountIsLocalAmountByRate() {
        run("delete from t_er_pubreimcontract;insert into t_er_pubreimcontract (fentryid, fcontractexpquotetype, fcontractentrychangerate,"
                + " fcontractnotpayamount, foricontractnotpayamount) values (1, '0', 7, 700, 0), (2, '1', 7, 700, null), (3, '0', 7, 700, 55)");
        up(new UpgradePubOriContNotPayAmountServiceImpl());
        // Quote type 0 divides by the rate: 700 / 7 = 100.
        assertEquals(100, num("select foricontractnotpayamount from t_er_pubreimcontract where fentryid = 1"));
        // Quote type 1 multiplies by the rate, and a null original is filled too: 700 × 7 = 4900.
        assertEquals(4900, num("select foricontractnotpayamount from t_er_pubreimcontract where fentryid = 2"));
        // A nonzero original amount is left as it was.
        assertEquals(55, num("select foricontractnotpayamount from t_er_pubreimcontract where fentryid = 3"));
    }

    @Test
    void publicReimNonPayAmountIsGroupSumLessMatchingWriteOffs() {
        // 100,001 more bills pass the bound-parameter limit; an index on fid keeps their updates short.
        run("delete from t_er_pubreimbill;delete from t_er_pubreimexpdet;delete from t_er_pubreimwrioffdet;delete from t_er_dailyloanbill;delete from t_er_dailyloandetail;"
                + "insert into t_er_pubreimbill (fid, fbillstatus, fstdreimbursetype) values (1, 'C', 'biztype_project');"
                + "insert into t_er_pubreimexpdet (fdetailid, fid, fwbsrcbillid, fwbcuramount, fentryprojectno, fexpnonpayamount) values"
                + " (51, 1, 100, 600, 'P1', 9), (52, 1, 100, 400, 'P1', 9), (53, 1, 200, 500, '', 9);"
                + "insert into t_er_pubreimwrioffdet (fentryid, fid, floanbillnov1, fsrcbilltype, fcurraccloanamount, floanprojectno) values"
                + " (61, 1, 'JK-1', 'er_dailyloanbill', 300, 'P1'), (62, 1, 'JK-2', 'er_dailyloanbill', 50, '');"
                + "insert into t_er_dailyloanbill (fid, fbillno) values (71, 'JK-2');insert into t_er_dailyloandetail (fdetailid, fid, fsourcebillid) values (72, 71, 200);"
                + "create index if not exists t_er_pubreimexpdet_fid on t_er_pubreimexpdet (fid);insert into t_er_pubreimbill (fid, fbillstatus, fstdreimbursetype) select x, 'C', 'biztype_project' from system_range(10, 100010);"
                + "insert into t_er_pubreimexpdet (fdetailid, fid, fwbsrcbillid, fwbcuramount) select x + 1000000, x, 0, 0 from system_range(10, 100010)");
        // Rows 51 and 52 share source bill 100 and project P1. Together they hold 1000; loan
        // write-off 61 on project P1 takes 300 away, leaving 700 on the first row and 0 on the
        // second. Row 53 (source 200, no project) is matched through loan bill JK-2, whose detail
        // sources bill 200: 500 − 50 = 450.
        up(new UpgradePublicreimNonPayAmountServiceImpl());
        assertEquals("[[51, 700.0], [52, 0.0], [53, 450.0]]", TestDb.rows(
                "select fdetailid, cast(fexpnonpayamount as double) from t_er_pubreimexpdet where fdetailid < 1000 order by fdetailid").toString());
    }

    @Test
    void contractNonPayAmountsAreGroupSumsLessPrepayWriteOffs() {
        // 100,001 more bills pass the bound-parameter limit; an index on fid keeps their updates short.
        run("delete from t_er_pubreimbill;delete from t_er_pubreimcontract;delete from t_er_pubreimwrioffdet;delete from t_er_prepaybill;delete from t_er_prepaybillentry;delete from t_er_prepaycontract;"
                + "insert into t_er_pubreimbill (fid, fbillstatus, frameworkcontract) values (1, 'C', '0');"
                + "insert into t_er_pubreimcontract (fentryid, fid, fcontractsid, fcontractcode, fcontractcurrwriteoff, fcontractwriteoff) values"
                + " (31, 1, 500, 'HT1', 600, 90), (32, 1, 500, 'HT1', 400, 60), (33, 1, 600, '', 300, 45);"
                + "insert into t_er_pubreimwrioffdet (fentryid, fid, floanbillnov1, fsrcbilltype, fcurraccloanamount, faccloanamount, floancontractno) values"
                + " (63, 1, 'YF-1', 'er_prepaybill', 400, 60, 'HT1'), (64, 1, 'YF-2', 'er_prepaybill', 100, 15, '');"
                + "insert into t_er_prepaybill (fid, fbillno) values (73, 'YF-2');insert into t_er_prepaycontract (fentryid, fid, fcontractsid) values (74, 73, 600);"
                + "create index if not exists t_er_pubreimcontract_fid on t_er_pubreimcontract (fid);insert into t_er_pubreimbill (fid, fbillstatus, frameworkcontract) select x, 'C', '0' from system_range(10, 100010);"
                + "insert into t_er_pubreimcontract (fentryid, fid, fcontractsid, fcontractcurrwriteoff, fcontractwriteoff) select x + 1000000, x, 0, 0, 0 from system_range(10, 100010)");
        // Rows 31 and 32 share contract 500 (HT1). Current amounts 600 + 400 − 400 give 600;
        // original amounts 90 + 60 − 60 give 90. Row 33's contract 600 is reached through prepay
        // bill YF-2: 300 − 100 = 200 and 45 − 15 = 30.
        up(new UpgradePubreimContractNonPayAmountServiceImpl());
        // The group total lands on its first row; row 32 in the same group is set to zero.
        assertEquals("[[31, 600.0, 90.0], [32, 0.0, 0.0], [33, 200.0, 30.0]]", TestDb.rows("select fentryid, cast(fcontractnonpayamount as double),"
                + " cast(foricontractnonpayamount as double) from t_er_pubreimcontract where fentryid < 1000 order by fentryid").toString());
    }

    @Test
    void onAccountAmountSumsNotPaidNowRows() {
        run("delete from t_er_pubreimbill;delete from t_er_pubreimaccinfo;insert into t_er_pubreimbill (fid) values (1);"
                + "insert into t_er_pubreimaccinfo (fentryid, fid, famount, fispaynow) values (41, 1, 100, '0'), (42, 1, 50, '0'), (43, 1, 30, '1')");
        up(new UpgradeOnaccountamountServiceImpl());
        // Only rows not paid now are summed: 100 + 50 = 150. Row 43 has fispaynow 1 and is left
        // out.
        assertEquals(150, num("select fonaccountamount from t_er_pubreimbill where fid = 1"));
    }

    @Test
    void shareItemInOutAmountIsTaxLessDeductibleTax() {
        run("delete from t_er_stdconfig;delete from t_er_publicresharedetail;delete from t_er_expensesharewait;"
                + "insert into t_er_publicresharedetail (fdetailid, fapprovetax, ftaxamount, fdeductibletax) values (81, 10, 13, 6);"
                + "insert into t_er_expensesharewait (fdetailid, ftaxamount, fdeductibletax, fthistax, fthisapporvetax) values (11, 13, 6, 5, 2)");
        up(new UpgradeShareItemInOutAmountServiceImpl());
        // Tax 13 less deductible tax 6 gives 7; the approved tax 10 plays no part.
        assertEquals(7, num("select fiteminoutamount from t_er_publicresharedetail"));
        // The result, 3, matches fthistax 5 less fthisapporvetax 2.
        assertEquals(3, num("select fthisiteminoutamount from t_er_expensesharewait"));
    }

    @Test
    void shareCompanyComesFromFirstDetailRow() {
        run("delete from t_er_expensesharebill;delete from t_er_expensesharedetail;insert into t_er_expensesharebill (fid) values (1);"
                + "insert into t_er_expensesharedetail (fdetailid, fid, fseq, fentrycostcompanyid) values (84, 1, 2, 20), (85, 1, 1, 10)");
        up(new UpgradeExpenseShareBillServiceImpl());
        // Detail 85 has fseq 1, so its company 10 is chosen over row 84's 20, although row 84 was
        // inserted first.
        assertEquals(10L, TestDb.one("select fsharecompanyid from t_er_expensesharebill"));
    }

    @Test
    void missingPublicReimSideRowIsInserted() {
        run("delete from t_er_pubreimbill;delete from t_er_pubreimbill_a;insert into t_er_pubreimbill (fid) values (1), (2);"
                + "insert into t_er_pubreimbill_a (fid, fbizitem) values (1, 8)");
        up(new UpgradePublicReimBizitemServiceImpl());
        // Bill 2 had no side row and gets one with business item 0. Bill 1's existing row keeps 8.
        assertEquals("[[1, 8], [2, 0]]", TestDb.rows("select fid, fbizitem from t_er_pubreimbill_a order by fid").toString());
    }

    @Test
    void writeOffApplyTakesCostCompanyAndProjectFromApplyDetail() {
        run("delete from t_er_dailyapplydetail;delete from t_er_pubreimwrioffapply;delete from t_er_writeoffapply;"
                + "insert into t_er_dailyapplydetail (fdetailid, fentrycostcompanyid, fprojectid) values (5, 10, 20);"
                + "insert into t_er_pubreimwrioffapply (fentryid, fsourceapplyentryid, fapplycostcompany) values (91, 5, 0), (92, 6, 7);"
                + "insert into t_er_writeoffapply (fentryid, fsourceapplyentryid) values (93, 5)");
        up(new UpgradeWrioffApplyData());
        // Rows 91 and 93 point at apply detail 5 and take its cost company 10 and project 20. Row
        // 92's source 6 has no detail, and its cost company goes from 7 to 0.
        assertEquals("[[91, 10, 20], [92, 0, 0], [93, 10, 20]]", TestDb.rows("select fentryid, fapplycostcompany, fapplyproject from t_er_pubreimwrioffapply"
                + " union all select fentryid, fapplycostcompany, fapplyproject from t_er_writeoffapply order by 1").toString());
    }

    @Test
    void clearApplyEntryGetsRequestBillId() {
        run("delete from t_er_reqbill;delete from t_er_reimbclearapplyentry;insert into t_er_reqbill (fid, fbillno) values (95, 'SQ-1');"
                + "insert into t_er_reimbclearapplyentry (fentryid, fapplybillno) values (97, 'SQ-1'), (98, 'SQ-3')");
        up(new UpgradeTripReimSourseBillIDServiceImpl());
        // Entry 97's SQ-1 resolves to request bill 95. SQ-3 has no bill, so entry 98 gets 0.
        assertEquals("[[97, 95], [98, 0]]", TestDb.rows("select fentryid, fsourceapplybillid from t_er_reimbclearapplyentry order by fentryid").toString());
    }
}
