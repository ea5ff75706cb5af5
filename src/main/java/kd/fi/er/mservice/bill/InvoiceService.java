package kd.fi.er.mservice.bill;

/**
 * 单据发票服务：takes the invoices recognised by OCR for a bill into the bill.
 */
public interface InvoiceService {

    /**
     * Adds the OCR invoices saved for the bill to its invoice entries, one entry per invoice.
     *
     * @param entityName the bill's entity number
     * @param billid     the bill's id
     */
    void addInvoiceIntoBill(String entityName, String billid);
}
