package kd.fi.er.business.trip.supplier;

/**
 * 差旅售卖商：the travel suppliers whose air tickets are pre-booked (预占) for trip
 * applications. The value is the supplier's number, as stored in T_ER_BIZ_INFO.FNUMBER.
 */
public enum Supplier {
    /** 携程 */
    CTRIP("ctrip"),
    /** 同程 */
    LY("ly"),
    /** 美亚 */
    MEIYA("meiya");

    /**
     * This is the stored supplier number, so changing it cuts the constant off from rows already
     * saved with it.
     */
    private final String value;

    Supplier(String value) {
        this.value = value;
    }

    /**
     * The supplier's number.
     */
    public String getValue() {
        return value;
    }
}
