package kd.fi.er.common.integrationenum;

/**
 * The operations the cash module writes back into expense bills, by the value it sends in
 * "operate". The *Validate forms only check.
 */
public enum CasWriteBackOperateEnum {
    /**
     * PAY is sent as "payOrSync", so names and values differ. Look operations up by value, not
     * with valueOf.
     */
    PAY("payOrSync"),
    CANCELPAY("cancelPay"),
    REFUND("refund"),
    REFUNDVALIDATE("refundValidate"),
    RENOTE("renote"),
    RENOTEVALIDATE("renoteValidate"),
    PAYVALIDATE("payValidate"),
    CANCELPAYVALIDATE("cancelPayValidate"),
    CANCELREFUND("cancelRefund"),
    CANCELREFUNDVALIDATE("cancelRefundValidate"),
    CANCELRENOTE("cancelRenote"),
    CANCELRENOTEVALIDATE("cancelRenoteValidate");

    private final String value;

    CasWriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The operation sent as this value, or null when there is none. */
    public static CasWriteBackOperateEnum getWriteOperateEnumByValue(String value) {
        for (CasWriteBackOperateEnum e : values()) {
            // Comparing as e.value.equals(value) makes a null value return null instead of
            // throwing. The match is case-sensitive.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
