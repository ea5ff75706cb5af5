/*
 * Tests for the expense invoice services and for the voucher plugin. Each test seeds bills,
 * invoice rows and an invoice-cloud config under fixed ids. It then calls a service directly, or
 * through the show helper, which opens a form view. The test checks either the database rows or
 * what the view showed: forms, notifications and page cache. Cost company 87 has an enabled config
 * with tax number TAX1. Company 86 has none, so bills 8601 and 8603 take the "no config" paths
 * until a test moves them.
 */
package kd.fi.er.mservice.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.mservice.TestDb;
import kd.fi.er.mservice.voucher.ErViewInvoicePlugin;

class InvoiceJobsTest {
    /**
     * Deletes every fixture row the tests write, by the 8600–8699 id range or by a single id. It
     * runs before each seed and after each test, so a failed test leaves no rows behind. The pool
     * tables are not in it, so the pool test cleans those itself.
     */
    private static final String CLEAR = "delete from t_er_dailyreimbursebill where fid between 8600 and 8699;"
            + "delete from t_er_invoiceinfo where fid between 8600 and 8699;delete from t_er_pubreimbill where fid = 8650;"
            + "delete from t_er_pubreiminvoiceinfo where fid = 8650;delete from t_er_reimbursebill where fid = 8670;delete from t_er_checkingpay where fid = 8680;"
            + "delete from t_er_dailyloanbill where fid = 8690;delete from t_er_expensesharebill where fid = 8660;delete from t_er_kdinvoicecfg where fid = 8600;"
            + "delete from t_bos_invoice where fbillid = '8601';delete from t_bos_invoicekeyvalue where fid between 8600 and 8699";

    @BeforeEach
    void seed() {
        // CLEAR runs first in the same batch, so a run cut short earlier cannot make these inserts
        // hit existing keys. Bill 8602 has two invoice entries, while 8601 and 8603 have none.
        TestDb.run(CLEAR + ";insert into t_er_dailyreimbursebill (fid, fcostcompanyid) values (8601, 86), (8602, 87), (8603, 86);"
                + "insert into t_er_invoiceinfo (fentryid, fid, fseq, fserialno) values (8611, 8602, 1, 'S1'), (8612, 8602, 2, 'S2');"
                + "insert into t_er_kdinvoicecfg (fid, forgid, fenable, ftaxregnum, fxhenable) values (8600, 87, '1', 'TAX1', '0');"
                + "insert into t_er_pubreimbill (fid, fcostcompanyid) values (8650, 87);insert into t_er_dailyloanbill (fid) values (8690);insert into t_er_expensesharebill (fid, fsharecompanyid) values (8660, 87)");
    }

    @AfterEach
    void clear() {
        TestDb.run(CLEAR);
    }

    @Test
    void addInvoiceIntoBillAddsEachNewInvoiceOnce() {
        // Bill 8601 gets three cloud invoices of types '1', '10' and '11'. Their key/value rows
        // carry the amounts, trip and flight number that the service maps into invoice entries.
        TestDb.run("insert into t_bos_invoice (fid, fbillid, finvoicetype, finvoiceno) values (8601, '8601', '1', '123'), (8602, '8601', '10', ''),"
                + " (8603, '8601', '11', '9');insert into t_bos_invoicekeyvalue (fentryid, fid, finvoicekey, finvoicevalue) values"
                + " (1, 8601, 'serialNo', 'A'), (2, 8601, 'totalAmount', '113'), (3, 8601, 'taxAmount', '13'), (4, 8601, 'trip', '北京-'),"
                + " (5, 8602, 'serialNo', 'B'), (6, 8602, 'totalAmount', '1000'), (7, 8602, 'taxAmount', '50'), (8, 8602, 'amount', '800'),"
                + " (9, 8602, 'fuelSurcharge', '50'), (10, 8602, 'flightNum', 'MU1'), (11, 8603, 'serialNo', 'C')");
        // The service is called twice on purpose. The assertions below show that the second call
        // adds no duplicates.
        new InvoiceServiceImpl().addInvoiceIntoBill("er_dailyreimbursebill", "8601");
        new InvoiceServiceImpl().addInvoiceIntoBill("er_dailyreimbursebill", "8601");
        List<List<Object>> rows = TestDb.rows("select fseq, fserialno, finvoiceno, finvoicecode, ftaxrate_invoice, finvoicefromcity, ftransportnote,"
                + " fflighttrainnums from t_er_invoiceinfo where fid = 8601 order by fseq");
        // Only two entries are expected from three cloud invoices: A and B are written and C, of
        // type '11', is not.
        assertEquals(2, rows.size());
        // Invoice A has total 113 and tax 13, which gives a 13 tax rate, since 13 / (113 − 13) =
        // 0.13. Its trip "北京-" is stored without the trailing dash. Its code is "-" and its
        // transport note is "0".
        assertEquals(List.of(1, "A", "123", "-", new BigDecimal("13.0000000000"), "北京", "0"), rows.get(0).subList(0, 7));
        // For invoice B, only the serial number, tax rate, transport note and flight number are
        // checked.
        assertEquals(List.of("B", new BigDecimal("6.2000000000"), "1", "MU1"), List.of(rows.get(1).get(1), rows.get(1).get(4), rows.get(1).get(6), rows.get(1).get(7)));
    }

