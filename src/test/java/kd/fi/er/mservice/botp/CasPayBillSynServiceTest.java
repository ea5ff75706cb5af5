/*
 * Tests CasPayBillSynServiceImpl.execute against the test database. Each test seeds a source bill
 * with one receipt row through seed, passes one or more pay-bill row maps built by row, and reads
 * amounts and statuses back through TestDb. The maps carry the operation (payOrSync, cancelPay,
 * refund, cancelRefund, payValidate) and the source and target keys. The tests check header and
 * receipt-row amounts, the cash-pay record table, sent messages and a repayment date. Each test
 * works on its own id range, and seed first deletes the rows for its id, so a rerun starts from
 * the same data.
 */
package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.fi.er.mservice.TestDb;

/** The cash pay bill's write-back into each source bill family, as the cash module calls it. */
class CasPayBillSynServiceTest {
    /**
     * JUnit 5 builds a new test instance for each test method by default, so each test gets its
     * own service object.
     */
    private final CasPayBillSynServiceImpl service = new CasPayBillSynServiceImpl();

    /** A bill of 100.00 waiting for payment: header id, receipt row id+1; returns its receipt table. */
    private static void seed(String head, String acc, long id) {
        // The MERGE statements make currency 1 (precision 2) and user 10 exist without failing on
        // rerun. The DELETEs clear the header, its receipt rows and the write-back record of pay
        // bill id+800. The header is then inserted with status E and 100 to pay, and receipt row
        // id+1 with every amount 100 and nothing paid yet.
        TestDb.run("MERGE INTO t_bd_currency (fid, fnumber, fsign, famtprecision) KEY(fid) VALUES (1, 'CNY', '¥', 2);"
                + "MERGE INTO t_sec_user (fid, fnumber) KEY(fid) VALUES (10, 'u10');"
                + "DELETE FROM " + head + " WHERE fid = " + id + "; DELETE FROM " + acc + " WHERE fid = " + id + ";"
                + "DELETE FROM t_er_caswriteback WHERE ftargetbillid = " + (id + 800) + ";"
                + "INSERT INTO " + head + " (fid, fbillno, fbillstatus, fcurrencyid, fapplierid, fencashamount) VALUES (" + id + ", 'B" + id + "', 'E', 1, 10, 100);"
                + "INSERT INTO " + acc + " (fentryid, fid, fseq, freceiveamount, forireceiveamount, faccapproveamount, faccapprovecurramount,"
                + " foriaccnotpayamount, faccnotpayamount, faccexchangerate, faccquotetype, fbuildedamount, fbillstatusfield)"
                + " VALUES (" + (id + 1) + ", " + id + ", 1, 100, 100, 100, 100, 100, 100, 1, '0', 100, 'E')");
    }

    /** One pay bill row for bill id (pay bill id+800, its row id+801). */
    private static List<Map<String, Object>> row(String op, String entity, long id, String amount, boolean ok) {
        // The keys the service reads for one pay-bill row. Amount, local amount and refund amount
        // all take the same value, and exchange rate 1 with currency 1 matches the seeded
        // currency.
        Map<String, Object> r = new HashMap<>();
        r.put("operate", op);
        r.put("sourceentity", entity);
        r.put("sourcepk", id);
        r.put("sourceentrypk", id + 1);
        r.put("targetpk", id + 800);
        r.put("targetentrypk", id + 801);
        r.put("issuccess", ok);
        r.put("amount", new BigDecimal(amount));
        r.put("localamt", new BigDecimal(amount));
        r.put("refundamt", new BigDecimal(amount));
        r.put("targetbillno", "FK" + id);
        r.put("paydate", "2024-05-06 10:00:00");
        r.put("exchangerate", BigDecimal.ONE);
        r.put("currencypk", 1L);
        // A mutable list is returned so tests can append a second row or change keys afterwards.
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(r);
        return rows;
    }

    private OperationResult call(String op, String entity, long id, String amount, boolean ok) {
        return (OperationResult) service.execute(row(op, entity, id, amount, ok));
    }

    /**
     * Status, paid and unpaid of the first receipt row, cast to int so the text compares as, e.g.,
     * "[F, 40, 60]" whatever the column scale.
     */
    private static String acc(String table, long id) {
        return TestDb.rows("select fbillstatusfield, cast(foriaccpayedamount as int), cast(foriaccnotpayamount as int) from "
                + table + " where fid = " + id).get(0).toString();
    }

