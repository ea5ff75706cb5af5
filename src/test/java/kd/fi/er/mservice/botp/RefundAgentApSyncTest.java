/*
 * Tests the refund/renote service, the agent-pay sync service, the AP payable settle sync and
 * RedisMultiLock against database rows loaded from SQL scripts under examples/ or inserted inline.
 * Refund tests parse the REFUND JSON into RefundRenoteOrCancelParam, varying only the operation
 * and the amount. Agent-pay tests load cas_agentpaybill 800 or 850 and pass it with an operation
 * name. Tests that need rows reload their script first, and clear deletes every row the class
 * touched once, after the last test. Results are compared as list text, so expected decimals carry
 * the stored scale, as in 100.0000000000 and 0E-10.
 */
package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.mservice.TestDb;
import kd.fi.er.mservice.botp.ap_payable.ApPayableBillSynServiceImpl;

/** Refund of a paid loan, agent pay sync and AP settle sync, seeded from the examples/ files. */
class RefundAgentApSyncTest {
    /**
     * One refund on pay bill 910, entry 911, of 50 for loan bill 300, entry 301, under record id
     * 7.
     */
    private static final String REFUND = "{operate:'refund',recId:7,refundPayInfos:[{targetPk:910,targetBillType:'cas_paybill',"
            + "entryInfos:[{targetEntryPk:911,amount:50,localAmt:50,refundAmt:50,success:true,refund:true,"
            + "sourceInfos:[{sourceEntity:'er_dailyloanbill',sourcePk:300,sourceEntryPks:[301]}]}]}]}";

    private static String rows(String sql) {
        return TestDb.rows(sql).toString();
    }

    /**
     * Reloads the refund script first; as the refused-refund test shows, loan 300 then has 50 paid
     * and status F.
     */
    private static Object refund() {
        TestDb.run("RUNSCRIPT FROM 'examples/botp-refund.sql'");
        return refund("refund", "50");
    }

    private static Object refund(String operate, String amount) {
        // The quoted 'refund' matches only the operation value, not the refund flag. Every "50" is
        // replaced, so amount, localAmt and refundAmt all take the new value: "20" gives 20 in all
        // three.
        String param = REFUND.replace("'refund'", "'" + operate + "'").replace("50", amount);
        return new RefundRenoteOrCancelServiceImpl().execute(JSON.parseObject(param, RefundRenoteOrCancelParam.class));
    }

    @AfterAll
    static void clear() {
        TestDb.run("delete from t_er_dailyloanbill where fid=300;delete from t_er_dailyloanaccentry where fid=300;"
                + "delete from t_er_dailyreimbursebill where fid=500;delete from t_er_dailyreimaccentry where fid=500;"
                + "delete from t_er_dailyreimcaspay where fid=500;delete from t_cas_agentpaybill where fid=800;"
                + "delete from t_cas_agentpaybillentry where fid=800;delete from t_botp_billtracker where fid=8001;"
                + "delete from t_er_dailyloanbill where fid in (330,340);delete from t_er_dailyloanaccentry where fid in (330,340);"
                + "delete from t_er_dailyloancaspay where fid in (330,340);delete from t_cas_agentpaybill where fid=850;"
                + "delete from t_cas_agentpaybillentry where fid=850;delete from t_botp_billtracker where fid in (8501,8502);"
                + "delete from t_er_pubreimbill where fid=200;delete from t_er_pubreimexpdet where fid=200;"
                + "delete from t_er_pubreimaccinfo where fid=200;delete from t_er_caswriteback where ftargetbillid in (800,850,910)");
    }

    @Test
    void refundUndoesThePaymentAndReleasesTheMarks() {
        // Success is code "0" with an empty errorInfo.
        assertEquals(Map.of("code", "0", "errorInfo", ""), refund());
        // Refunding the whole 50 puts the loan back to E with nothing paid and 100 unpaid.
        assertEquals("[[E, 0E-10, 100.0000000000]]", rows("select fbillstatus,fpayamount,fnotpayamount from t_er_dailyloanbill where fid=300"));
        assertEquals("[[0E-10, 100.0000000000, 0E-10, E]]", rows("select foriaccpayedamount,foriaccnotpayamount,fbuildedamount,"
                + "fbillstatusfield from t_er_dailyloanaccentry where fid=300"));
        assertEquals("[]", rows("select * from t_er_dailyloancaspay where fid=300"));
        // The write-back record keeps the operation, the refunded pay entry 911 and record id 7.
        assertEquals("[[refund, 911, 7]]", rows("select foperatetype,ftargetentryid,frecid from t_er_caswriteback where ftargetbillid=910"));
        // The mark on source bill 300 is gone after the refund, so a later refund is not refused.
        assertNull(ErCacheUtils.get("er_cas_wb", "300", String.class));
    }

