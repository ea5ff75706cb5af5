package kd.fi.er.business.utils;

/**
 * The names of the header fields an expense bill keeps its amounts in.
 */
public final class FieldNameHelper {

    /**
     * One shared instance, because every entity gets the same field names.
     */
    private static final BillHead BILL_HEAD = new BillHead("encashamount");

    private FieldNameHelper() {
    }

    /**
     * The header field names of the bills of an entity. Every bill paid by the cash module keeps
     * the local amount to be paid out in encashamount.
     */
    public static BillHead getBillHeadInstance(String entityNumber) {
        // The entity number is not used. Every entity receives this same instance.
        return BILL_HEAD;
    }

    /** Header field names. */
    public static final class BillHead {
        /** 付现金额: the local amount the cash module pays out. */
        public final String encashAmtField;

        BillHead(String encashAmtField) {
            this.encashAmtField = encashAmtField;
        }
    }
}
