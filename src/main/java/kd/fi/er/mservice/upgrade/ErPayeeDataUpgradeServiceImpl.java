/*
 * After the upgrade SQL, this repairs payee records whose create organization is 0 by assigning
 * each a company. It collects the distinct creator and payer users and resolves each user's
 * company once into a map. For employee payees it uses the payer's company, otherwise the
 * creator's, falling back to 100000L. All loaded records are then saved in one call, and progress
 * is written to the result log.
 */
package kd.fi.er.mservice.upgrade;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

public class ErPayeeDataUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("开始更新收款信息与组织信息。", "ErPayeeDataUpgradeServiceImpl_0", "fi-er-mservice"));
        // Only payees still holding the placeholder organization 0 are loaded and rewritten.
        QFilter createOrgFilter = new QFilter("createorg", "=", 0L);
        DynamicObject[] payeers = BusinessDataServiceHelper.load("er_payeer",
                "isemployee, payer, payer.id, createorg, createorg.id, createorg.name, creator, creator.id", createOrgFilter.toArray());
        result.setLog(String.format(ResManager.loadKDString("收款信息数据升级: 待修复组织数据数量: %s", "ErPayeeDataUpgradeServiceImpl_1", "fi-er-mservice"),payeers.length));
        // The creator ids pass through a set to remove duplicates, then become a list so the payer
        // ids can be merged into it.
        List<Long> userIds = Stream.of(payeers).filter(e -> e != null && e.getDynamicObject("creator") != null)
                .map(e-> e.getDynamicObject("creator").getLong("id"))
                .collect(Collectors.toSet()).stream().collect(Collectors.toList());
        List<Long> payerIds = Stream.of(payeers).filter(e -> e != null && e.getDynamicObject("payer") != null)
                .map(e-> e.getDynamicObject("payer").getLong("id"))
                .collect(Collectors.toSet()).stream().collect(Collectors.toList());
        // Payer ids that are also creators are dropped before merging. Without this,
        // `Collectors.toMap` would throw on a duplicate key.
        payerIds.removeAll(userIds);
        userIds.addAll(payerIds);
        // A user with no company maps to 100000L, so every value in the map is non-null. When the
        // lookup succeeds it is called twice for that user.
        Map<Long, Long> userOrgMap = userIds.stream().filter(e-> e != null).collect(Collectors.toMap(e->e, e->CommonServiceHelper.getCompanyIdByUserId(e) == null
                ? 100000L : CommonServiceHelper.getCompanyIdByUserId(e)));
        result.setLog(String.format(ResManager.loadKDString("收款信息数据升级: 人员公司映射: %s", "ErPayeeDataUpgradeServiceImpl_2", "fi-er-mservice"), JSON.toJSONString(userOrgMap)));
        for (DynamicObject payeer : payeers) {
            DynamicObject creator = payeer.getDynamicObject("creator");
            Long createOrgId = null;
            boolean isemployee = payeer.getBoolean("isemployee");
            // Only an employee payee with a payer takes the payer's company. For a non-employee,
            // or an employee without a payer, the id stays null and the next block decides.
            if (isemployee) {
                DynamicObject payer = payeer.getDynamicObject("payer");
                if (payer != null) {
                    Long payerId = (Long) payer.getPkValue();
                    createOrgId = userOrgMap.get(payerId);
                }
            }
            // The fallback order is the creator's company, then 100000L. For example, a
            // non-employee payee whose creator has no company ends up with 100000L.
            if (Objects.isNull(createOrgId)) {
                // 设置创建组织为默认值
                createOrgId = 100000L;
                if (creator != null) {
                    Long creatorId = (Long) creator.getPkValue();
                    if (userOrgMap.get(creatorId) != null) {
                        createOrgId = userOrgMap.get(creatorId);
                    }
                }
            }
            payeer.set("createorg", createOrgId);
        }
        // Saving is skipped when no payee matched the filter.
        if (payeers.length > 0) {
            SaveServiceHelper.save(payeers);
        }
        result.setLog(ResManager.loadKDString("收款信息数据已更新。", "ErPayeeDataUpgradeServiceImpl_3", "fi-er-mservice"));
        return result;
    }
}