    @Test
    void showInvoiceListOrTheNotification() {
        // Bill 8602 belongs to company 87 and has entries S1 and S2. The first shown form
        // therefore gets those serial numbers and the config's tax number as custom params.
        Map<String, Object> shown = show("p8602", "er_dailyreimbursebill", 8602, false, s -> s.getShowInvoiceParamter("p8602", null));
        FormShowParameter form = ((List<FormShowParameter>) shown.get("forms")).get(0);
        assertEquals(List.of("S1", "S2"), form.getCustomParams().get("serialNos"));
        assertEquals("TAX1", form.getCustomParams().get("taxRegNum"));
        // The expense-share bill is under an enabled company but has no invoice entries, so only a
        // notification is shown and no form.
        assertEquals(List.of("暂无发票附件数据。"), show("p8660", "er_expensesharebill", 8660, false, s -> s.getShowInvoiceParamter("p8660", null)).get("notifications"));
        // Bill 8601's company 86 has no config, so the invoice-cloud notification is shown
        // instead.
        assertEquals(List.of("当前组织未启用发票云，请先配置发票云。"), show("p8601", "er_dailyreimbursebill", 8601, false, s -> s.getShowInvoiceParamter("p8601", null)).get("notifications"));
    }

    @Test
    void showDeleteAttachmentOrTheNotification() {
        // This runs in mobile mode, which selects the daily-reimbursement mobile close callback
        // below.
        Map<String, Object> shown = show("p8602", "er_dailyreimbursebill", 8602, true, s -> s.showDeleteAttachment("p8602", null));
        FormShowParameter form = ((List<FormShowParameter>) shown.get("forms")).get(0);
        assertEquals("kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin", form.getCloseCallBack().getClassName());
        // billId is passed as the string "8602", while invoiceCompanyId is the long 87L read from
        // the bill's cost company.
        assertEquals(List.of("8602", "TAX1", 87L), List.of(form.getCustomParams().get("billId"), form.getCustomParams().get("taxRegNum"), form.getCustomParams().get("invoiceCompanyId")));
        // The service also marks the page cache with this key, using it as both key and value.
        assertEquals(Map.of("deleteerattachmentoperate", "deleteerattachmentoperate"), shown.get("pageCache"));
        // A loan bill gets the "not supported" notification on the form. The checking-pay case in
        // the next test throws instead.
        assertEquals(List.of("当前单据不支持该操作。"), show("p8690", "er_dailyloanbill", 8690, false, s -> s.showDeleteAttachment("p8690", null)).get("notifications"));
        assertEquals(List.of("当前组织未启用发票云，请先配置发票云。"), show("p8601", "er_dailyreimbursebill", 8601, false, s -> s.showDeleteAttachment("p8601", null)).get("notifications"));
    }

    @Test
    void publicTripAndCheckingPayBillsReadTheirCostCompany() {
        TestDb.run("insert into t_er_pubreiminvoiceinfo (fentryid, fid, fseq, fserialno) values (8651, 8650, 1, 'S3');"
                + "insert into t_er_reimbursebill (fid, fcostcompanyid, fbillkind) values (8670, 87, '1');insert into t_er_checkingpay (fid, fcompany) values (8680, 87)");
        // Public reimbursement serials come from t_er_pubreiminvoiceinfo. The trip bill 8670 has
        // no entries, so its list is empty. Sorting makes the check independent of map order.
        assertEquals(List.of("8650:[S3]", "8670:[]"), new ErViewInvoicePlugin().view(Map.of("er_publicreimbursebill", List.of(8650L), "er_tripreimbursebill", List.of(8670L)))
                .stream().map(r -> r.getBillId() + ":" + r.getFormShowParameter().getCustomParams().get("serialNos")).sorted().toList());
        Map<String, Object> pub = show("p8650", "er_publicreimbursebill", 8650, false, s -> s.showDeleteAttachment("p8650", null));
        Map<String, Object> trip = show("p8670", "er_tripreimbursebill", 8670, true, s -> s.showDeleteAttachment("p8670", null));
        // The close callback depends on both the bill type and the mode: a PC plugin for public
        // reimbursement and a mobile grid plugin for the trip bill.
        assertEquals(List.of("kd.fi.er.formplugin.invoicecloud.v2.pubreim.ImportInvoiceForPubReimPCPlugin", "kd.fi.er.formplugin.invoicecloud.v2.mob.ImportInvoiceForTripReimGridMobPlugin"),
                List.of(pub, trip).stream().map(m -> ((List<FormShowParameter>) m.get("forms")).get(0).getCloseCallBack().getClassName()).toList());
        // For a checking-pay bill, the same "not supported" message comes back as a thrown
        // KDBizException rather than as a notification.
        assertEquals("当前单据不支持该操作。", assertThrows(KDBizException.class,
                () -> show("p8680", "er_checkingpaybill", 8680, true, s -> s.showDeleteAttachment("p8680", null))).getMessage());
    }

