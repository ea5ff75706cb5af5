/*
 * Adds the reimbursement-level dimension to standard types and fee standards, and the
 * reimbursement-level field to bill settings, inside one new transaction. `upgradeForBizItem` runs
 * first: it inserts the missing dimension rows and returns the standard types (id to number). The
 * other two steps use that map as their filter. Types whose number ends in `_bill` get the
 * bill-header level; all others get the expense-entry level. Each step appends a count line to
 * `upgradeLog`, which becomes the result log. Any exception rolls back all three steps together.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用标准升级补报销级别
 */
public class FeeStandDataUpgrade implements IUpgradeService {

    /**
     * Base-data key inserted as the dimension for `_bill` types; the next constant is used for all
     * other types.
     */
    private static final long REIMBURSELEVEL_BILL_ID = 1842877931492458496L;
    private static final long REIMBURSELEVEL_ID = 1842877733848465408L;
    /**
     * The field number and display name pairs mirror the two dimension keys: the header field for
     * `_bill` types, the expense entry field otherwise.
     */
    private static final String REIMBURSELEVEL_BILL_FIELDNUMBER = "reimburselevel_bill";
    private static final String REIMBURSELEVEL_BILL_FIELDNAME = "单据头.报销级别";
    private static final String REIMBURSELEVEL_FIELDNUMBER = "expenseentryentity.reimburselevel";
    private static final String REIMBURSELEVEL_FIELDNAME = "费用明细.报销级别";

