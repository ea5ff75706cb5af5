package kd.fi.er.business.invoicecloud.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;

/**
 * Groups of invoice types.
 */
public class InvoiceTypeUtils {

    private InvoiceTypeUtils() {
    }

    /**
     * The type codes of the transport notes (tickets of a trip): train, air itinerary, coach and
     * ship tickets.
     */
    public static Set<String> loadVehicleInvoiceTypes() {
        // A new set on each call, so callers may change it. Insertion order keeps the codes as 9,
        // 10, 16, 20.
        Set<String> types = new LinkedHashSet<>();
        types.add(InvoiceTypeEnum.key_9.getValue());
        types.add(InvoiceTypeEnum.key_10.getValue());
        types.add(InvoiceTypeEnum.key_16.getValue());
        types.add(InvoiceTypeEnum.key_20.getValue());
        return types;
    }
}