    @Test
    void dailyLoanPaidThenCancelled() {
        seed("t_er_dailyloanbill", "t_er_dailyloanaccentry", 100);
        // Pays 40 of the seeded 100: paid 40 and unpaid 100 − 40 = 60, status F on both the
        // receipt row and the header.
        assertTrue(call("payOrSync", "er_dailyloanbill", 100, "40.00", true).isSuccess());
        assertEquals("[F, 40, 60]", acc("t_er_dailyloanaccentry", 100));
        assertEquals("[F, 40, 60]", TestDb.rows("select fbillstatus, cast(fpayamount as int), cast(fnotpayamount as int)"
                + " from t_er_dailyloanbill where fid = 100").get(0).toString());
        // The cash-pay record names pay bill 100 + 800 = 900 and the 40 paid.
        assertEquals("[900, 40]", TestDb.rows("select ftargetbillid, cast(ftargetpayamt as int) from t_er_dailyloancaspay where fid = 100")
                .get(0).toString());
        // the same pay delivered twice is written back once
        assertTrue(call("payOrSync", "er_dailyloanbill", 100, "40.00", true).isSuccess());
        assertEquals("[F, 40, 60]", acc("t_er_dailyloanaccentry", 100));
        // cancelPay is sent with issuccess false; it returns the row to 0 paid and 100 unpaid and
        // removes the cash-pay record, while the row status stays F as asserted.
        assertTrue(call("cancelPay", "er_dailyloanbill", 100, "40.00", false).isSuccess());
        assertEquals("[F, 0, 100]", acc("t_er_dailyloanaccentry", 100));
        assertEquals(0L, TestDb.one("select count(*) from t_er_dailyloancaspay where fid = 100"));
    }

    @Test
    void everyAccountFamilyIsPaidInFull() {
        String[][] families = {{"er_dailyreimbursebill", "t_er_dailyreimbursebill", "t_er_dailyreimaccentry"},
                {"er_tripreimbursebill", "t_er_reimbursebill", "t_er_reimaccentry"},
                {"er_publicreimbursebill", "t_er_pubreimbill", "t_er_pubreimaccinfo"},
                {"er_prepaybill", "t_er_prepaybill", "t_er_prepayaccentry"},
                {"er_applypaybill", "t_er_applypaybill", "t_er_applypaybillrecentry"},
                {"er_tripreqbill", "t_er_reqbill", "t_er_reqaccentry"}};
        // Bills get ids 200, 210, … 250, one per family, so each has its own header, receipt row
        // and pay bill id+800.
        long id = 200;
        // Clears earlier messages so the count below sees only the six payments made here.
        TestDb.run("DELETE FROM t_wf_message WHERE ftag = 'er_cas_pay'");
        for (String[] f : families) {
            seed(f[1], f[2], id);
            // Paying the full 100 moves each family's receipt row and header to G with 100 paid
            // and 0 unpaid.
            assertTrue(call("payOrSync", f[0], id, "100.00", true).isSuccess(), f[0]);
            assertEquals("[G, 100, 0]", acc(f[2], id), f[0]);
            assertEquals("G", TestDb.one("select fbillstatus from " + f[1] + " where fid = " + id), f[0]);
            id += 10;
        }
        // Only the daily reimbursement header keeps a paid total, which its write-back service
        // sums from the receipt rows.
        assertEquals(100, TestDb.one("select cast(fpayedamount as int) from t_er_dailyreimbursebill where fid = 200"));
        // One message per family to receiver 10, the applier seeded on every header.
        assertEquals(6L, TestDb.one("select count(*) from t_wf_message where ftag = 'er_cas_pay' and freceivers = '10'"));
    }

    @Test
    void twoPayBillsInOneCallLeaveTheBillPaid() {
        seed("t_er_dailyreimbursebill", "t_er_dailyreimaccentry", 620);
        // seed clears only the write-back record of pay bill 1420, so the second pay bill's record
        // is cleared here.
        TestDb.run("DELETE FROM t_wf_message WHERE ftag = 'er_cas_pay'; DELETE FROM t_er_caswriteback WHERE ftargetbillid = 1430");
        List<Map<String, Object>> rows = row("payOrSync", "er_dailyreimbursebill", 620, "60.00", true);
        rows.addAll(row("payOrSync", "er_dailyreimbursebill", 620, "40.00", true));
        // Gives the second row its own pay bill 1430, so 60 + 40 = 100 arrive as two pay bills in
        // one call.
        rows.get(1).put("targetpk", 1430L);
        assertTrue(((OperationResult) service.execute(rows)).isSuccess());
        // the second pay bill leaves the bill paid, so its paid message is sent
        assertEquals(1L, TestDb.one("select count(*) from t_wf_message where ftag = 'er_cas_pay'"));
    }

