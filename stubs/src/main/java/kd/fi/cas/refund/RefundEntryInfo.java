/*
 * Stand-in for the cash module (stubs/): one refunded (or re-noted, or cancelled) entry of a pay
 * bill: its amounts, whether it succeeded, its source bills and the pay data the expense bill's
 * pay entry takes over (ids of orgs, accounts, banks, currencies and settlement type). A plain
 * bean, readable from JSON.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RefundEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long targetEntryPk;
    private BigDecimal amount;
    private BigDecimal localAmt;
    private BigDecimal refundAmt;
    private Boolean success;
    private Boolean refund;
    private List<SourceBillInfo> sourceInfos = new ArrayList<>();
    private String targetBillNo;
    private Date bizdate;
    private Date paydate;
    private Long org;
    private Long openOrg;
    private String payerAcctBankNo;
    private Long payerAcctBank;
    private Long payerBank;
    private Long currencyPk;
    private BigDecimal exchangeRate;
    private Long entrustOrg;
    private Long settleType;
    private Long dpCurrency;
    private BigDecimal dpExchangeRate;
    private BigDecimal agreedRate;
    private BigDecimal dpAmt;
    private BigDecimal dpLocalAmt;
    private BigDecimal lossAmt;
    private BigDecimal fee;
    private Long feeCurrency;

    public Long getTargetEntryPk() {
        return targetEntryPk;
    }

    public void setTargetEntryPk(Long targetEntryPk) {
        this.targetEntryPk = targetEntryPk;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getLocalAmt() {
        return localAmt;
    }

    public void setLocalAmt(BigDecimal localAmt) {
        this.localAmt = localAmt;
    }

    public BigDecimal getRefundAmt() {
        return refundAmt;
    }

    public void setRefundAmt(BigDecimal refundAmt) {
        this.refundAmt = refundAmt;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Boolean getRefund() {
        return refund;
    }

    public void setRefund(Boolean refund) {
        this.refund = refund;
    }

    public List<SourceBillInfo> getSourceInfos() {
        return sourceInfos;
    }

    public void setSourceInfos(List<SourceBillInfo> sourceInfos) {
        this.sourceInfos = sourceInfos;
    }

    public String getTargetBillNo() {
        return targetBillNo;
    }

    public void setTargetBillNo(String targetBillNo) {
        this.targetBillNo = targetBillNo;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    public Date getPaydate() {
        return paydate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getOpenOrg() {
        return openOrg;
    }

    public void setOpenOrg(Long openOrg) {
        this.openOrg = openOrg;
    }

    public String getPayerAcctBankNo() {
        return payerAcctBankNo;
    }

    public void setPayerAcctBankNo(String payerAcctBankNo) {
        this.payerAcctBankNo = payerAcctBankNo;
    }

    public Long getPayerAcctBank() {
        return payerAcctBank;
    }

    public void setPayerAcctBank(Long payerAcctBank) {
        this.payerAcctBank = payerAcctBank;
    }

    public Long getPayerBank() {
        return payerBank;
    }

    public void setPayerBank(Long payerBank) {
        this.payerBank = payerBank;
    }

    public Long getCurrencyPk() {
        return currencyPk;
    }

    public void setCurrencyPk(Long currencyPk) {
        this.currencyPk = currencyPk;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Long getEntrustOrg() {
        return entrustOrg;
    }

    public void setEntrustOrg(Long entrustOrg) {
        this.entrustOrg = entrustOrg;
    }

    public Long getSettleType() {
        return settleType;
    }

    public void setSettleType(Long settleType) {
        this.settleType = settleType;
    }

    public Long getDpCurrency() {
        return dpCurrency;
    }

    public void setDpCurrency(Long dpCurrency) {
        this.dpCurrency = dpCurrency;
    }

    public BigDecimal getDpExchangeRate() {
        return dpExchangeRate;
    }

    public void setDpExchangeRate(BigDecimal dpExchangeRate) {
        this.dpExchangeRate = dpExchangeRate;
    }

    public BigDecimal getAgreedRate() {
        return agreedRate;
    }

    public void setAgreedRate(BigDecimal agreedRate) {
        this.agreedRate = agreedRate;
    }

    public BigDecimal getDpAmt() {
        return dpAmt;
    }

    public void setDpAmt(BigDecimal dpAmt) {
        this.dpAmt = dpAmt;
    }

    public BigDecimal getDpLocalAmt() {
        return dpLocalAmt;
    }

    public void setDpLocalAmt(BigDecimal dpLocalAmt) {
        this.dpLocalAmt = dpLocalAmt;
    }

    public BigDecimal getLossAmt() {
        return lossAmt;
    }

    public void setLossAmt(BigDecimal lossAmt) {
        this.lossAmt = lossAmt;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public Long getFeeCurrency() {
        return feeCurrency;
    }

    public void setFeeCurrency(Long feeCurrency) {
        this.feeCurrency = feeCurrency;
    }
}
