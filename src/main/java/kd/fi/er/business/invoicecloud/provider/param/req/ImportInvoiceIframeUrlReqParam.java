package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * The request for the invoice cloud's iframe page (import or delete attachments) of one bill.
 */
public class ImportInvoiceIframeUrlReqParam {
    /**
     * Carried to the delete-attachment page under the keys billId, taxRegNum and invoiceCompanyId,
     * and from there to its iframe address.
     */
    private String billId;
    private String taxRegNum;
    /**
     * A Long, so it may be null when no cost company is set.
     */
    private Long invoiceCompanyId;

    /** The bill as the invoice cloud knows it. */
    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /** The tax registration number of the cost company. */
    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    /** The cost company the invoices belong to. */
    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }
}