    @Test
    void refundThenCancelRefundOnReimbursement() {
        seed("t_er_reimbursebill", "t_er_reimaccentry", 400);
        call("payOrSync", "er_tripreimbursebill", 400, "100.00", true);
        // A full refund of the paid 100 puts the row back to E, 0 paid and 100 unpaid.
        assertTrue(call("refund", "er_tripreimbursebill", 400, "100.00", true).isSuccess());
        assertEquals("[E, 0, 100]", acc("t_er_reimaccentry", 400));
        // cancelRefund is sent with the negative amount −100 and restores G, 100 paid and 0
        // unpaid.
        assertTrue(call("cancelRefund", "er_tripreimbursebill", 400, "-100.00", true).isSuccess());
        assertEquals("[G, 100, 0]", acc("t_er_reimaccentry", 400));
    }

    @Test
    void repaymentDateKeepsTheLoanPeriod() {
        seed("t_er_reqbill", "t_er_reqaccentry", 700);
        // Company 100 gets the repaymentdatebase setting, and the bill's business date and
        // repayment date are set 30 days apart; that period is what the test expects to be kept.
        TestDb.run("MERGE INTO t_org_org (fid, fnumber) KEY(fid) VALUES (100, 'C100');"
                + "MERGE INTO t_er_stdconfig (fkey, fvalue) KEY(fkey) VALUES ('repaymentdatebase_100', '1');"
                + "DELETE FROM t_er_caswriteback WHERE ftargetbillid = 1600;"
                + "UPDATE t_er_reqbill SET fcompanyid = 100, fbizdate = '2024-05-01', frepaymentdate = '2024-05-31' WHERE fid = 700");
        // the first pay bill pays the row in two parts, written back before the bill is saved
        List<Map<String, Object>> first = row("payOrSync", "er_tripreqbill", 700, "20.00", true);
        // Both halves of the first pay bill pay 20 on the same pay date.
        first.get(0).put("paydate", "2024-07-10 00:00:00");
        // A copy, so changing the second row's entry key leaves the first row as it is.
        first.add(new HashMap<>(first.get(0)));
        first.get(1).put("targetentrypk", 1502L);
        List<Map<String, Object>> second = row("payOrSync", "er_tripreqbill", 700, "40.00", true);
        // The second pay bill pays 40 ten days after the first, so 20 + 20 + 40 = 80 of 100 is
        // paid.
        second.get(0).putAll(Map.of("paydate", "2024-07-20 00:00:00", "targetpk", 1600L, "targetentrypk", 1601L));
        String date = "select cast(frepaymentdate as date) from t_er_reqbill where fid = 700";
        service.execute(first);
        // The repayment date is the first pay date plus the 30-day period.
        assertEquals("2024-08-09", TestDb.one(date).toString());
        service.execute(second);
        // The later pay bill moves the date on by the 10 days between the two pay dates.
        assertEquals("2024-08-19", TestDb.one(date).toString());
        // Cancelling the second pay bill sets the date back to the first pay date plus 30 days.
        second.get(0).putAll(Map.of("operate", "cancelPay", "issuccess", false));
        service.execute(second);
        assertEquals("2024-08-09", TestDb.one(date).toString());
    }

    @Test
    void overpaymentFailsAndValidateSavesNothing() {
        seed("t_er_dailyloanbill", "t_er_dailyloanaccentry", 500);
        // 120 exceeds the row's 100 unpaid, so the call fails with exactly one validation error.
        OperationResult r = call("payOrSync", "er_dailyloanbill", 500, "120.00", true);
        assertFalse(r.isSuccess());
        assertEquals(1, r.getValidateResult().getValidateErrors().size());
        // payValidate succeeds for 60, yet the row still shows nothing paid.
        assertTrue(call("payValidate", "er_dailyloanbill", 500, "60.00", true).isSuccess());
        assertEquals("[E, 0, 100]", acc("t_er_dailyloanaccentry", 500));
        // An empty row list and an unknown operation both give a null result.
        assertNull(service.execute(new ArrayList<>()));
        assertNull(service.execute(row("nosuchop", "er_dailyloanbill", 500, "1.00", true)));
    }

