package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Amount helpers of the expense module: currency precision and conversion between the original
 * (bill) currency and the local currency by an exchange rate and its quote type.
 * <p>
 * Quote type "0" is the direct quote (1 unit of the original currency = rate units of the local
 * currency), so local = original × rate; quote type "1" is the indirect quote (1 unit of the local
 * currency = rate units of the original currency), so local = original ÷ rate. Any other value is
 * taken as the direct quote.
 */
public final class AmountUtils {

    /** The quote type of the indirect quote. */
    private static final String INDIRECT_QUOTE = "1";

    /** The amount precision used when the currency is not found. */
    private static final int DEFAULT_PRECISION = 2;

    private AmountUtils() {
    }

    /**
     * The amount precision (number of decimals) of a currency, read from the currency base data.
     *
     * @param currencyId the currency id
     * @return famtprecision of the currency, or 2 when the currency is unknown
     */
    public static int getCurrencyPrecision(Long currencyId) {
        if (currencyId == null) {
            return DEFAULT_PRECISION;
        }
        // A currency that is not found gives null and so the default of 2.
        Integer precision = DB.query(DBRoute.basedata, "select famtprecision from t_bd_currency where fid = ?",
                new Object[] {currencyId}, rs -> rs.next() ? Integer.valueOf(rs.getInt(1)) : null);
        return precision == null ? DEFAULT_PRECISION : precision.intValue();
    }

    /**
     * Converts an original-currency amount to the local currency, rounded half up to the given
     * precision, e.g. 96.666 at rate 1 with precision 2 gives 96.67.
     *
     * @param oriAmount the amount in the original currency; null counts as 0
     * @param exchangeRate the exchange rate; null or 0 counts as 1 (no conversion)
     * @param precision the local currency's amount precision
     * @param quoteType "0" direct (multiply), "1" indirect (divide)
     * @return the local currency amount
     */
    public static BigDecimal getCurrencyAmount(BigDecimal oriAmount, BigDecimal exchangeRate, int precision,
            String quoteType) {
        BigDecimal amount = oriAmount == null ? BigDecimal.ZERO : oriAmount;
        BigDecimal rate = rateOrOne(exchangeRate);
        if (INDIRECT_QUOTE.equals(quoteType)) {
            // Indirect: 700 at rate 7 with precision 2 gives 100.00. Dividing straight to the
            // precision keeps a non-terminating quotient (100 ÷ 3) from throwing.
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        // Direct: multiplies exactly and then rounds, e.g. 100 × 6.8912 = 689.1200, which gives
        // 689.12 at precision 2.
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * Converts a local-currency amount back to the original currency, the inverse of
     * {@link #getCurrencyAmount}, rounded half up to the given precision, e.g. 700 at direct rate
     * 7 gives 100.
     *
     * @param currAmount the amount in the local currency; null counts as 0
     * @param exchangeRate the exchange rate; null or 0 counts as 1 (no conversion)
     * @param precision the original currency's amount precision
     * @param quoteType "0" direct (divide), "1" indirect (multiply)
     * @return the original currency amount
     */
    public static BigDecimal getOriAmount(BigDecimal currAmount, BigDecimal exchangeRate, int precision,
            String quoteType) {
        BigDecimal amount = currAmount == null ? BigDecimal.ZERO : currAmount;
        BigDecimal rate = rateOrOne(exchangeRate);
        if (INDIRECT_QUOTE.equals(quoteType)) {
            // Inverse of the indirect divide: 100 at indirect rate 7 gives 700.00.
            return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        }
        // Inverse of the direct multiply. The scale is given so that 100 at rate 3 gives 33.33
        // instead of throwing.
        return amount.divide(rate, precision, RoundingMode.HALF_UP);
    }

    /**
     * The precision of an amount field of a bill or entry row: the amount precision of the bill's
     * currency (the "currency" of the row or of the bill above it), or 2 when there is none.
     *
     * @param obj the bill or entry row holding the field
     * @param field the amount field, e.g. accpayedamount
     * @return the number of decimals the field keeps
     */
    public static int getAmountFieldPrecision(DynamicObject obj, String field) {
        // Walks up from an entry row through its parents to the first one holding a currency
        // object. A row without one takes its bill's currency.
        for (Object o = obj; o instanceof DynamicObject; o = ((DynamicObject) o).getParent()) {
            DynamicObject d = (DynamicObject) o;
            // Both checks are needed. The type may lack the field, or it may have the field but
            // hold no currency; in either case the parent is tried next.
            if (d.getDynamicObjectType().getProperty("currency") != null && d.get("currency") instanceof DynamicObject) {
                DynamicObject currency = d.getDynamicObject("currency");
                // Uses the precision already loaded on the currency when its type carries
                // amtprecision. Otherwise it reads the precision by id, which gives 2 when the id
                // is null or unknown.
                return currency.getDynamicObjectType().getProperty("amtprecision") != null ? currency.getInt("amtprecision")
                        : getCurrencyPrecision(ErCommonUtils.getPk(currency));
            }
        }
        return DEFAULT_PRECISION;
    }

    /** A missing or zero rate cannot convert, so the amount is kept as it is. */
    private static BigDecimal rateOrOne(BigDecimal exchangeRate) {
        // signum treats 0, 0.0 and 0.00 all as zero. equals with ZERO would miss the scaled ones.
        return exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
    }
}
