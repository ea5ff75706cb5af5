package kd.fi.er.common.enums;

/**
 * The cash bill that writes back into an expense bill, as recorded in the pay log
 * (er_caswblog.targebilltype).
 */
public enum PayTargeBillType {
    /** 付款单 cas_paybill */
    CAS_PAYBILL("1", "cas_paybill"),
    /** 代发单 cas_agentpaybill */
    CAS_AGENTPAYBILL("2", "cas_agentpaybill");

    /**
     * code is what the log stores and entityNumber names the cash bill, so the two must stay
     * paired.
     */
    private final String code;
    private final String entityNumber;

    PayTargeBillType(String code, String entityNumber) {
        this.code = code;
        this.entityNumber = entityNumber;
    }

    /** The code stored in the pay log. */
    public String getCode() {
        return code;
    }

    /** The entity number of the cash bill. */
    public String getEntityNumber() {
        return entityNumber;
    }
}
