/*
 * Runs each contract, project-application, payment-request and entrust-scope upgrade service
 * through the platform's upgrade hook on hand-built rows, then compares the touched columns as
 * flattened text. Several seeds add about 100,000 filler rows from id 10 on. The assertions read
 * only ids below 10, so the filler only makes the service handle large sets. Two tests run an
 * upgrade twice, or check that existing values survive, to show the upgrade can be repeated.
 */
package kd.fi.er.mservice.upgrade;

import static kd.fi.er.mservice.TestDb.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.mservice.TestDb;

/** The contract, project-application, payment-request and entrust-scope upgrades, run as the platform does. */
class ContractApplyUpgradeTest {

    private static UpgradeResult up(IUpgradeService service) {
        // All the upgrades get the same version, module and script-name arguments.
        return service.afterExecuteSqlWithResult("1.0", "1", "er", "x.sql");
    }

    /** The rows of a query as "a,b;c,d", numbers without trailing zeros. */
    private static String rows(String sql) {
        // With trailing zeros stripped, a stored 9.0000000000 compares as "9". Nulls show as
        // "null".
        return TestDb.rows(sql).stream().map(r -> r.stream()
                .map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v))
                .collect(Collectors.joining(","))).collect(Collectors.joining(";"));
    }

    @Test
    void applyProjectGetsDefaultExtensionRowsWhereMissing() {
        // more existing rows than the database takes parameters in one statement
        run("delete from t_er_applyprojectbill;delete from t_er_applyprojectbill_s;insert into t_er_applyprojectbill (fid) values (1), (2);"
                + "insert into t_er_applyprojectbill_s (fid, fnotpayamount) values (1, 9);insert into t_er_applyprojectbill_s (fid) select x from system_range(10, 100010)");
        up(new UpgradeApplyProjectServiceImpl());
        // Bill 1 keeps its existing amount 9 and bill 2, which had no extension row, gets one with
        // zeros. The invoice flag is 0 in both cases.
        assertEquals("1,9,0;2,0,0", rows("select fid, fnotpayamount, fisenableinvoice from t_er_applyprojectbill_s where fid < 10 order by fid"));
    }

    @Test
    void applyProjectAmountsFollowPaidPendingAndEstimatedBills() {
        // more bills than the database takes parameters in one statement
        run("delete from t_er_applyprojectbill;delete from t_er_applyprojectbill_s;delete from t_er_prepaybill;delete from t_er_prepaybillentry;"
                + "delete from t_er_dailyloanbill;delete from t_er_dailyloandetail;delete from t_er_costestimatebill;delete from t_er_costestimateentry;"
                + "insert into t_er_applyprojectbill (fid, fbillstatus, facapproveamount, fapproveamount) values (1, 'E', 1000, 0), (2, 'A', 0, 800);"
                + "insert into t_er_applyprojectbill_s (fid, fcontractamount) values (1, 300), (2, 0);"
                + "insert into t_er_applyprojectbill (fid, fbillstatus) select x, 'C' from system_range(10, 100010);insert into t_er_applyprojectbill_s (fid) select x from system_range(10, 100010);"
                + "insert into t_er_prepaybill (fid, fbillstatus) values (10, 'G');insert into t_er_prepaybillentry (fentryid, fid, fsourcebillid, fexpeapprovecurramount) values (100, 10, 1, 100);"
                + "insert into t_er_dailyloanbill (fid, fbillstatus) values (20, 'C');insert into t_er_dailyloandetail (fdetailid, fid, fsourcebillid, fexpeapprovecurramount) values (200, 20, 1, 50);"
                + "insert into t_er_costestimatebill (fid, fbillstatus) values (30, 'B');insert into t_er_costestimateentry (fentryid, fid, fsourcebillid, fexpeapprovecurramount) values (300, 30, 1, 20)");
        up(new UpgradeApplyProjectPayAmountServiceImpl());
        // Bill 1 has approved amount 1000, contract 300, paid prepay 100, estimate 20 and pending
        // loan 50. That gives 1000 − 300 − 100 − 20 = 580 not paid, and 580 − 50 = 530 available.
        // Bill 2 has no source bills, so its 800 is both not paid and available.
        assertEquals("50,100,580,530,20;0,0,800,800,0",
                rows("select fnonpayamount, fpayamount, fnotpayamount, favailableamount, fcostimateamount from t_er_applyprojectbill_s where fid < 10 order by fid"));
    }

    @Test
    void applyPayTakesReimbursementNumberAndSumsEntries() {
        run("delete from t_er_pubreimbill;delete from t_er_applypaybill;delete from t_er_applypaybillrecentry;"
                + "insert into t_er_pubreimbill (fid, fbillno, fapproveamount, fonaccountamount) values (1, 'PR-001', 500, 200);insert into t_er_applypaybill (fid) values (9);"
                + "insert into t_er_applypaybillrecentry (fentryid, fid, fsourcebillid, famount, faccapprovecurramount) values (91, 9, 1, 300, 280), (92, 9, 0, 100, 90)");
        up(new UpgradeApplypayamountServiceImpl());
        // Loan and approve amounts are both 400, the sum of famount (300 + 100), not the 280 + 90
        // approved currency amounts. The reimbursement number, amount and on-account value come
        // from public reimbursement bill 1.
        assertEquals("PR-001,500,200,200,400,400",
                rows("select fpublicreimbillno, freimburseamount, fonaccountamount, fpubnotpayamount, floanamount, fapproveamount from t_er_applypaybill"));
    }

    @Test
    void contractCostEstimateMovesEstimatesAndWriteOffsOutOfUsed() {
        run("delete from t_er_contractbill_s;delete from t_er_costestimatebill;delete from t_er_costestimateentry;delete from t_er_costestimatecontract;"
                + "insert into t_er_contractbill_s (fid, fusedamount, foriusedamount) values (7, 500, 500), (8, 500, 500);insert into t_er_costestimatebill (fid, fbillstatus) values (30, 'C');"
                + "insert into t_er_costestimateentry (fentryid, fid, fsourcebillid, fsourcebilltype, fexpeapprovecurramount, fexpeapproveamount) values (300, 30, 7, 'er_contractbill', 100, 100);"
                + "insert into t_er_costestimatecontract (fentryid, fid, fcontractsid, fcontractcurrwriteoff, fcontractwriteoff) values (301, 30, 7, 30, 30), (302, 30, 8, 25, 25)");
        up(new UpgradeContractCostimateamount());
        // The second run must not subtract again. The result below equals a single pass.
        up(new UpgradeContractCostimateamount());
        // Contract 7 moves estimate 100 plus write-off 30 = 130 out of its 500 used, leaving 370.
        // Contract 8 moves only its 25 write-off, leaving 475.
        assertEquals("130,370,370;25,475,475", rows("select fcostimateamount, foriusedamount, fusedamount from t_er_contractbill_s order by fid"));
    }

    @Test
    void contractPayAmountOccupiesPendingPrepayAndReimbursement() {
        // more bills than the database takes parameters in one statement
        run("delete from t_er_contractbill;delete from t_er_contractbill_s;delete from t_er_prepaybill;delete from t_er_prepaybillentry;delete from t_er_prepaycontract;"
                + "delete from t_er_pubreimbill;delete from t_er_pubreimcontract;insert into t_er_contractbill (fid, fbillstatus, frameworkcontract) values (7, 'C', '0'), (8, 'C', '1');"
                + "insert into t_er_contractbill_s (fid, fnotpayamount, forinotpayamount, favailableamount) values (7, 1000, 1000, 1), (8, 1000, 1000, 1);"
                + "insert into t_er_contractbill (fid, fbillstatus, frameworkcontract) select x, 'C', '0' from system_range(10, 100010);insert into t_er_contractbill_s (fid) select x from system_range(10, 100010);"
                + "insert into t_er_prepaybill (fid, fbillstatus) values (10, 'B');insert into t_er_prepaybillentry (fentryid, fid, fsourcebillid, fexpeapprovecurramount, fexpeapproveamount) values (100, 10, 7, 200, 200);"
                + "insert into t_er_prepaycontract (fentryid, fid, fcontractsid, fcontractcurrwriteoff, fcontractwriteoff) values (101, 10, 7, 50, 50);insert into t_er_pubreimbill (fid, fbillstatus) values (40, 'E');"
                + "insert into t_er_pubreimcontract (fentryid, fid, fcontractsid, fcontractnonpayamount, foricontractnonpayamount) values (400, 40, 7, 100, 100)");
        up(new UpgradeContractPayAmountServiceImpl());
        // Non-framework contract 7 is occupied by 350 from its pending prepay and public
        // reimbursement, so its available amount is 1000 − 350 = 650. Framework contract 8 keeps
        // favailableamount 1 and gets zeros elsewhere.
        assertEquals("350,650,350,650;0,1,0,0", rows("select fnonpayamount, favailableamount, forinonpayamount, foriavailableamount from t_er_contractbill_s where fid < 10 order by fid"));
    }

    @Test
    void contractGetsZeroExtensionRowWhereMissing() {
        // more existing rows than the database takes parameters in one statement
        run("delete from t_er_contractbill;delete from t_er_contractbill_s;insert into t_er_contractbill (fid) values (7), (8);insert into t_er_contractbill_s (fid, fusedamount) values (7, 5);"
                + "insert into t_er_contractbill_s (fid) select x from system_range(10, 100010)");
        up(new UpgradeContractServiceImpl());
        // Contract 7's existing row keeps fusedamount 5, and contract 8 gets a new row with 0. The
        // sign date is left null in both.
        assertEquals("7,5,null;8,0,null", rows("select fid, fusedamount, fsigndate from t_er_contractbill_s where fid < 10 order by fid"));
    }

    @Test
    void contractPartyNamesFillExistingAndNewLocales() {
        run("delete from t_er_contractbill;delete from t_er_contractbill_s;delete from t_er_contractbill_l;delete from t_er_contractparty;delete from t_bd_supplier_l;delete from t_org_org_l;"
                + "insert into t_er_contractbill (fid, fpartbnew) values (7, 12);insert into t_er_contractbill_s (fid, fpartanew) values (7, 9);"
                + "insert into t_er_contractparty (fentryid, fid, fcontractparty, fpartytype, fsigncontract) values (70, 7, 9, 'bd_supplier', '1'), (71, 7, 12, 'bos_org', '0');"
                + "insert into t_bd_supplier_l (fid, flocaleid, fname) values (9, 'zh_CN', '供应商A'), (9, 'en_US', 'Supplier A');"
                + "insert into t_org_org_l (fid, flocaleid, fname) values (12, 'zh_CN', '总部');insert into t_er_contractbill_l (fpkid, fid, flocaleid) values ('X', 7, 'zh_CN')");
        up(new UpgradeContractpartnamesImpl());
        // The existing zh_CN row gets both party names. A new en_US row is added with the
        // supplier's English name, and party B becomes a space because org 12 has only a zh_CN
        // name.
        assertEquals("7,en_US,Supplier A, ;7,zh_CN,供应商A,总部", rows("select fid, flocaleid, fpartanews, fpartbnews from t_er_contractbill_l order by flocaleid"));
    }

    @Test
    void creqFieldMappingDoesNothingButLog() {
        // This upgrade changes no data, so only the start of its log is checked.
        assertTrue(up(new UpgradeCreqFiledmapping()).getLog().startsWith("end upgrade UpgradeCreqFiledmapping"));
    }

    @Test
    void projectHeaderTakesPartnerOfEntryOrBlank() {
        run("delete from t_er_applyprojectbill;delete from t_er_applyprojectentry;insert into t_er_applyprojectbill (fid, fwlunit, fwltype) values (1, 5, 'x'), (2, 5, 'x');"
                + "insert into t_er_applyprojectentry (fentryid, fid, fentrywlunit, fentrywltype) values (11, 1, 77, 'bd_supplier')");
        up(new UpgradeProjectUnitData());
        // Bill 1 takes partner 77 and type bd_supplier from its entry, replacing 5 and 'x'. Bill 2
        // has no entry, so it gets 0 and a space.
        assertEquals("1,77,bd_supplier;2,0, ", rows("select fid, fwlunit, fwltype from t_er_applyprojectbill order by fid"));
    }

    @Test
    void entrustScopeNamesBecomeBillTypeRows() {
        run("delete from t_er_billtype;delete from t_er_billtype_l;delete from t_er_entrustreimburse;delete from t_er_entrustreimbursescop;"
                + "insert into t_er_billtype (fid) values (11), (12);insert into t_er_billtype_l (fid, fname) values (11, '日常报销单'), (12, '差旅报销单');"
                + "insert into t_er_entrustreimburse (fid, frentrustedscope) values (100, '日常报销单;其他;差旅报销单'), (101, null)");
        up(new UpgradeEntrustReimburseScope());
        // The scope text is split on ';' and each part is matched to a bill type name. The part
        // with no matching name is dropped, and the bill with a null scope gets no rows.
        assertEquals("100,11;100,12", rows("select fid, fbasedataid from t_er_entrustreimbursescop order by fbasedataid"));
    }
}