    @Test
    void voucherViewGivesOneResultPerBillInBothModes() {
        // There are four bill ids but only three results: the er_loanbill id yields no result at
        // all. 8699 is unknown, 8601 has no config, and 8602 succeeds.
        List<InvoiceResult> results = new ErViewInvoicePlugin().view(Map.of("er_dailyreimbursebill", List.of(8602L, 8601L, 8699L), "er_loanbill", List.of(1L)));
        // Sorting in descending order fixes the order as 8699, 8602, 8601. A successful result has
        // a null error message.
        assertEquals(List.of("8699:未查询到单据信息。", "8602:null", "8601:请先维护组织的发票云配置。"),
                results.stream().map(r -> r.getBillId() + ":" + r.getErrorMsg()).sorted((a, b) -> b.compareTo(a)).toList());
        assertEquals("er_invoicecloud_viewinvoice", results.stream().filter(InvoiceResult::isSuccess).findFirst().get().getFormShowParameter().getFormId());
        // With fxhenable set to '1', the view switches to another form id. Moving bill 8603 to
        // company 87 lets it reach the invoice check, where it fails because it has no entries.
        TestDb.run("update t_er_kdinvoicecfg set fxhenable = '1' where fid = 8600;update t_er_dailyreimbursebill set fcostcompanyid = 87 where fid = 8603");
        results = new ErViewInvoicePlugin().view(Map.of("er_dailyreimbursebill", List.of(8602L, 8603L)));
        assertEquals("rim_view_invoice", results.stream().filter(InvoiceResult::isSuccess).findFirst().get().getFormShowParameter().getFormId());
        assertEquals("单据无发票信息。", results.stream().filter(r -> r.getBillId() == 8603L).findFirst().get().getErrorMsg());
    }

    @Test
    void poolSaveWritesThePoolBillWithInvoicesAndItems() {
        // Both invoice slots hold the same PoolInvoice object, so the first save writes two
        // invoice rows that each have the 1060 item.
        PoolGenerateModel model = new PoolGenerateModel();
        model.setBillNo("BP-8601");
        model.setId(8601L);
        PoolGenerateModel.PoolInvoice invoice = new PoolGenerateModel.PoolInvoice();
        invoice.setSerialNo("S8601");
        invoice.setTotalAmount(new BigDecimal("113"));
        PoolGenerateModel.PoolInvoiceItem item = new PoolGenerateModel.PoolInvoiceItem();
        item.setGoodsCode("1060");
        invoice.getItems().add(item);
        model.getInvoices().addAll(List.of(invoice, invoice));
        new PoolSaveServiceImpl().save(model);
        // The three-table join checks that the header, the invoice and the item are linked by fid
        // and by the invoice's entry id.
        assertEquals(List.of("BP-8601", new BigDecimal("113.0000000000"), "1060"), TestDb.rows("select p.fbillno, i.ftotalamount, t.fgoodscode from t_er_billingpool p"
                + " join t_er_invoicepoolinfo i on i.fid = p.fid join t_er_invoicepoolitem t on t.finvoiceheadentryid = i.fentryid where i.fserialno = 'S8601'").get(0));
        // saved again by its id with one invoice fewer: the dropped invoices' items go with them
        model.getInvoices().remove(0);
        new PoolSaveServiceImpl().save(model);
        assertEquals(1L, TestDb.one("select count(*) from t_er_invoicepoolitem where fgoodscode = '1060'"));
        // The pool tables are outside CLEAR, so the rows written here are deleted by hand.
        TestDb.run("delete from t_er_invoicepoolitem where fgoodscode = '1060';delete from t_er_invoicepoolinfo where fserialno = 'S8601';delete from t_er_billingpool where fbillno = 'BP-8601'");
    }

    /** Opens the bill in a view under the page id, runs the service and returns what the view showed. */
    private static Map<String, Object> show(String pageId, String entity, long billId, boolean mobile,
            java.util.function.Consumer<ShowInvoiceOrAttachmentServiceImpl> call) {
        // The view is opened on the current session before the service runs, so the service acts
        // on this page and its loaded bill.
        FormView view = SessionManager.getCurrent().openView(pageId, entity, mobile);
        view.getModel().load(billId);
        call.accept(new ShowInvoiceOrAttachmentServiceImpl());
        // The view is closed before getShown is read, and the test still reads what the service
        // showed.
        view.close();
        return view.getShown();
    }
}
