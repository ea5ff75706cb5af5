package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 金蝶发票云配置：the invoice-cloud configs of the organisations, one row of T_ER_KDINVOICECFG
 * each (FORGID, FENABLE, the client credentials). The table lives on the sys route since
 * InoviceCloudCfgfromErToSys. FXHENABLE '1' marks a config served by the "xh" (小花) invoice
 * cloud, whose attachments sit in the taxc database; otherwise the cloud is the "aws" one.
 */
public class KingdeeInvoiceCloudConfig {

    private static final String ENABLED = "1";

    private KingdeeInvoiceCloudConfig() {
    }

    /**
     * True when an enabled config uses the xh invoice cloud.
     */
    public static boolean isEnableXhInvoiceCloud() {
        return count("select count(1) from t_er_kdinvoicecfg where fenable = ? and fxhenable = ?",
                new Object[]{ENABLED, ENABLED}) > 0;
    }

    /**
     * True when any organisation has an enabled invoice-cloud config.
     */
    public static boolean existConfig() {
        return count("select count(1) from t_er_kdinvoicecfg where fenable = ?", new Object[]{ENABLED}) > 0;
    }

    private static long count(String sql, Object[] params) {
        Long count = DB.query(DBRoute.of("sys"), sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
        return count == null ? 0L : count;
    }
}
