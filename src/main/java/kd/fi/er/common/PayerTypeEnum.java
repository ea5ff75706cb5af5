package kd.fi.er.common;

/**
 * 付款方类型：对账付款单的付款方是哪类基础资料。
 * The type code is the entity number of the payer's base data, as stored in
 * T_ER_CHECKINGPAY.FPAYERTYPE.
 */
public enum PayerTypeEnum {
    /** 资金组织 */
    CASORG("bos_org"),
    /** 客户 */
    CUSTOMER("bd_customer"),
    /** 供应商 */
    SUPPLIER("bd_supplier");

    /**
     * This code is stored in the column, so changing it cuts the constant off from rows saved with
     * it.
     */
    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    /**
     * The code stored in the payer type column.
     */
    public String getType() {
        return type;
    }
}