    @Test
    void partRefundKeepsThePayRowAndCancelRefundRestoresIt() {
        TestDb.run("RUNSCRIPT FROM 'examples/botp-refund.sql'");
        assertEquals("0", ((Map<?, ?>) refund("refund", "20")).get("code"));
        // Refunding 20 of 50 leaves a pay record of 50 − 20 = 30.
        assertEquals("[[30.0000000000]]", rows("select ftargetpayamt from t_er_dailyloancaspay where fid=300"));
        // cancelRefund with −20 brings the pay record back to 50.
        assertEquals("0", ((Map<?, ?>) refund("cancelRefund", "-20")).get("code"));
        assertEquals("[[50.0000000000]]", rows("select ftargetpayamt from t_er_dailyloancaspay where fid=300"));
    }

    @Test
    void refundIsRefusedWhileTheSourceIsMarked() {
        // A mark on source 300 makes the refund answer code "1" with a message naming bill 300.
        ErCacheUtils.put("er_cas_wb", "300", "1");
        try {
            assertEquals(Map.of("code", "1", "errorInfo", "当前单据300正在进行退款退票操作，请稍后操作。"), refund());
        } finally {
            // Removed in finally so a failed assertion cannot leave bill 300 blocked for the other
            // tests.
            ErCacheUtils.remove("er_cas_wb", "300");
        }
        // The refused refund leaves the loan as the script seeded it: F with 50 paid.
        assertEquals("[[F, 50.0000000000]]", rows("select fbillstatus,fpayamount from t_er_dailyloanbill where fid=300"));
    }

