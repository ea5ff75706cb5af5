/*
 * Deprecated serializable subclass of OperateErrorInfo that adds no members beyond a fixed
 * serialVersionUID.
 */
package kd.fi.er.mservice.botp.writeback.result;

import java.io.Serializable;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 此类已废弃
 */
@Deprecated
public class ErWriteBackErrorInfo extends OperateErrorInfo implements Serializable {
    private static final long serialVersionUID = 8827299910283662188L;

}
