/*
 * Tests the org business-clear check and the cashier up-draw list filter against seeded metadata
 * and daily reimbursement bills. The seed method wipes the tables, inserts four bills with fixed
 * companies, statuses and currencies, and appends the test's own config SQL. The org check returns
 * a blocking message, a failure message or null. The filter's QFilter is run through a real query,
 * and the test compares the sorted bill numbers.
 */
package kd.fi.er.mservice.orgcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.mservice.TestDb;
import kd.fi.er.mservice.bill.CasListFilterServiceImpl;

/** The org business check and the cashier's up-bill list filter, as the platform's forms call them. */
class OrgCheckAndListFilterTest {

    /**
     * Bill FY-1 is the only one with cost company 200. Bills 1 to 3 have company 200 but differ in
     * status and currency. Bill 4 is entirely under 300.
     */
    private static void seed(String config) {
        TestDb.run("delete from t_meta_entityobject;delete from t_er_orgcheckconfig;delete from t_er_orgcheckcolumn;delete from t_er_dailyreimbursebill;"
                + "insert into t_meta_entityobject(fid,fnumber) values(1,'er_dailyreimbursebill'),(2,'er_nosuchbill');"
                + "insert into t_er_dailyreimbursebill(fid,fbillno,fbillstatus,fcostcompanyid,fcompanyid,fcurrencyid)"
                + " values(1,'FY-1','E',200,200,1),(2,'FY-2','F',300,200,2),(3,'FY-3','G',300,200,1),(4,'FY-4','E',300,300,1);" + config);
    }

    @Test
    void blocksAnOrgStillUsedByASavedBillOnly() {
        // The first config column points at the daily bill's costcompany. The second has a blank
        // entity. The config for the unknown entity er_nosuchbill has ffuntype '20' here.
        seed("insert into t_er_orgcheckconfig(fid,fentitytypeid,ffuntype) values(1,1,'10'),(2,2,'20');"
                + "insert into t_er_orgcheckcolumn(fentryid,fid,fseq,fentity,fkey) values(11,1,1,'er_dailyreimbursebill','costcompany'),"
                + "(12,1,2,' ','costcompany'),(21,2,1,'er_nosuchbill','org')");
        // Org 200 is blocked because bill FY-1 uses it as cost company. Org 400 appears on no
        // bill, so the check returns null.
        assertEquals("该组织核算职能已被引用于财务云-费用核算，取消核算职能失败。", new ErOrgBizCheckerImpl().checkBizClear(200L));
        assertNull(new ErOrgBizCheckerImpl().checkBizClear(400L));
    }

    @Test
    void aFailingCheckBlocksWithTheErrorMessage() {
        // The same unknown-entity column under ffuntype '10' is now checked. The result is the
        // failure message rather than the block or null.
        seed("insert into t_er_orgcheckconfig(fid,fentitytypeid,ffuntype) values(2,2,'10');"
                + "insert into t_er_orgcheckcolumn(fentryid,fid,fseq,fentity,fkey) values(21,2,1,'er_nosuchbill','org')");
        assertEquals("财务云-费用核算校验组织职能失败, 存在异常。", new ErOrgBizCheckerImpl().checkBizClear(200L));
    }

    @Test
    void upDrawFilterSelectsUnpaidBillsOfTheCashierOrgAndCurrency() throws Exception {
        seed("");
        Map<String, Object> model = new HashMap<>();
        model.put("org", 200L);
        // Company 200 with no currency selects FY-1 (status E) and FY-2 (status F), even though
        // FY-2's cost company is 300. FY-3 is dropped by its status G, and FY-4 by company 300.
        // Each call gets a fresh copy of the map.
        assertEquals("FY-1,FY-2", billnos(new CasListFilterServiceImpl().getUpDrawCasBillFilter(new HashMap<>(model))));
        model.put("currency", "1");
        // Adding currency "1" leaves FY-1, because FY-2 has currency 2.
        assertEquals("FY-1", billnos(new CasListFilterServiceImpl().getUpDrawCasBillFilter(new HashMap<>(model))));
    }

    private static String billnos(QFilter filter) {
        // Sorting makes the joined result independent of query order.
        return QueryServiceHelper.query("er_dailyreimbursebill", "billno", filter.toArray()).stream()
                .map(r -> r.getString("billno")).sorted().collect(Collectors.joining(","));
    }
}
