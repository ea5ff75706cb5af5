package kd.fi.er.common;

/**
 * The statuses of an expense bill (billstatus) and of its receipt rows (billstatusfield).
 */
public enum ErBillStatusEnum {
    /** 暂存 */
    A,
    /** 已提交 */
    B,
    /** 审核中 */
    C,
    /** 审核通过 */
    D,
    /** 等待付款 */
    E,
    /** 部分付款 */
    F,
    /** 已付款 */
    G,
    /** 已废弃 */
    H,
    /** 已关闭 */
    I,
    /** 已作废 */
    J
}
