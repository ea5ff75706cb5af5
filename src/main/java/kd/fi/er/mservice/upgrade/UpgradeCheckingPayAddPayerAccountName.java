/*
 * Fills the payer account name on checking-pay records whose name is a single space, using the
 * payer's default bank account. The main method first scans those records once. It sorts them by
 * payer type into sets of distinct payer ids, plus maps from record id to payer id, for
 * organisations, customers and suppliers. Each set is then looked up in chunks on the basedata
 * route, keeping only names in the current language, and the names found are paired with record
 * ids. All pairs are finally written in chunks by batchUpdate. Records with another payer type, no
 * payer or no name found are left as they are.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class UpgradeCheckingPayAddPayerAccountName implements IUpgradeService {
    /**
     * Chunk size both for the id lists inlined into IN clauses and for the rows sent per
     * executeBatch call.
     */
    private static final int BATCH_UPDATE_SIZE = 1000;

    /**
     * 执行升级后回调方法，获取执行结果后可以决策是修改sql执行结果状态还是输出错误信息
     * 返回修复结果。
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade UpgradeCheckingPayAddPayerAccountName");
        // The filter matches a name of exactly one space, so rows whose name is NULL are not
        // selected.
        String querySql = "SELECT FID, FPAYERTYPE, FPAYERID FROM T_ER_CHECKINGPAY WHERE FPAYERACCOUNTNAME = ' '";
        List<Object[]> updateList = new ArrayList<>(BATCH_UPDATE_SIZE);
        Map<Long, String> orgAccountNameMap = new HashMap<>();
        Map<Long, String> customerAccountNameMap = new HashMap<>();
        Map<Long, String> supplierAccountNameMap = new HashMap<>();
        Map<Long, Long> idToOrgPayerIdMap = new HashMap<>();
        Map<Long, Long> idToCustomerPayerIdMap = new HashMap<>();
        Map<Long, Long> idToSupplierPayerIdMap = new HashMap<>();
        Set<Long> orgIds = new HashSet<>();
        Set<Long> customerIds = new HashSet<>();
        Set<Long> supplierIds = new HashSet<>();
        DB.query(DBRoute.of("er"), querySql, new ResultSetHandler<Object>() {

            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    String payerType = resultSet.getString("fpayertype");
                    Long payerId = resultSet.getLong("fpayerid");
                    Long checkingPayId = resultSet.getLong("fid");
                    // getLong yields 0 for a NULL payer id, so such rows and rows without a type
                    // are skipped.
                    if (StringUtils.isBlank(payerType) || payerId == 0L) {
                        continue;
                    }
                    // Each record lands in at most one of the three groups, and a type matching
                    // none of them is ignored.
                    if (payerType.equals(PayerTypeEnum.CASORG.getType())) {
                        orgIds.add(payerId);
                        idToOrgPayerIdMap.put(checkingPayId, payerId);
                        continue;
                    }
                    if (payerType.equals(PayerTypeEnum.CUSTOMER.getType())) {
                        customerIds.add(payerId);
                        idToCustomerPayerIdMap.put(checkingPayId, payerId);
                        continue;
                    }
                    if (payerType.equals(PayerTypeEnum.SUPPLIER.getType())) {
                        supplierIds.add(payerId);
                        idToSupplierPayerIdMap.put(checkingPayId, payerId);
                    }
                }
                return null;
            }
        });
        // The language is read once and compared against the locale id of each localized bank row.
        String language = ResManager.getLanguage();
        // 分批查询付款方账户名称
        List<Long> ids = new ArrayList<>(1);
        for (Long id : orgIds) {
            ids.add(id);
            // For example, 2500 organisation ids give lookups of 1000 and 1000, and the remaining
            // 500 run after the loop.
            if (ids.size() >= BATCH_UPDATE_SIZE) {
                batchGetOrgPayerAccountName(ids, orgAccountNameMap, language);
                ids.clear();
            }
        }
        if (!ids.isEmpty()) {
            batchGetOrgPayerAccountName(ids, orgAccountNameMap, language);
        }
        // The id list is shared by all three payer types, so it must be emptied before customer
        // ids are added.
        ids.clear();
        for (Map.Entry<Long, Long> entry : idToOrgPayerIdMap.entrySet()) {
            // Records whose payer has no default account in the current language get a null or
            // blank name here and stay unchanged.
            String accountName = orgAccountNameMap.get(idToOrgPayerIdMap.get(entry.getKey()));
            if (StringUtils.isBlank(accountName)) {
                continue;
            }
            updateList.add(new Object[] {accountName, entry.getKey()});
        }

        for (Long id : customerIds) {
            ids.add(id);
            if (ids.size() >= BATCH_UPDATE_SIZE) {
                batchGetCustomerAccountName(ids, customerAccountNameMap, language);
                ids.clear();
            }
        }
        if (!ids.isEmpty()) {
            batchGetCustomerAccountName(ids, customerAccountNameMap, language);
        }
        ids.clear();
        for (Map.Entry<Long, Long> entry : idToCustomerPayerIdMap.entrySet()) {
            String accountName = customerAccountNameMap.get(idToCustomerPayerIdMap.get(entry.getKey()));
            if (StringUtils.isBlank(accountName)) {
                continue;
            }
            updateList.add(new Object[] {accountName, entry.getKey()});
        }

        for (Long id : supplierIds) {
            ids.add(id);
            if (ids.size() >= BATCH_UPDATE_SIZE) {
                batchGetSupplierAccountName(ids, supplierAccountNameMap, language);
                ids.clear();
            }
        }
        if (!ids.isEmpty()) {
            batchGetSupplierAccountName(ids, supplierAccountNameMap, language);
        }
        ids.clear();
        for (Map.Entry<Long, Long> entry : idToSupplierPayerIdMap.entrySet()) {
            String accountName = supplierAccountNameMap.get(idToSupplierPayerIdMap.get(entry.getKey()));
            if (StringUtils.isBlank(accountName)) {
                continue;
            }
            updateList.add(new Object[] {accountName, entry.getKey()});
        }
        // The write runs only after all three lookups, so records of every payer type go through
        // one chunked pass.
        batchUpdate(updateList);
        result.setLog("end upgrade UpgradeCheckingPayAddPayerAccountName");
        return result;
    }

    /**
     * Sends the (name, fid) pairs in chunks of BATCH_UPDATE_SIZE, and an empty list issues no
     * statement; for example, 2300 pairs run as 1000, 1000 and 300.
     */
    private void batchUpdate(List<Object[]> updateList) {
        String updateSql = "UPDATE T_ER_CHECKINGPAY SET FPAYERACCOUNTNAME = ? WHERE FID = ?";
        List<Object[]> updateListExecute = new ArrayList<>(1);
        for (Object[] objects : updateList) {
            updateListExecute.add(objects);
            if (updateListExecute.size() >= BATCH_UPDATE_SIZE) {
                DB.executeBatch(DBRoute.of("er"), updateSql, updateListExecute);
                updateListExecute.clear();
            }
        }
        if (!updateListExecute.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"), updateSql, updateListExecute);
        }
    }

    /**
     * Reads organisation bank accounts that SQL filters to the default receiving account, joined
     * to their localized names, and keeps one name per company id. When several such rows of a
     * company match the language, the last row read wins.
     */
    private void batchGetOrgPayerAccountName(List<Long> payerIds, Map<Long, String> payerMap, String language) {
        String querySql = "select b.facctname as accountname,b.flocaleid,a.fisdefaultrec as isdefault_bank,a.fcompanyid as companyid from t_bd_accountbanks a left join t_bd_accountbanks_l b on a.fid=b.fid where a.fcompanyid in ("
                + getJoinParam(payerIds) + ") and a.fisdefaultrec = '1'";
        // Account names are read from the basedata route, not the er route that holds the
        // checking-pay records.
        DB.query(DBRoute.of("basedata"), querySql, new ResultSetHandler<Object>() {

            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    if (language.equals(resultSet.getString("flocaleid"))) {
                        payerMap.put(resultSet.getLong("companyid"), resultSet.getString("accountname"));
                    }
                }
                return null;
            }
        });
    }

    /**
     * Reads customer bank entries with their localized names. Unlike the organisation query, the
     * default flag is checked in Java through getBoolean, and a later matching row for the same
     * customer replaces an earlier one.
     */
    private void batchGetCustomerAccountName(List<Long> payerIds, Map<Long, String> payerMap, String language) {
        String querySql =
                "select b.faccountname as accountname,b.flocaleid as localeid,a.fisdefault as isdefault_bank,a.fid as id from T_BD_CustomerBank a left join T_BD_CustomerBank_l b on a.fentryid=b.fentryid where a.fid in ("
                        + getJoinParam(payerIds) + ")";
        DB.query(DBRoute.of("basedata"), querySql, new ResultSetHandler<Object>() {

            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    if (resultSet.getBoolean("isdefault_bank") && language.equals(resultSet.getString("localeid"))) {
                        payerMap.put(resultSet.getLong("id"), resultSet.getString("accountname"));
                    }
                }
                return null;
            }
        });
    }

    /**
     * Same lookup as for customers, against the supplier bank tables and their localized names.
     */
    private void batchGetSupplierAccountName(List<Long> payerIds, Map<Long, String> payerMap, String language) {
        String querySql =
                "select b.faccountname as accountname,b.flocaleid as localeid,a.fisdefault as isdefault_bank,a.fid as id from T_BD_SupplierBank a left join T_BD_SupplierBank_l b on a.fentryid=b.fentryid where a.fid in ("
                        + getJoinParam(payerIds) + ")";
        DB.query(DBRoute.of("basedata"), querySql, new ResultSetHandler<Object>() {

            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    if (resultSet.getBoolean("isdefault_bank") && language.equals(resultSet.getString("localeid"))) {
                        payerMap.put(resultSet.getLong("id"), resultSet.getString("accountname"));
                    }
                }
                return null;
            }
        });
    }

    /**
     * Builds the comma-separated IN list; for example, ids 3 and 7 give "3,7". Callers pass only
     * nonempty lists, so the clause never reads as an empty in ().
     */
    private String getJoinParam(List<Long> payerIds) {
        return payerIds.stream().map(Object::toString).collect(Collectors.joining(","));
    }

}
