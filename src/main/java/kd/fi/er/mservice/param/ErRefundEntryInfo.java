/*
 * Wraps one refund detail together with the payment target taken from the refund request, so
 * callers can carry both as one serializable object. The constructor copies the receipt id and the
 * target key and bill type of the first refund pay info. `isCasPay` tests whether that target bill
 * type is the cash payment bill.
 */
package kd.fi.er.mservice.param;

import java.io.Serializable;

import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

/**
 * 退款明细信息及其付款目标单据信息
 */
public class ErRefundEntryInfo implements Serializable {


    private RefundEntryInfo refundEntryInfo;
    private Long recId;
    private Long targetPk;
    private Long sourceId;
    private String targetBillType;

    /**
     * Only the first entry of the request's refund pay infos is read. The list must be non-empty,
     * or `get(0)` throws. `sourceId` is not set here.
     */
    public ErRefundEntryInfo(RefundEntryInfo refundEntryInfo,RefundRenoteOrCancelParam param) {
        this.refundEntryInfo = refundEntryInfo;
        this.recId = param.getRecId();
        this.targetPk = param.getRefundPayInfos().get(0).getTargetPk();
        this.targetBillType=param.getRefundPayInfos().get(0).getTargetBillType();
    }

    public Long getRecId() {
        return recId;
    }
    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public Long getTargetPk() {
        return targetPk;
    }
    public void setTargetPk(Long targetPk) {
        this.targetPk = targetPk;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    /**
     * Compares with the literal on the left, so a null target bill type gives false rather than an
     * exception.
     */
    public boolean isCasPay(){
        return "cas_paybill".equals(targetBillType);
    }

    public RefundEntryInfo getRefundEntryInfo() {
        return refundEntryInfo;
    }

}
