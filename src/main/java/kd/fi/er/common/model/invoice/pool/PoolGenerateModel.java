/*
 * Holds a reimbursement-pool bill in memory (header ids plus a list of invoices, each with its
 * goods items) and turns it into an er_billingpool DynamicObject through toPoolBill. Callers fill
 * the model and the nested PoolInvoice and PoolInvoiceItem holders through their setters, then
 * call toPoolBill. That method asks BusinessDataServiceHelper.newDynamicObject for a bill object
 * and fills it field by field, reading the nested classes' fields directly. It nests one
 * invoiceitem row under each invoiceentry row and writes null ids as 0 and null amounts as zero.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报销池中间模型：the reimbursement-pool data built from invoices, i.e. one pool bill
 * (er_billingpool) with its invoices (entry invoiceentry, table t_er_invoicepoolinfo) and each
 * invoice's items (sub-entry invoiceitem, table t_er_invoicepoolitem).
 */
public class PoolGenerateModel {
    /** The pool bill's id; 0 or null for a new pool bill. */
    private Long id;
    private String billNo;
    private Long companyId;
    private Long applierId;
    /**
     * Starts empty, so a model with no invoices gives a bill whose invoiceentry collection has no
     * rows; toPoolBill walks this list in its order.
     */
    private List<PoolInvoice> invoices = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public Long getCompanyId() { return companyId; }
    public void setCompanyId(Long companyId) { this.companyId = companyId; }
    public Long getApplierId() { return applierId; }
    public void setApplierId(Long applierId) { this.applierId = applierId; }
    public List<PoolInvoice> getInvoices() { return invoices; }
    public void setInvoices(List<PoolInvoice> invoices) { this.invoices = invoices; }

    /**
     * The pool bill of the model, with one invoice entry per invoice and one item row per item,
     * ready to be saved.
     */
    public DynamicObject toPoolBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
        // A null id becomes 0L, the value the field comment gives for a new pool bill, so the
        // bill's id is never null.
        bill.set("id", id == null ? 0L : id);
        bill.set("billno", billNo);
        // Company and applier follow the same rule: a null id is written as 0L.
        bill.set("company", companyId == null ? 0L : companyId);
        bill.set("applier", applierId == null ? 0L : applierId);
        for (PoolInvoice invoice : invoices) {
            // Each pass appends a new row to the bill's invoiceentry collection, so entries keep
            // the order of the invoices list, and a duplicated invoice gives a duplicated entry.
            DynamicObject entry = bill.getDynamicObjectCollection("invoiceentry").addNew();
            entry.set("serialno", invoice.serialNo);
            entry.set("invoicetype", invoice.invoiceType);
            entry.set("invoicecode", invoice.invoiceCode);
            entry.set("invoiceno", invoice.invoiceNo);
            // All four amount fields go through zeroIfNull, so an invoice whose tax amount was
            // never set is written with 0, not null.
            entry.set("totalamount", zeroIfNull(invoice.totalAmount));
            entry.set("taxamount", zeroIfNull(invoice.taxAmount));
            entry.set("airportconstructionfee", zeroIfNull(invoice.airportConstructionFee));
            entry.set("invoicenotaxamount", zeroIfNull(invoice.noTaxAmount));
            // The primitive flag is written as the text "1" or "0"; an invoice whose setter was
            // never called is written as "0".
            entry.set("transportnote", invoice.transportNote ? "1" : "0");
            entry.set("invoicecurrency", invoice.currencyId == null ? 0L : invoice.currencyId);
            // goodsName and allTaxCode are copied as they were set on the invoice, not rebuilt
            // here from the items, so they match the items only if the caller set them to match.
            entry.set("invoicegoodsname", invoice.goodsName);
            entry.set("invoicealltaxcode", invoice.allTaxCode);
            // Item rows go into this entry's invoiceitem sub-entry, one per item in list order;
            // only the goods name and code are carried over.
            for (PoolInvoiceItem item : invoice.items) {
                DynamicObject row = entry.getDynamicObjectCollection("invoiceitem").addNew();
                row.set("goodsname", item.goodsName);
                row.set("goodscode", item.goodsCode);
            }
        }
        return bill;
    }

    /**
     * Gives BigDecimal.ZERO for null and otherwise the same instance, so the scale of a set amount
     * is kept.
     */
    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** One invoice in the pool. */
    public static class PoolInvoice {
        private String serialNo;
        private String invoiceType;
        private String invoiceCode;
        private String invoiceNo;
        private BigDecimal totalAmount;
        private BigDecimal taxAmount;
        private BigDecimal airportConstructionFee;
        private BigDecimal noTaxAmount;
        /**
         * Primitive, so it defaults to false and toPoolBill never meets a null here.
         */
        private boolean transportNote;
        private Long currencyId;
        private String goodsName;
        private String allTaxCode;
        /**
         * Starts empty; an invoice with no items gives an entry with no invoiceitem rows.
         */
        private List<PoolInvoiceItem> items = new ArrayList<>();

        public String getSerialNo() { return serialNo; }
        public void setSerialNo(String serialNo) { this.serialNo = serialNo; }
        public String getInvoiceType() { return invoiceType; }
        public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
        public String getInvoiceCode() { return invoiceCode; }
        public void setInvoiceCode(String invoiceCode) { this.invoiceCode = invoiceCode; }
        public String getInvoiceNo() { return invoiceNo; }
        public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
        public BigDecimal getTotalAmount() { return totalAmount; }
        public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
        public BigDecimal getTaxAmount() { return taxAmount; }
        public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }
        public BigDecimal getAirportConstructionFee() { return airportConstructionFee; }
        public void setAirportConstructionFee(BigDecimal fee) { this.airportConstructionFee = fee; }
        /** 不含税金额 */
        public BigDecimal getNoTaxAmount() { return noTaxAmount; }
        public void setNoTaxAmount(BigDecimal noTaxAmount) { this.noTaxAmount = noTaxAmount; }
        /** True for a transport note (ticket of a trip). */
        public boolean isTransportNote() { return transportNote; }
        public void setTransportNote(boolean transportNote) { this.transportNote = transportNote; }
        public Long getCurrencyId() { return currencyId; }
        public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
        /** The goods names of the items, joined. */
        public String getGoodsName() { return goodsName; }
        public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
        /** The tax classification codes of the items, joined. */
        public String getAllTaxCode() { return allTaxCode; }
        public void setAllTaxCode(String allTaxCode) { this.allTaxCode = allTaxCode; }
        public List<PoolInvoiceItem> getItems() { return items; }
        public void setItems(List<PoolInvoiceItem> items) { this.items = items; }
    }

    /** One item (goods line) of a pool invoice. */
    public static class PoolInvoiceItem {
        private String goodsName;
        private String goodsCode;

        public String getGoodsName() { return goodsName; }
        public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
        public String getGoodsCode() { return goodsCode; }
        public void setGoodsCode(String goodsCode) { this.goodsCode = goodsCode; }
    }
}
