package kd.fi.er.business.utils;

/**
 * The expense module's application parameters of a company.
 */
public final class SystemParamterUtil {

    /** The key of the repayment-date base: 0 from the apply date, 1 from the pay date. */
    public static final String REPAYMENT_DATE_BASE = "repaymentdatebase";

    private SystemParamterUtil() {
    }

    /**
     * How a loan's expected repayment date is counted for the company: 0 from the date the loan
     * was applied for (the default), 1 from the date it was paid. Read from the standard
     * configuration, the company's own key ("repaymentdatebase_" + id) before the general one.
     */
    public static int getRepaymentDateBase(Long companyId) {
        // A null company id looks up the key "repaymentdatebase_null".
        String value = ErStdConfig.get(REPAYMENT_DATE_BASE + "_" + companyId);
        // A missing or blank company key falls back to the general key. Blank reads as empty
        // because ErStdConfig trims.
        if (value == null || value.isEmpty()) {
            value = ErStdConfig.get(REPAYMENT_DATE_BASE);
        }
        // Anything other than "1", including no configuration at all, means 0.
        return "1".equals(value) ? 1 : 0;
    }
}