    @Test
    void checkingPayAndTripOrder() {
        // Seeds checking-pay bill 300 (total 80), pay bill 1100 whose entry pays 80 for source
        // 300, hotel checking bill 310 linked to bill 300 through fpaybillid, and plane order 320,
        // each with pay status "0".
        TestDb.run("DELETE FROM t_er_checkingpay WHERE fid = 300; DELETE FROM t_er_checkingpayentry WHERE fid = 300;"
                + "DELETE FROM t_cas_paybill WHERE fid = 1100; DELETE FROM t_cas_paybillentry WHERE fid = 1100;"
                + "DELETE FROM t_er_hotelcheckingbill WHERE fid = 310; DELETE FROM t_er_planebill WHERE fid = 320;"
                + "DELETE FROM t_er_caswriteback WHERE ftargetbillid = 1100;"
                + "INSERT INTO t_er_checkingpay (fid, fbillno, fbillstatus, ftotalamount_head) VALUES (300, 'CP300', 'E', 80);"
                + "INSERT INTO t_er_checkingpayentry (fentryid, fid, fseq, foperationtype) VALUES (301, 300, 1, '1');"
                + "INSERT INTO t_cas_paybill (fid, fbillno, factpayamt) VALUES (1100, 'FK1100', 80);"
                + "INSERT INTO t_cas_paybillentry (fentryid, fid, fseq, fe_actamt, fe_sourcebillid) VALUES (1101, 1100, 1, 80, 300);"
                + "INSERT INTO t_er_hotelcheckingbill (fid, fpaybillid, fpaybillstatus) VALUES (310, 300, '0');"
                + "INSERT INTO t_er_planebill (fid, fbillno, fbillstatus, fpaybillstatus) VALUES (320, 'PL320', 'C', '0')");
        // Targets pay bill 300 + 800 = 1100 and its entry 1101, the seeded ones.
        List<Map<String, Object>> rows = row("payOrSync", "er_checkingpaybill", 300, "80.00", true);
        // The source entry key is the header id 300 here, not the seeded entry 301.
        rows.get(0).put("sourceentrypk", 300L);
        // With the total lowered to 50, the 80 paid exceeds it and the call returns the validation
        // message asserted below.
        TestDb.run("UPDATE t_er_checkingpay SET ftotalamount_head = 50 WHERE fid = 300");
        assertEquals("该笔付款关联的付款申请单已付金额大于应付金额。", ((OperationResult) service.execute(rows)).getValidateResult().getMessage());
        TestDb.run("UPDATE t_er_checkingpay SET ftotalamount_head = 80 WHERE fid = 300");
        assertTrue(((OperationResult) service.execute(rows)).isSuccess());
        assertEquals("G", TestDb.one("select fbillstatus from t_er_checkingpay where fid = 300"));
        // Paying the checking-pay bill also sets the linked hotel checking bill's pay status to
        // "1".
        assertEquals("1", TestDb.one("select fpaybillstatus from t_er_hotelcheckingbill where fid = 310"));
        // cancelPay here keeps issuccess true and resets the hotel bill's pay status to "0".
        rows.get(0).put("operate", "cancelPay");
        assertTrue(((OperationResult) service.execute(rows)).isSuccess());
        assertEquals("0", TestDb.one("select fpaybillstatus from t_er_hotelcheckingbill where fid = 310"));
        // A plane order is paid through the trip-order write-back and its pay status becomes "1".
        assertTrue(call("payOrSync", "er_planebill", 320, "10.00", true).isSuccess());
        assertEquals("1", TestDb.one("select fpaybillstatus from t_er_planebill where fid = 320"));
    }

    @Test
    void distributedTransactionEntry() {
        seed("t_er_dailyloanbill", "t_er_dailyloanaccentry", 600);
        CommonParam param = new CommonParam();
        // The distributed-transaction entry reads the row list under the key "param".
        param.put("param", row("payOrSync", "er_dailyloanbill", 600, "30.00", true));
        // On success it returns null and the write-back is done: 30 paid, 70 unpaid.
        assertNull(service.execute(param, null));
        assertEquals("[F, 30, 70]", acc("t_er_dailyloanaccentry", 600));
        seed("t_er_dailyloanbill", "t_er_dailyloanaccentry", 610);
        param.put("param", row("payOrSync", "er_dailyloanbill", 610, "120.00", true));
        // The overpayment of 120 makes this entry throw KdtxException rather than return a failed
        // result.
        assertThrows(KdtxException.class, () -> service.execute(param, null));
    }
}
