package kd.fi.er.business.servicehelper;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules shared by the expense bills.
 */
public final class CoreBaseBillServiceHelper {

    private CoreBaseBillServiceHelper() {
    }

    /**
     * The expected repayment date of a loan counted from its pay date: the loan keeps the period
     * it was applied for (in calendar days) but starts on head_paydate, or on bizdate again when
     * nothing is paid. The period is measured on the saved bill, from the date its repaymentdate
     * was counted from (the saved head_paydate, else bizdate), so a bill written back by several
     * rows before it is saved keeps it. Without a bizdate or a repaymentdate the bill's
     * repaymentdate is returned as it is.
     */
    public static Date computeRepaymentDate(DynamicObject bill) {
        Date repaymentDate = bill.getDate("repaymentdate");
        Date bizDate = bill.getDate("bizdate");
        if (repaymentDate == null || bizDate == null) {
            return repaymentDate;
        }
        // Read by pk. An unsaved bill finds nothing, and the period then runs from bizdate to the
        // in-memory repaymentdate.
        DynamicObject saved = QueryServiceHelper.queryOne(bill.getDynamicObjectType().getName(),
                "head_paydate, repaymentdate", new QFilter[] {new QFilter("id", "=", bill.getPkValue())});
        // The saved repaymentdate wins over the in-memory one, so repeated write-backs before
        // saving do not stack the shift.
        if (saved != null && saved.getDate("repaymentdate") != null) {
            repaymentDate = saved.getDate("repaymentdate");
        }
        Date countedFrom = saved == null || saved.getDate("head_paydate") == null ? bizDate
                : saved.getDate("head_paydate");
        Date payDate = bill.getDate("head_paydate");
        ZoneId zone = ZoneId.systemDefault();
        // Whole calendar days in the system zone, time of day counted, so 29.5 days gives 29. A
        // repaymentdate before countedFrom gives 0, and the pay date itself is returned. Example:
        // counted from day 10 to day 40 gives 30 days; paid on day 15, the result is day 45.
        long days = Math.max(0L, ChronoUnit.DAYS.between(countedFrom.toInstant().atZone(zone),
                repaymentDate.toInstant().atZone(zone)));
        // Keeps the time of day of the pay date, or of bizdate when nothing is paid.
        return Date.from((payDate == null ? bizDate : payDate).toInstant().atZone(zone).plusDays(days)
                .toInstant());
    }
}
