/*
 * Holds one step of a cash write-back call for the pay log: the call's trace id, the source and
 * target bills, the operation, the cash bill type, the step, a message and the user. Each fluent
 * setter stores its value and returns the same instance, so calls chain in any order. The getters
 * only read the fields back and nothing is derived. A setter called twice keeps the last value.
 * Any field never set stays null, except msg, which starts as "", and time.
 */
package kd.fi.er.common.model;

import java.util.Date;

import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;

/**
 * One pay-log entry of a cash write-back call, built fluently:
 * {@code PayLogBo.build().sourceId(id).targetId(pk).op(op).setp(PayLogEnum.INPUT).msg(json)}.
 * The time is taken when the entry is built.
 */
public class PayLogBo {
    private String traceId;
    private Object sourceId;
    private Object targetId;
    private String op;
    private PayTargeBillType payTargeBillType;
    private PayLogEnum setp;
    /**
     * Starts as "" and msg(null) also stores "", so getMsg never returns null.
     */
    private String msg = "";
    private String username;
    /**
     * Final and assigned when the object is created, so no setter can move it later.
     */
    private final Date time = new Date();

    /** A new entry stamped with the current time. */
    public static PayLogBo build() {
        return new PayLogBo();
    }

    /**
     * Plain fluent setters: each one overwrites its field, even with null, and returns this.
     */
    public PayLogBo traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public PayLogBo sourceId(Object sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public PayLogBo targetId(Object targetId) {
        this.targetId = targetId;
        return this;
    }

    public PayLogBo op(String op) {
        this.op = op;
        return this;
    }

    public PayLogBo payTargeBillType(PayTargeBillType payTargeBillType) {
        this.payTargeBillType = payTargeBillType;
        return this;
    }

    public PayLogBo setp(PayLogEnum setp) {
        this.setp = setp;
        return this;
    }

    /** The message; null is kept as "". */
    public PayLogBo msg(String msg) {
        this.msg = msg == null ? "" : msg;
        return this;
    }

    public PayLogBo username(String username) {
        this.username = username;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public Object getSourceId() {
        return sourceId;
    }

    public Object getTargetId() {
        return targetId;
    }

    public String getOp() {
        return op;
    }

    public PayTargeBillType getPayTargeBillType() {
        return payTargeBillType;
    }

    public PayLogEnum getSetp() {
        return setp;
    }

    public String getMsg() {
        return msg;
    }

    public String getUsername() {
        return username;
    }

    public Date getTime() {
        return time;
    }
}
