package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for the requests to the Kingdee invoice cloud.
 */
public class APIHelper {

    private APIHelper() {
    }

    /**
     * The bill's key at the invoice cloud: the cloud files a bill's invoices and attachments under
     * the bill's id (t_rim_attach_relation.fexpense_id).
     */
    public static String getBillNoCachedInCloud(DynamicObject bill) {
        // String.valueOf turns a null pk value into the text "null", not a null key.
        return String.valueOf(bill.getPkValue());
    }
}
