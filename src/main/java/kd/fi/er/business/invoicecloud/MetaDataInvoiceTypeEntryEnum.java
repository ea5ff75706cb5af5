package kd.fi.er.business.invoicecloud;

/**
 * 单据发票分录元数据：where a bill keeps the invoice type of its invoices: the bill's entity
 * number, the path of entries down to the invoice entry (outermost first) and the key of the
 * invoice type field, a combo whose items are the invoice types.
 */
public enum MetaDataInvoiceTypeEntryEnum {
    /** 费用报销单发票分录 */
    DAILYREIMBURSEBILL_INVOICEENTRY("er_dailyreimbursebill", new String[]{"invoiceentry"}, "invoicetype"),
    /** 对公报销单发票分录 */
    PUBLICREIMBURSEBILL_INVOICEENTRY("er_publicreimbursebill", new String[]{"invoiceentry"}, "invoicetype");

    private final String billName;
    /**
     * Outermost entry first; the last key is the entry that holds the invoice type field.
     */
    private final String[] entries;
    private final String fieldName;

    MetaDataInvoiceTypeEntryEnum(String billName, String[] entries, String fieldName) {
        this.billName = billName;
        this.entries = entries;
        this.fieldName = fieldName;
    }

    /** The bill's entity number. */
    public String getBillName() {
        return billName;
    }

    /** The entry keys from the bill down to the invoice entry; empty when the field is on the bill. */
    public String[] getEntries() {
        // Returns a copy, so a caller cannot change the array the constant shares with every other
        // caller.
        return entries.clone();
    }

    /** The key of the invoice type field. */
    public String getFieldName() {
        return fieldName;
    }
}
