/*
 * Expands the ';'-separated bill-type names in each T_ER_ENTRUSTREIMBURSE row's FRENTRUSTEDSCOPE
 * into one T_ER_ENTRUSTREIMBURSESCOP row per matched bill type. The upgrade hook times updateScope
 * and logs the number of rows it inserted. updateScope builds a name-to-id map from the bill-type
 * tables on the sys route. It then reads the scopes on the er route, assigns new long keys and
 * inserts all rows in one batch.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UpgradeEntrustReimburseScope implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, final String sqlFileName) {

        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setEl("warning");
        upgradeResult.setLog("UpgradeEntrustReimburseScope begin");
        Long start = System.currentTimeMillis();
        int count  = updateScope();
        Long end = System.currentTimeMillis();
        upgradeResult.setLog("UpgradeEntrustReimburseScope end,data " + count + ",cost time:" + (end - start));

        return upgradeResult;
    }

    /**
     * 将代报基础资料中的代报单据范围值（name），更新至代报授权表的代业务范围数据中
     */
    private int updateScope() {
        // Because of the left join, a bill type with no name row puts a null key into the map.
        // When two types share a name, the later row wins.
        String sql = "SELECT A.FID,B.FNAME FROM T_ER_BILLTYPE A LEFT JOIN T_ER_BILLTYPE_L B ON A.FID=B.FID";
        HashMap<String,Long> billtypeMap = new HashMap<>();
        DB.query(DBRoute.of("sys"), sql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while(resultSet.next()){
                    billtypeMap.put(resultSet.getString("fname"), resultSet.getLong("fid"));
                }
                return null;
            }
        });
        // With no bill types no name can match, so nothing is read or inserted and 0 is returned.
        if (billtypeMap.isEmpty()){
            return 0;
        }

        String selectScopesql = "SELECT FID,FRENTRUSTEDSCOPE FROM T_ER_ENTRUSTREIMBURSE";
        List<Object[]> insertParamsList = new ArrayList<>();
        DB.query(DBRoute.of("er"), selectScopesql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                List<Long> fidList = new ArrayList<>();
                List<Long> basedataIdList = new ArrayList<>();
                while(resultSet.next()){
                    // The scope is a list of bill-type names separated by ';'. Names with no match
                    // are skipped, and a null scope matches none.
                    List<String> rentrustedscopeLst = Lists.newArrayList(StringUtils.defaultString(resultSet.getString("frentrustedscope")).split(";"));
                    for (String billtype : rentrustedscopeLst) {
                        Long baseDataId = billtypeMap.get(billtype);
                        if (baseDataId!=null) {
                            fidList.add(resultSet.getLong("fid"));
                            basedataIdList.add(baseDataId);
                        }
                    }
                }
                // One key is generated per matched pair, in the same order as fidList. Example: a
                // scope "A;B;C" in which only A and C are known gives two rows with the same FID.
                long PKids[]=DBServiceHelper.genLongIds("t_er_entrustreimbursescop", fidList.size());
                for (int i = 0; i < fidList.size(); i++) {
                    insertParamsList.add(new Object[]{PKids[i], fidList.get(i), basedataIdList.get(i)});
                }
                return null;
            }
        });
        if (insertParamsList.size()==0){
            return 0;
        }
        String insertsql = "INSERT INTO T_ER_ENTRUSTREIMBURSESCOP (FPKID,FID,FBASEDATAID) VALUES(?,?,?)";
        DB.executeBatch(DBRoute.of("er"), insertsql, insertParamsList);

        // The count is the number of inserted scope rows, not of entrust records.
        return insertParamsList.size();
    }
}
