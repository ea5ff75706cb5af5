/*
 * Masks the client secret and encryption key of each row in t_er_kdinvoicecfg on the basedata
 * route and writes the masked forms into fclients and fclientkey of the same row. The query
 * handler reads every row, passes both values through getEncodedStr, collects one {clients,
 * clientKey, id} array per row and runs a single batch update after the cursor ends, all before
 * DB.query returns. The source columns are only read.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

public class UpgradeKdInvoiceCloudCfgSenInfo implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade invoicecfg");
        DB.query(DBRoute.of("basedata"), "SELECT fid, fclient_secret,fencrypt_key from  t_er_kdinvoicecfg", new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                List<Object[]> args = new LinkedList<>();
                while (resultSet.next()) {
                    String oriClients = resultSet.getString("fclient_secret");
                    String oriClienKey = resultSet.getString("fencrypt_key");
                    long id = resultSet.getLong("fid");
                    String clients = getEncodedStr(oriClients);
                    String clientKey = getEncodedStr(oriClienKey);
                    args.add(new Object[]{clients, clientKey, id});
                    // Only the masked strings and the id reach the log, one line per row.
                    result.setLog(ResManager.loadKDString("更新t_er_kdinvoicecfg: clients：%1$s, clientKey：%2$s, id：%3$d。", "UpgradeKdInvoiceCloudCfgSenInfo_0", "fi-er-mservice", new Object[]{clients, clientKey, id}));
                }
                // An empty table skips the batch, so nothing is written.
                if (!args.isEmpty()) {
                    DB.executeBatch(DBRoute.of("basedata"), "update t_er_kdinvoicecfg set fclients=?, fclientkey=? where fid=?", args);
                }

                return null;
            }
        });

        result.setLog("finish UpgradeKdInvoiceCloudCfgSetInfo");
        return result;
    }

    /**
     * Keeps the tail of the input behind four asterisks: "abcdefgh" gives "****efgh", while "abcd"
     * (length exactly 4) gives "****d" and "ab" gives "****b".
     */
    private String getEncodedStr(String oriStr) {
        // 空串直接返回空格即可
        if (StringUtils.isBlank(oriStr)) {
            // Null, empty and whitespace-only input all give one space, never null or "".
            return " ";
        }
        // 不足4位，1位明文，4位星号
        int strLen = oriStr.length();
        if (strLen <= 4) {
            return "****" + oriStr.substring(strLen - 1, strLen);
        }
        // 超过4位，4位明文，4位星号
        return "****" + oriStr.substring(strLen - 4, strLen);
    }
}