    @Test
    void onlyOneOfTwoConcurrentLocksOnABillHoldsIt() throws Exception {
        Map<String, Set<Long>> ids = Map.of("er_dailyloanbill", Set.of(399L));
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // 5000 rounds make a race between the two lock calls likely to show if it exists.
            for (int i = 0; i < 5000; i++) {
                CyclicBarrier start = new CyclicBarrier(2);
                Callable<Integer> lock = () -> {
                    // Both tasks wait here, so their lock calls start together.
                    start.await();
                    try {
                        return new RedisMultiLock().lock(ids) ? 1 : 0;
                    } catch (KDBizException e) {
                        return 0;
                    }
                };
                List<Future<Integer>> both = pool.invokeAll(List.of(lock, lock));
                // Exactly one of the two calls may hold the lock.
                assertEquals(1, both.get(0).get() + both.get(1).get());
                // Releases the bill so the next round starts with it free.
                new RedisMultiLock().unlock(ids);
            }
        } finally {
            pool.shutdown();
        }
    }

    private static boolean agentPay(String operate) {
        return agentPay(800L, operate);
    }

    private static boolean agentPay(long id, String operate) {
        // Loads agent-pay bill id through BusinessDataServiceHelper.load and passes it under
        // "info" with the operation name.
        Map<String, Object> param = new HashMap<>(Map.of("operate", operate, "info",
                BusinessDataServiceHelper.load(new Object[] {id}, EntityMetadataCache.getDataEntityType("cas_agentpaybill"))));
        return ((OperationResult) new AgentpayBillSyncServiceImpl().execute(param)).isSuccess();
    }

    @Test
    void agentPayWritesBackTheTrackedSourceBill() {
        TestDb.run("RUNSCRIPT FROM 'examples/botp-agentpay.sql'");
        assertTrue(agentPay("payOrSync"));
        // Agent pay bill 800 pays reimbursement 500 its 60 in full: G, 60 paid, 0 unpaid.
        assertEquals("[[G, 60.0000000000, 0E-10]]", rows("select fbillstatus,fpayedamount,fnotpayamount from t_er_dailyreimbursebill where fid=500"));
        assertEquals("[[800, DF-0800, 60.0000000000]]", rows("select ftargetbillid,ftargetbillno,ftargetpayamt from t_er_dailyreimcaspay where fid=500"));
    }

    @Test
    void cancelRefundOfOneOfTwoAgentPayLinesRestoresThePayment() {
        TestDb.run("RUNSCRIPT FROM 'examples/botp-agentpay.sql';update t_er_dailyreimbursebill set fencashamount=100 where fid=500;"
                + "insert into t_er_dailyreimaccentry (fentryid,fid,fseq,freceiveamount,forireceiveamount,faccapproveamount,"
                + "faccapprovecurramount,foriaccnotpayamount,faccnotpayamount,faccexchangerate,faccquotetype,fbuildedamount,"
                + "fbillstatusfield) values (502,500,2,40,40,40,40,40,40,1,'0',40,'E');insert into t_cas_agentpaybillentry "
                + "(fentryid,fid,fseq,fe_amount,fe_localamt,fe_issuccess,fsourcebillid,fsourceentryid) values (802,800,2,40,40,'1',500,502)");
        assertTrue(agentPay("payOrSync"));
        TestDb.run("update t_cas_agentpaybillentry set fe_isrefund='1',fe_refundamt=40 where fentryid=802");
        assertTrue(agentPay("refund"));
        assertTrue(agentPay("cancelRefund"));
        assertEquals("[[G, 100.0000000000, 0E-10]]", rows("select fbillstatus,fpayedamount,fnotpayamount from t_er_dailyreimbursebill where fid=500"));
    }

    @Test
    void refundOfOneAgentPayLineIsNotRefusedForAnotherClearedLoan() {
        // Registers er_dailyloanbill as table 7003 and links loans 330 and 340 to agent pay bill
        // 850 through two bill trackers.
        TestDb.run("RUNSCRIPT FROM 'examples/botp-agentpay.sql';delete from t_meta_entityinfo where fentitykey='er_dailyloanbill';"
                + "insert into t_meta_entityinfo (fentitykey,ftableid) values ('er_dailyloanbill',7003);insert into t_botp_billtracker "
                + "(fid,fstableid,fsbillid,fttableid,ftbillid) values (8501,7003,330,7001,850),(8502,7003,340,7001,850);"
                + "insert into t_cas_agentpaybill (fid,fbillno,fsourcebilltype,fpaytime,fcurrency,fexchangerate,fisdiffcur) "
                + "values (850,'DF-0850','er_dailyloanbill','2024-03-01 10:00:00',1,1,'0')");
        // Two loans of 100, each with one receipt row paid by its own line, 851 and 852, of agent
        // pay bill 850.
        TestDb.run("insert into t_er_dailyloanbill (fid,fbillno,fbillstatus,fcurrencyid,fapplierid,fencashamount,fnotpayamount) "
                + "values (330,'JK330','E',1,10,100,100),(340,'JK340','E',1,10,100,100);insert into t_er_dailyloanaccentry (fentryid,"
                + "fid,fseq,freceiveamount,forireceiveamount,faccapproveamount,faccapprovecurramount,foriaccnotpayamount,faccnotpayamount,"
                + "faccexchangerate,faccquotetype,fbuildedamount,fbillstatusfield) values (331,330,1,100,100,100,100,100,100,1,'0',100,'E'),"
                + "(341,340,1,100,100,100,100,100,100,1,'0',100,'E');insert into t_cas_agentpaybillentry (fentryid,fid,fseq,fe_amount,"
                + "fe_localamt,fe_issuccess,fsourcebillid,fsourceentryid) values (851,850,1,100,100,'1',330,331),(852,850,2,100,100,'1',340,341)");
        assertTrue(agentPay(850L, "payOrSync"));
        TestDb.run("update t_er_dailyloanbill set fusedamount=30,freturnedamount=20 where fid=340;"
                + "update t_cas_agentpaybillentry set fe_isrefund='1',fe_refundamt=100 where fentryid=851");
        assertTrue(agentPay(850L, "refund"));
        assertEquals("[[E, 0E-10], [G, 100.0000000000]]", rows("select fbillstatus,fpayamount from t_er_dailyloanbill where fid in (330,340) order by fid"));
    }

    @Test
    void apSettlementPaysThePublicReimbursement() {
        TestDb.run("RUNSCRIPT FROM 'examples/botp-appayable.sql'");
        // One settled expense entry 201 of public reimbursement 200.
        List<Map<String, Object>> items = List.of(Map.of("billId", 200L, "billEntryId", 201L, "settleStatus", "settled"));
        Map<String, Object> param = new HashMap<>(Map.of("sourceEntityName", "er_publicreimbursebill", "billObject", items));
        assertTrue(new ApPayableBillSynServiceImpl().execute(param).isSuccess());
        // a repeated settlement of the paid bill keeps its paid amount
        assertTrue(new ApPayableBillSynServiceImpl().execute(param).isSuccess());
        // The bill shows G with 300 paid and 0 unpaid after both settlements.
        assertEquals("[[G, 300.0000000000, 0E-10]]", rows("select fbillstatus,fpayedamount,fnotpayamount from t_er_pubreimbill where fid=200"));
        assertEquals("[[settled]]", rows("select fsettlestatus from t_er_pubreimexpdet where fid=200"));
        // The bill's payment row shows the same 300 paid and 0 unpaid, with status G.
        assertEquals("[[300.0000000000, 0E-10, G]]", rows("select faccpayedamount,faccnotpayamount,fbillstatusfield from t_er_pubreimaccinfo where fid=200"));
    }
}
