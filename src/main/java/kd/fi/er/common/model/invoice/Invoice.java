package kd.fi.er.common.model.invoice;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票：one invoice the OCR saved for a bill (a bos_invoice record). Its header holds the type,
 * code, number and date; entry entrykeyvalue holds the other recognised values as key/value
 * pairs; entry entryentity holds the values of the invoice's items (e.g. taxRate).
 */
public class Invoice {
    private final InvoiceOCRVO invoiceVO;
    private final Map<String, String> invoiceItemMap = new LinkedHashMap<>();

    public Invoice(DynamicObject bosInvoice) {
        // When a key repeats in entrykeyvalue, the last row's value is kept.
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : bosInvoice.getDynamicObjectCollection("entrykeyvalue")) {
            values.put(row.getString("invoicekey"), row.getString("invoicevalue"));
        }
        // The header's values win over the pairs.
        putIfNotBlank(values, "invoiceType", bosInvoice.getString("invoicetype"));
        putIfNotBlank(values, "invoiceCode", bosInvoice.getString("invoicecode"));
        putIfNotBlank(values, "invoiceNo", bosInvoice.getString("invoiceno"));
        // The invoice date comes only from the header, never from the pairs.
        this.invoiceVO = new InvoiceOCRVO(values, bosInvoice.getDate("invoicedate"));
        for (DynamicObject row : bosInvoice.getDynamicObjectCollection("entryentity")) {
            // When an item key repeats, the last row's value wins, but the key keeps the place
            // where it first appeared.
            invoiceItemMap.put(row.getString("invoiceentrykey"), row.getString("invoiceentryvalue"));
        }
    }

    private static void putIfNotBlank(Map<String, String> values, String key, String value) {
        // A blank header value leaves the pair's value in place.
        if (value != null && !value.trim().isEmpty()) {
            values.put(key, value);
        }
    }

    /** The invoice's serial number at the invoice cloud; the same as the VO's. */
    public String getSerialNo() {
        return invoiceVO.getSerialNo();
    }

    public InvoiceOCRVO getInvoiceVO() {
        return invoiceVO;
    }

    /** The item values by key, e.g. "taxRate". */
    public Map<String, String> getInvoiceItemMap() {
        return invoiceItemMap;
    }
}
