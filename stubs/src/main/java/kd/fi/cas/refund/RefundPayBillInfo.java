/*
 * Stand-in for the cash module (stubs/): one refunded pay bill ("cas_paybill") or agent pay bill
 * ("cas_agentpaybill") of a RefundRenoteOrCancelParam, with its refunded entries. A plain bean,
 * readable from JSON.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RefundPayBillInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long targetPk;
    private String targetBillType;
    private List<RefundEntryInfo> entryInfos = new ArrayList<>();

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

    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<RefundEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
