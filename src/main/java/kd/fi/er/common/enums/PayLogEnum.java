package kd.fi.er.common.enums;

/**
 * The steps of a cash write-back call recorded in the pay log (er_caswblog.setp).
 */
public enum PayLogEnum {
    /** 入参 */
    INPUT("1"),
    /** 校验并赋值 */
    CHECK_AND_ASSIGN("2"),
    /** 分录赋值前 */
    ASSIGN_ENTRY_BEFORE("3"),
    /** 分录赋值后 */
    ASSIGN_ENTRY_AFTER("4"),
    /** 单头赋值前 */
    ASSIGN_BILL_BEFORE("5"),
    /** 单头赋值后 */
    ASSIGN_BILL_AFTER("6"),
    /** 保存 */
    SAVE("7"),
    /** 调用操作 */
    INVOKE("8"),
    /** 异常 */
    EXCEPTION("9"),
    /** 出参 */
    OUTPUT("10");

    /**
     * Codes are stored as text, so they compare as text and "10" sorts before "2".
     */
    private final String code;

    PayLogEnum(String code) {
        this.code = code;
    }

    /** The code stored in the pay log. */
    public String getCode() {
        return code;
    }
}
