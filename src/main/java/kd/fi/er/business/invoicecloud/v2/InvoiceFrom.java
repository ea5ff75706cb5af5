package kd.fi.er.business.invoicecloud.v2;

/**
 * 发票来源：where an invoice entry of a bill came from (entry field invoicefrom).
 */
public enum InvoiceFrom {
    /** 发票云导入 */
    INVOICE_CLOUD("0"),
    /** OCR 识别 */
    ORC("1");

    /**
     * The stored entry values; changing one makes entries already saved stop matching their
     * constant.
     */
    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    /** The value stored in the entry. */
    public String getValue() {
        return value;
    }
}
