package kd.fi.er.business.utils;

/**
 * Tells the expense bill types apart by their entity number.
 */
public final class ErEntityTypeUtils {

    /** 日常报销单 */
    public static final String DAILY_REIMBURSE_BILL = "er_dailyreimbursebill";
    /** 对公报销单 */
    public static final String PUBLIC_REIMBURSE_BILL = "er_publicreimbursebill";
    /** 差旅报销单 */
    public static final String TRIP_REIMBURSE_BILL = "er_tripreimbursebill";
    /** 差旅对公支付单 */
    public static final String CHECKING_PAY_BILL = "er_checkingpaybill";
    /** 费用分摊单（新分摊报销单） */
    public static final String SHARE_BILL = "er_expensesharebill";

    /** 借款单 */
    public static final String DAILY_LOAN_BILL = "er_dailyloanbill";
    /** 预付单 */
    public static final String PREPAY_BILL = "er_prepaybill";
    /** 出差申请单（可带借款） */
    public static final String TRIP_REQ_BILL = "er_tripreqbill";
    /** 还款单 */
    public static final String REPAYMENT_BILL = "er_repaymentbill";

    /**
     * Holds only constants and checks, so it is never instantiated.
     */
    private ErEntityTypeUtils() {
    }

    /** True for the daily reimbursement bill. */
    public static boolean isDailyReimburseBill(String entityNumber) {
        // The constant comes first, so a null entity number gives false instead of throwing. This
        // holds for every check below.
        return DAILY_REIMBURSE_BILL.equals(entityNumber);
    }

    /** True for the public (corporate payment) reimbursement bill. */
    public static boolean isPublicReimburseBill(String entityNumber) {
        return PUBLIC_REIMBURSE_BILL.equals(entityNumber);
    }

    /** True for the trip reimbursement bill. */
    public static boolean isTripReimburseBill(String entityNumber) {
        return TRIP_REIMBURSE_BILL.equals(entityNumber);
    }

    /** True for the trip checking-pay bill. */
    public static boolean isCheckingpayBill(String entityNumber) {
        return CHECKING_PAY_BILL.equals(entityNumber);
    }

    /** True for the expense share bill. */
    public static boolean isShareBill(String entityNumber) {
        return SHARE_BILL.equals(entityNumber);
    }

    /** True for the daily loan bill. */
    public static boolean isDailyLoanBill(String entityNumber) {
        // Only the daily loan bill. The prepay and trip request bills, which can also lend, have
        // their own checks.
        return DAILY_LOAN_BILL.equals(entityNumber);
    }

    /** True for the prepay bill. */
    public static boolean isPrePayBill(String entityNumber) {
        return PREPAY_BILL.equals(entityNumber);
    }

    /** True for the trip request bill (which may carry a loan). */
    public static boolean isTripReqBill(String entityNumber) {
        return TRIP_REQ_BILL.equals(entityNumber);
    }

    /** True for the repayment bill. */
    public static boolean isRepaymentBill(String entityNumber) {
        // The repayment bill is not counted among the loan bills.
        return REPAYMENT_BILL.equals(entityNumber);
    }
}
