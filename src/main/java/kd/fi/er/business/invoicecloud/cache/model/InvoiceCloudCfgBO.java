package kd.fi.er.business.invoicecloud.cache.model;

/**
 * 发票云配置：one organisation's invoice-cloud config, a row of T_ER_KDINVOICECFG.
 */
public class InvoiceCloudCfgBO {
    private Long orgId;
    private String taxRegnum;
    private String clientId;
    /**
     * False by default, so a config built without setting it counts as the aws cloud.
     */
    private boolean xhEnable;

    /** The organisation the config belongs to. */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** The organisation's tax registration number at the invoice cloud. */
    public String getTaxRegnum() {
        // Trimmed when read by KingdeeInvoiceCloudConfig.getConfig; a null column stays null.
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    /** The client id the invoice cloud knows the organisation by. */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /** True when the config is served by the "xh" invoice cloud. */
    public boolean isXhEnable() {
        return xhEnable;
    }

    public void setXhEnable(boolean xhEnable) {
        this.xhEnable = xhEnable;
    }
}
