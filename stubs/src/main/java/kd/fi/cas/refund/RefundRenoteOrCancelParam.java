/*
 * Stand-in for the cash module (stubs/): the parameter the cash module sends when a paid pay bill
 * or agent pay bill is refunded, re-noted (ticket returned) or when either is cancelled. A plain
 * bean, readable from JSON.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RefundRenoteOrCancelParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String operate;
    private Long recId;
    private List<RefundPayBillInfo> refundPayInfos = new ArrayList<>();

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<RefundPayBillInfo> getRefundPayInfos() {
        return refundPayInfos;
    }

    public void setRefundPayInfos(List<RefundPayBillInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
}
