package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 金蝶发票云配置：the invoice-cloud configs of the organisations, one row of T_ER_KDINVOICECFG
 * each (FORGID, FENABLE, the client credentials). The table lives on the sys route since
 * InoviceCloudCfgfromErToSys. FXHENABLE '1' marks a config served by the "xh" (小花) invoice
 * cloud, whose attachments sit in the taxc database; otherwise the cloud is the "aws" one.
 */
public class KingdeeInvoiceCloudConfig {

    /**
     * Flags are stored as the text '1'; any other value, null included, means off.
     */
    private static final String ENABLED = "1";

    private KingdeeInvoiceCloudConfig() {
    }

    /**
     * True when an enabled config uses the xh invoice cloud.
     */
    public static boolean isEnableXhInvoiceCloud() {
        // True as soon as one organisation's enabled config uses xh, even when the others use aws.
        return count("select count(1) from t_er_kdinvoicecfg where fenable = ? and fxhenable = ?",
                new Object[]{ENABLED, ENABLED}) > 0;
    }

    /**
     * True when any organisation has an enabled invoice-cloud config.
     */
    public static boolean existConfig() {
        return count("select count(1) from t_er_kdinvoicecfg where fenable = ?", new Object[]{ENABLED}) > 0;
    }

    /**
     * The id of the bill's cost company (费用承担公司), whose config serves the bill's invoices:
     * field company on the checking-pay bill, sharecompany on the share bill, costcompany on the
     * others. Null when the bill has no such field; 0 when it is empty.
     */
    public static Long getCostCompanyId(DynamicObject bill) {
        String entity = bill.getDynamicObjectType().getName();
        // The checking-pay test runs before the share test, so a bill that passes both uses
        // company.
        String field = ErEntityTypeUtils.isCheckingpayBill(entity) ? "company"
                : ErEntityTypeUtils.isShareBill(entity) ? "sharecompany" : "costcompany";
        // A null here means the entity has no such field, which callers can tell apart from a
        // field left empty (0).
        if (bill.getDynamicObjectType().getProperty(field) == null) {
            return null;
        }
        // Reads the base-data id stored under field + "_id"; an empty reference reads as 0.
        return bill.getLong(field + "_id");
    }

    /**
     * The enabled config of the organisation, or null when it has none.
     */
    public static InvoiceCloudCfgBO getConfig(Long orgId) {
        // A null org returns null without querying.
        if (orgId == null) {
            return null;
        }
        // Only the first row returned is read; a disabled config is never returned.
        return DB.query(DBRoute.of("sys"), "select forgid, ftaxregnum, fclient_id, fxhenable from t_er_kdinvoicecfg where forgid = ? and fenable = ?",
                new Object[]{orgId, ENABLED}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    InvoiceCloudCfgBO cfg = new InvoiceCloudCfgBO();
                    cfg.setOrgId(rs.getLong("forgid"));
                    // Tax number and client id are trimmed so stray padding does not reach the
                    // invoice cloud; null stays null.
                    cfg.setTaxRegnum(rs.getString("ftaxregnum") == null ? null : rs.getString("ftaxregnum").trim());
                    cfg.setClientId(rs.getString("fclient_id") == null ? null : rs.getString("fclient_id").trim());
                    // Any value other than '1', null included, means the aws cloud.
                    cfg.setXhEnable(ENABLED.equals(rs.getString("fxhenable")));
                    return cfg;
                });
    }

    private static long count(String sql, Object[] params) {
        // No row gives 0, and the null guard below also gives 0.
        Long count = DB.query(DBRoute.of("sys"), sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
        return count == null ? 0L : count;
    }
}
