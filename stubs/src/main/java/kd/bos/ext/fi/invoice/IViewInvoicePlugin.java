/* Stand-in for the host platform (stubs/): the extension through which the general ledger's voucher asks a module to show the
 * invoices of its bills. */
package kd.bos.ext.fi.invoice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;

public interface IViewInvoicePlugin {
    /** One result per bill: bill ids by entity number. */
    List<InvoiceResult> view(Map<String, List<Long>> billIds);
}
