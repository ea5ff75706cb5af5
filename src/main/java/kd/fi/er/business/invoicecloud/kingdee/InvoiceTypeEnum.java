package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票云发票类型：the invoice types of the invoice cloud. The value is the type code stored in the
 * invoice entries' FINVOICETYPE (e.g. '1', '10'); the key is the type's display name.
 * key_9, key_10, key_16 and key_20 are the transport notes (tickets of a trip).
 */
public enum InvoiceTypeEnum {
    /** 空：no invoice type; a blank type is looked up as "0". */
    key_0("空", "0"),
    /** 增值税电子普通发票 */
    key_1("增值税电子普通发票", "1"),
    /** 火车票：seat, train number and stations. */
    key_9("火车票", "9"),
    /** 飞机行程单：flight, fuel surcharge and airport fee. */
    key_10("飞机行程单", "10"),
    /** 其他票据：not taken into a bill from OCR. */
    key_11("其他票据", "11"),
    /** 客运汽车票：boarding and alighting stations. */
    key_16("客运汽车票", "16"),
    /** 轮船票 */
    key_20("轮船票", "20");

    /**
     * The Chinese text is the fallback when no translation is found under the type's resource key.
     */
    private final String name;
    private final String value;

    InvoiceTypeEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The display name of the type, e.g. "飞机行程单" for key_10.
     */
    public String getKey() {
        // The resource key is built from the code, e.g. "InvoiceTypeEnum_10". Changing a code
        // changes the key, and its translations are lost.
        return ResManager.loadKDString(name, "InvoiceTypeEnum_" + value, "fi-er-business");
    }

    /**
     * The type code, e.g. "10" for key_10.
     */
    public String getValue() {
        return value;
    }

    /**
     * The type with the given code, or null when no type has it.
     */
    public static InvoiceTypeEnum getByValue(String value) {
        for (InvoiceTypeEnum type : values()) {
            // Exact match on the code: null, "" or " 10" find no type and return null.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