    /**
     * Instance state shared by the three steps. It is never cleared, so a reused instance keeps
     * appending to earlier logs.
     */
    private StringBuilder upgradeLog = new StringBuilder();
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // The inner catch marks rollback so the dimension, fee standard and bill setting changes
        // are undone together. The outer catch covers failures in opening or closing the
        // transaction. Either way the result carries the stack trace.
        try(TXHandle h = TX.requiresNew();){
            try {
                DBRoute route = DBRoute.of(dbKey);
                Map<Long, String> bizItemMap = upgradeForBizItem(route);
                upgradeForFeeStandard(route, bizItemMap);
                upgradeForBillSetting(route, bizItemMap);
            } catch (Exception ex) {
                h.markRollback();
                result.setSuccess(false);
                result.setErrorInfo(ErExceptionServiceHelper.getStackTrace(ex));
            }
        } catch (Exception e){
            result.setSuccess(false);
            result.setErrorInfo(ErExceptionServiceHelper.getStackTrace(e));
        }
        result.setLog(upgradeLog.toString());
        return result;
    }

    /**
     * Loads each bill setting attached to one of the standard types, together with its existing
     * field numbers. It then inserts one reimbursement-level entry into every setting that lacks
     * the field matching its type's suffix.
     */
    private void upgradeForBillSetting(DBRoute route, Map<Long, String> bizItemMap) {
        Map<Long, BillSettingInfo> billSettingMap = Maps.newHashMapWithExpectedSize(16);
        List<Object> bizItemPks = bizItemMap.entrySet().stream().map(v -> v.getKey()).collect(Collectors.toList());
        SqlBuilder sb = new SqlBuilder();
        // The left join keeps settings that have no entries. Such a setting yields one row with a
        // null field number, so it still gets an info object.
        sb.append("select head.fid,head.fbizitem,entry.ffieldnumber from t_er_bill_setting head left join t_er_bill_setting_entry entry on head.fid = entry.fid where", new Object[0]);
        sb.appendIn("head.fbizitem", bizItemPks);
        DB.query(route, sb, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    Long billSettingPk = rs.getLong("fid");
                    BillSettingInfo info = billSettingMap.get(billSettingPk);
                    if (info == null){
                        info = new BillSettingInfo();
                        info.setFid(billSettingPk);
                        info.setBizitem(rs.getLong("fbizitem"));
                        billSettingMap.put(billSettingPk, info);
                    }
                    info.getFieldnumberSet().add(rs.getString("ffieldnumber"));
                }
                return null;
            }
        });
        if (!billSettingMap.isEmpty()){
            List<Object[]> params = Lists.newArrayListWithExpectedSize(billSettingMap.size());
            // An id is reserved for every setting, but `row` advances only when an entry is
            // inserted, so unused ids are simply left over.
            long[] genEntryIds = DB.genLongIds("t_er_bill_setting_entry", billSettingMap.size());
            int row = 0;
            for (Map.Entry<Long, BillSettingInfo> entry : billSettingMap.entrySet()) {
                BillSettingInfo billSettingInfo = entry.getValue();
                String bizitemNum = bizItemMap.get(billSettingInfo.getBizitem());
                String fieldnumber = null;
                String ffieldname = null;

                if (bizitemNum.endsWith("_bill")) {
                    fieldnumber = REIMBURSELEVEL_BILL_FIELDNUMBER;
                    ffieldname = REIMBURSELEVEL_BILL_FIELDNAME;
                }else {
                    fieldnumber = REIMBURSELEVEL_FIELDNUMBER;
                    ffieldname = REIMBURSELEVEL_FIELDNAME;
                }
                if (!billSettingInfo.getFieldnumberSet().contains(fieldnumber)) {
                    // The new entry gets sequence 1, type "field", and the characters '0', '1',
                    // '0' for the must-input, hidden and lock columns.
                    params.add(new Object[]{billSettingInfo.getFid(), genEntryIds[row++], 1, fieldnumber, "field", '0', '1','0',ffieldname});
                }
            }
            // When every setting already has the field, only "billsetting over" is logged. When no
            // setting is found at all, nothing is logged for this step.
            if (!params.isEmpty()) {
                int[] executeBatch = DB.executeBatch(route,
                        "insert into t_er_bill_setting_entry(fid,fentryid,fseq,ffieldnumber,ffieldtype,fmustinput,fhidden,flock,ffieldname) values(?,?,?,?,?,?,?,?,?)", params);
                upgradeLog.append("billsetting upgrade:").append(executeBatch.length).append(System.lineSeparator());
            }else {
                upgradeLog.append("billsetting over").append(System.lineSeparator());
            }
        }
    }

    /**
     * Appends the Chinese-locale name of each fee standard's reimbursement level to its
     * `;`-separated dimension text, for standards of the given types. It updates only the rows
     * that change.
     */
    private void upgradeForFeeStandard(DBRoute route, Map<Long, String> bizItemMap) {
        List<Object> bizItemPks = bizItemMap.entrySet().stream().map(v -> v.getKey()).collect(Collectors.toList());
        SqlBuilder sb = new SqlBuilder();
        // The `flocaleid` condition in the WHERE discards standards without a zh_CN level name, so
        // the left join behaves like an inner join.
        sb.append("select fee.fdimension,fee.fid,reimlevel.fname from t_er_fee_standard fee left join t_er_reimburselevel_l reimlevel on fee.freimburselevel = reimlevel.fid " +
                " where " +
                " reimlevel.flocaleid= 'zh_CN' and", new Object[0]);
        sb.appendIn("fee.fstardardtype", bizItemPks);
        List<Object[]> params = DB.query(route, sb, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> params = Lists.newArrayListWithExpectedSize(bizItemMap.size());
                while (rs.next()){
                    String dimensionEx = rs.getString("fdimension");
                    String ReimlevelName = rs.getString("fname");
                    // A null dimension is left alone; the level name is appended only when it is
                    // not already one of the ';'-separated names, so reruns make no change. For
                    // example "A" with level "L1" becomes "A;L1", and so does "A;L10".
                    if (dimensionEx != null && !Arrays.asList(dimensionEx.split(";")).contains(ReimlevelName)) {
                        String dimension = null;
                        // An empty or blank but non-null dimension is replaced by the level name
                        // alone, so it does not start with `;`.
                        if (StringUtils.isNotBlank(dimensionEx)) {
                            dimension = StringUtils.joinWith(";",new Object[]{dimensionEx,ReimlevelName});
                        } else {
                            dimension = ReimlevelName;
                        }
                        params.add(new Object[]{dimension,rs.getLong("fid")});
                    }
                }
                return params;
            }
        });
        if (!params.isEmpty()){
            int[] executeBatch = DB.executeBatch(route,"update t_er_fee_standard set fdimension  = ? where fid = ?",params);
            upgradeLog.append("standard upgrade:").append(executeBatch.length).append(System.lineSeparator());
        }else {
            upgradeLog.append("standard over").append(System.lineSeparator());
        }

    }

    /**
     * Reads every standard type except "expense" and "asset", together with its selected dimension
     * keys. It inserts the reimbursement-level dimension where it is missing and returns the type
     * id-to-number map.
     */
    private Map<Long, String> upgradeForBizItem(DBRoute route) {
        HashMultimap<Long,Long> hashMultiMap = HashMultimap.create();
        // Through the left join, a type with no dimensions still appears; `getLong` then records 0
        // as its dimension key. Types with several dimensions repeat the row, but the map and the
        // multimap both keep one entry per key.
        Map<Long, String> bizItemMap = DB.query(route,
                "select bizitem.fid,fnumber,fbasedataid from t_er_standard_type bizitem left join t_er_standard_select_dim dim on bizitem.fid = dim.fid where fnumber not in (?,?)", new String[]{"expense", "asset"},
                new ResultSetHandler<Map<Long, String>>() {
                    @Override
                    public Map<Long, String> handle(ResultSet rs) throws Exception {
                        Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
                        while (rs.next()) {
                            map.put(rs.getLong("fid"), rs.getString("fnumber"));
                            hashMultiMap.put(rs.getLong("fid"),rs.getLong("fbasedataid"));
                        }
                        return map;
                    }
                });
        if (!bizItemMap.isEmpty()) {
            List<Object[]> params = Lists.newArrayListWithExpectedSize(bizItemMap.size());
            // Ids are reserved for every type; `i` advances only for inserted rows.
            long[] genLongIds = DB.genLongIds("t_er_standard_select_dim", bizItemMap.size());
            int i = 0;
            Set<Map.Entry<Long, String>> entrySet = bizItemMap.entrySet();
            Long reimburselevelPk = null;
            for (Map.Entry<Long, String> entry : entrySet) {
                String bizItemNum = entry.getValue();
                Long fid = entry.getKey();
                if (bizItemNum.endsWith("_bill")) {
                    reimburselevelPk = REIMBURSELEVEL_BILL_ID;
                }else {
                    reimburselevelPk = REIMBURSELEVEL_ID;
                }
                // Skipping types that already hold the key makes the step repeatable without
                // duplicate dimension rows.
                if (!hashMultiMap.get(fid).contains(reimburselevelPk)) {
                    params.add(new Object[]{genLongIds[i], fid, reimburselevelPk});
                    i++;
                }
            }
            if (!params.isEmpty()) {
                int[] executeBatch = DB.executeBatch(route, "insert into t_er_standard_select_dim(fpkid,fid,fbasedataid) values(?,?,?)", params);
                upgradeLog.append("dim upgrade:").append(executeBatch.length).append(System.lineSeparator());
            }else {
                upgradeLog.append("dim over").append(System.lineSeparator());
            }
        }
        return bizItemMap;
    }

    /**
     * One per bill setting id. It collects that setting's type and the field numbers of its
     * existing entries, including a null when it has none.
     */
    static class BillSettingInfo{
        private Long fid;

        private Long bizitem;

        private Set<String> fieldnumberSet  = Sets.newHashSetWithExpectedSize(16);

        public Long getFid() {
            return fid;
        }

        public void setFid(Long fid) {
            this.fid = fid;
        }

        public Long getBizitem() {
            return bizitem;
        }

        public void setBizitem(Long bizitem) {
            this.bizitem = bizitem;
        }

        public Set<String> getFieldnumberSet() {
            return fieldnumberSet;
        }
    }
}
