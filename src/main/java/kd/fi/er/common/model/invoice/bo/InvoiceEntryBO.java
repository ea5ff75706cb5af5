/*
 * Carries the values of one invoice entry as plain mutable properties. Each getter and setter
 * returns or stores its value unchanged. Nothing is checked, converted or derived between fields.
 * Object fields stay null until they are set, while invoiceCount, an int, starts at 0. Related
 * values sit in separate fields, such as the two remarks, from/to and the city and province pairs,
 * and setting one leaves the others as they were.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;

/**
 * 发票分录：the values of one invoice entry of a bill, as taken from a recognised invoice.
 */
public class InvoiceEntryBO {
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * Written as java.util.Date because Date is not imported here; only BigDecimal is.
     */
    private java.util.Date invoiceDate;
    private BigDecimal totalAmount;
    private BigDecimal taxAmount;
    /**
     * A number, unlike allTaxRate below, which is free text; the two are stored apart and never
     * kept in step.
     */
    private BigDecimal taxRate;
    private String passengerName;
    private String buyerOrgName;
    private String makeOutCompanyName;
    /**
     * A primitive, so it cannot be null: an entry whose count was never set reads 0, the same as a
     * count of zero.
     */
    private int invoiceCount;
    /**
     * remarkInvoice and remark_Invoice are two distinct fields with their own accessors, so
     * writing one does not change what the other returns.
     */
    private String remarkInvoice;
    private String remark_Invoice;
    private String serialNo;
    private BigDecimal airportConstructionFee;
    private String buyerTaxNo;
    private String salerTaxNo;
    private String allTaxRate;
    private String seatGrade;
    /**
     * from and to are held apart from startCity/destCity and startProvince/destProvince, and none
     * of them is filled from another.
     */
    private String from;
    private String to;
    private String startCity;
    private String destCity;
    private String startProvince;
    private String destProvince;
    /**
     * One text value; any joining of several flight or train numbers is left to the code that sets
     * it.
     */
    private String flightTrainNums;
    /**
     * Held apart from totalAmount and taxAmount and never computed from them.
     */
    private BigDecimal invoiceNoTaxAmount;
    private String transportNote;
    private String ticketChanges;

    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getInvoiceCode() { return invoiceCode; }
    public void setInvoiceCode(String invoiceCode) { this.invoiceCode = invoiceCode; }
    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
    /**
     * Returns the stored Date object itself, and Date is mutable, so changing the returned value
     * changes this entry.
     */
    public java.util.Date getInvoiceDate() { return invoiceDate; }
    /**
     * Keeps the caller's Date object, so later changes the caller makes to it show up here.
     */
    public void setInvoiceDate(java.util.Date invoiceDate) { this.invoiceDate = invoiceDate; }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
    public BigDecimal getTaxAmount() { return taxAmount; }
    public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }
    public BigDecimal getTaxRate() { return taxRate; }
    public void setTaxRate(BigDecimal taxRate) { this.taxRate = taxRate; }
    public String getPassengerName() { return passengerName; }
    public void setPassengerName(String passengerName) { this.passengerName = passengerName; }
    public String getBuyerOrgName() { return buyerOrgName; }
    public void setBuyerOrgName(String buyerOrgName) { this.buyerOrgName = buyerOrgName; }
    public String getMakeOutCompanyName() { return makeOutCompanyName; }
    public void setMakeOutCompanyName(String makeOutCompanyName) { this.makeOutCompanyName = makeOutCompanyName; }
    public int getInvoiceCount() { return invoiceCount; }
    /**
     * Takes an int, so null cannot be passed; a boxed Integer that is null throws when it is
     * unboxed at the call.
     */
    public void setInvoiceCount(int invoiceCount) { this.invoiceCount = invoiceCount; }
    public String getRemarkInvoice() { return remarkInvoice; }
    public void setRemarkInvoice(String remarkInvoice) { this.remarkInvoice = remarkInvoice; }
    public String getRemark_Invoice() { return remark_Invoice; }
    /**
     * The underscore form is used as the name stands, and it gives a second remark property beside
     * getRemarkInvoice.
     */
    public void setRemark_Invoice(String remark_Invoice) { this.remark_Invoice = remark_Invoice; }
    public String getSerialNo() { return serialNo; }
    public void setSerialNo(String serialNo) { this.serialNo = serialNo; }
    public BigDecimal getAirportConstructionFee() { return airportConstructionFee; }
    public void setAirportConstructionFee(BigDecimal airportConstructionFee) { this.airportConstructionFee = airportConstructionFee; }
    public String getBuyerTaxNo() { return buyerTaxNo; }
    public void setBuyerTaxNo(String buyerTaxNo) { this.buyerTaxNo = buyerTaxNo; }
    public String getSalerTaxNo() { return salerTaxNo; }
    public void setSalerTaxNo(String salerTaxNo) { this.salerTaxNo = salerTaxNo; }
    public String getAllTaxRate() { return allTaxRate; }
    public void setAllTaxRate(String allTaxRate) { this.allTaxRate = allTaxRate; }
    public String getSeatGrade() { return seatGrade; }
    public void setSeatGrade(String seatGrade) { this.seatGrade = seatGrade; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getStartCity() { return startCity; }
    public void setStartCity(String startCity) { this.startCity = startCity; }
    public String getDestCity() { return destCity; }
    public void setDestCity(String destCity) { this.destCity = destCity; }
    public String getStartProvince() { return startProvince; }
    public void setStartProvince(String startProvince) { this.startProvince = startProvince; }
    public String getDestProvince() { return destProvince; }
    public void setDestProvince(String destProvince) { this.destProvince = destProvince; }
    public String getFlightTrainNums() { return flightTrainNums; }
    public void setFlightTrainNums(String flightTrainNums) { this.flightTrainNums = flightTrainNums; }
    public BigDecimal getInvoiceNoTaxAmount() { return invoiceNoTaxAmount; }
    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) { this.invoiceNoTaxAmount = invoiceNoTaxAmount; }
    public String getTransportNote() { return transportNote; }
    public void setTransportNote(String transportNote) { this.transportNote = transportNote; }
    public String getTicketChanges() { return ticketChanges; }
    public void setTicketChanges(String ticketChanges) { this.ticketChanges = ticketChanges; }
}
