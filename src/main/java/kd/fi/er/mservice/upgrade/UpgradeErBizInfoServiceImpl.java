/*
 * Marks travel supplier business-info records as syncing the apply bill type. Each Supplier enum
 * value is quoted into an IN list, and the matching T_ER_BIZ_INFO rows are read on the er route.
 * The numbers of rows whose FSYNCAPPLYBILLTYPE is null or empty are collected, and each one gets
 * its own update that sets the flag to '1'. The result is then marked successful.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * 版本迭代施用
 * 1. 处理预占机票业务信息 - 同步申请行类型
 *
 */
public class UpgradeErBizInfoServiceImpl implements IUpgradeService {

    /**
     * 该方法完成升级后执行
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("start deploy");
        // 差旅报销库路由
        DBRoute dbRoute = DBRoute.of("er");
        // 差旅预占售卖商集合
        Supplier[] values = Supplier.values();
        List<String> paramList = Lists.newArrayListWithCapacity(values.length);
        for (Supplier value : values) {
            // Each value is wrapped in single quotes so that the joined string forms SQL string
            // literals, e.g. a and b become 'a','b'.
            paramList.add("'" + value.getValue() + "'");
        }
        // 售卖商拼接过滤字符
        String join = StringUtils.join(paramList, ",");
        // 差旅售卖商业务信息查询sql
        String sql = "SELECT FSYNCAPPLYBILLTYPE,FNUMBER FROM T_ER_BIZ_INFO WHERE FNUMBER IN (" + join + ")";
        // 调用db接口, 查询结果集并过滤不合法数据
        HashSet<String> finalResult = DB.query(dbRoute, sql, rs -> {
            // A set is used, so a number found in more than one row is updated once.
            HashSet<String> dbResult = Sets.newHashSetWithExpectedSize(16);
            while (rs.next()) {
                // StringUtils.isEmpty treats null and "" alike, so both count as not yet set.
                if (StringUtils.isEmpty(rs.getString("FSYNCAPPLYBILLTYPE"))) {
                    dbResult.add(rs.getString("FNUMBER"));
                }
            }
            return dbResult;
        });
        // 如果需要更新数据则处理更新逻辑
        if (!finalResult.isEmpty()) {
            List<String> waitUpdateServers = new ArrayList<>(finalResult);
            for (String waitUpdateServer : waitUpdateServers) {
                DB.execute(dbRoute, String.format("update t_er_biz_info set fsyncapplybilltype ='1' where fnumber ='%s'", waitUpdateServer));
            }
        }
        result.setSuccess(true);
        return result;
    }
}
