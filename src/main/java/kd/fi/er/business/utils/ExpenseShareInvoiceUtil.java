package kd.fi.er.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Invoices of the expense share bill (新分摊报销单), whose invoices sit on its share entries.
 */
public final class ExpenseShareInvoiceUtil {

    /** The share bill's entry of the rows waiting to be shared, each with its invoice serial number. */
    public static final String SHARE_WAIT_ENTRY = "sharewaitentry";

    private ExpenseShareInvoiceUtil() {
    }

    /**
     * The distinct, non-blank invoice serial numbers on the share bill's entries, in entry order.
     */
    public static Set<String> getAllSerialNos(DynamicObject shareBill) {
        // A serial number on several rows is kept once, in the order it was first seen.
        Set<String> serialNos = new LinkedHashSet<>();
        for (DynamicObject row : shareBill.getDynamicObjectCollection(SHARE_WAIT_ENTRY)) {
            String serialNo = row.getString("serialno");
            // Blank numbers are skipped, but kept numbers are added untrimmed, so "A" and "A "
            // count as two.
            if (serialNo != null && !serialNo.trim().isEmpty()) {
                serialNos.add(serialNo);
            }
        }
        return serialNos;
    }
}
