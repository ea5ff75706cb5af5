package kd.fi.er.business.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rules shared by the expense bills.
 */
public final class CoreBaseBillServiceHelper {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private CoreBaseBillServiceHelper() {
    }

    /**
     * The expected repayment date of a loan counted from its pay date: the loan keeps the period
     * it was applied for (bizdate to repaymentdate, in days) but starts on head_paydate. Without
     * a pay date, a bizdate or a repaymentdate the bill's repaymentdate is returned as it is.
     */
    public static Date computeRepaymentDate(DynamicObject bill) {
        Date repaymentDate = bill.getDate("repaymentdate");
        Date bizDate = bill.getDate("bizdate");
        Date payDate = bill.getDate("head_paydate");
        if (repaymentDate == null || bizDate == null || payDate == null) {
            return repaymentDate;
        }
        long days = Math.max(0L, (repaymentDate.getTime() - bizDate.getTime()) / DAY);
        return new Date(payDate.getTime() + days * DAY);
    }
}
