package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 发票识别结果：the values the OCR read from one invoice, by the invoice cloud's field names
 * (invoiceType, totalAmount, serialNo, trip ...). A value not read is null.
 */
public class InvoiceOCRVO {
    private final Map<String, String> values;
    private final Date invoiceDate;

    /**
     * @param values      the OCR values by field name (blank ones count as not read)
     * @param invoiceDate the invoice date
     */
    public InvoiceOCRVO(Map<String, String> values, Date invoiceDate) {
        // Copied, so later changes to the caller's map do not show here. values must not be null.
        this.values = new HashMap<>(values);
        this.invoiceDate = invoiceDate;
    }

    private String text(String key) {
        String v = values.get(key);
        // Values are trimmed, and blank counts as not read, e.g. "  " gives null.
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private BigDecimal amount(String key) {
        String v = text(key);
        // The value must be plain decimal text. A value such as "12%" throws NumberFormatException
        // instead of giving null.
        return v == null ? null : new BigDecimal(v);
    }

    public String getInvoiceType() { return text("invoiceType"); }
    public String getInvoiceCode() { return text("invoiceCode"); }
    public String getInvoiceNo() { return text("invoiceNo"); }
    /**
     * Held as given, and not read from the values.
     */
    public Date getInvoiceDate() { return invoiceDate; }
    public String getSerialNo() { return text("serialNo"); }
    /**
     * Amounts keep the scale they were written with, e.g. "100.00" has scale 2.
     */
    public BigDecimal getTotalAmount() { return amount("totalAmount"); }
    public BigDecimal getTaxAmount() { return amount("taxAmount"); }
    /** The rate as a ratio, e.g. 0.06. */
    public BigDecimal getTaxRate() { return amount("taxRate"); }
    /** Air ticket fare without fuel surcharge and fees. */
    public BigDecimal getAmount() { return amount("amount"); }
    public BigDecimal getFuelSurcharge() { return amount("fuelSurcharge"); }
    public BigDecimal getAirportConstructionFee() { return amount("airportConstructionFee"); }
    public BigDecimal getOtherTotalTaxAmount() { return amount("otherTotalTaxAmount"); }
    public BigDecimal getInsurancePremium() { return amount("insurancePremium"); }
    public String getCustomerName() { return text("customerName"); }
    public String getPassengerName() { return text("passengerName"); }
    public String getBuyerName() { return text("buyerName"); }
    public String getBuyerTaxNo() { return text("buyerTaxNo"); }
    public String getSalerName() { return text("salerName"); }
    public String getSalerTaxNo() { return text("salerTaxNo"); }
    public String getRemark() { return text("remark"); }
    public String getSeatGrade() { return text("seatGrade"); }
    public String getSeat() { return text("seat"); }
    public String getPlaceOfDeparture() { return text("placeOfDeparture"); }
    public String getDestination() { return text("destination"); }
    public String getStationGeton() { return text("stationGeton"); }
    public String getStationGetoff() { return text("stationGetoff"); }
    /** The route as "from-to". */
    public String getTrip() { return text("trip"); }
    public String getFlightNum() { return text("flightNum"); }
    public String getTrainNum() { return text("trainNum"); }
    /** "2" for a changed air ticket. */
    public String getTicketChanges() { return text("ticketChanges"); }
    public String getTimeGetOn() { return text("timeGetOn"); }
    public String getTimeGetOff() { return text("timeGetOff"); }
    public String getMileage() { return text("mileage"); }
}
