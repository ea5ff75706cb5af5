/*
 * Decides whether an organization's accounting function may be cancelled by checking whether
 * expense bills still reference the organization. checkOrgByFunction reads the er_orgcheckconfig
 * rows for a function type and builds a map from bill entity to field paths. chekOrgUsage then
 * queries each path for the organization id, and checkBizClear turns the outcome into a message. A
 * null result means the cancellation may proceed.
 */
package kd.fi.er.mservice.orgcheck;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.mservice.base.IErOrgBizChecker;

import org.apache.commons.lang.StringUtils;

/**
 * 企业组织业务校验
 * 取消财务核算职能时校验业务引用
 *
 */
public class ErOrgBizCheckerImpl implements IErOrgBizChecker {

    private static Log logger = LogFactory.getLog("kd.fi.er.business.base.ErOrgBizCheckerImpl");

    @Override
    public String checkBizClear(long bizOrgId) {
        logger.info("ErOrgBizChecker>>组织职能取消校验>>组织ID: " + bizOrgId);
        boolean chekOrgUsage= false;
        try {
            //获取组织被使用的业务单据列表
            Map<String, List<String>> checkBills = checkOrgByFunction("10");
            logger.info(JSON.toJSONString(checkBills));
            //校验组织是否被引用使用
            chekOrgUsage = this.chekOrgUsage(bizOrgId, checkBills);
        } catch (Exception e) {
            // A failure while loading the configuration or querying bills becomes a localized
            // message instead of an exception.
            String errMsg = ResManager.loadKDString("财务云-费用核算校验组织职能失败, 存在异常。", "ErOrgBizCheckerImpl_0", "fi-er-mservice");
            logger.info(errMsg + "\n" + ThrowableHelper.toString(e));
            return errMsg;
        }

        // chekOrgUsage returns true when no reference was found, so true becomes null (allowed)
        // and false becomes the refusal message.
        if(chekOrgUsage) {
            return null;
        }
        else
            return ResManager.loadKDString("该组织核算职能已被引用于财务云-费用核算，取消核算职能失败。", "ErOrgBizCheckerImpl_1", "fi-er-mservice");
    }

    /**
     * 校验组织业务引用
     */
    public boolean chekOrgUsage(Long orgId, Map<String, List<String>> billTypes){
        //遍历表单校验组织是否被使用
        for (Map.Entry<String, List<String>> entry : billTypes.entrySet()) {
            // Returns false at the first field whose value equals orgId. It returns true only
            // after every configured field is queried without a match, so an empty map gives true.
            String billType = entry.getKey();
            List<String> keys = billTypes.get(billType);
            if (!keys.isEmpty()) {
                //遍历校验字段
                for (String key : keys) {
                    // Each key is an entity.key path built by checkOrgByFunction, for example
                    // entryentity.org, compared with the organization id.
                    QFilter keyFilter = new QFilter(key, "=", orgId);
                    logger.info("ErOrgBizCheckerImpl>>" + billType + keyFilter);
                    if (QueryServiceHelper.exists(billType, keyFilter.toArray())) {
                        logger.info(String.format("ErOrgBizChecker>>组织职能取消校验>>[billType=%s, orgId=%s]", billType, orgId));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取被校验组织的表单、字段信息
     */
    public static Map<String, List<String>> checkOrgByFunction(String funType) {
        QFilter funFilter = new QFilter("funtype", "=", funType);
        DynamicObject[] checkEntitys = (DynamicObject[])BusinessDataServiceHelper.loadFromCache("er_orgcheckconfig", "entitytype.number, checkcolumn, funtype, entity, key", funFilter.toArray()).values().toArray(new DynamicObject[0]);
        Map<String, List<String>> checkBills = new HashMap<>();

        for (DynamicObject checkEntity : checkEntitys) {
            String bill = checkEntity.getString("entitytype.number");
            DynamicObjectCollection keyEntrys = checkEntity.getDynamicObjectCollection("checkcolumn");
            // A config with no checkcolumn rows adds no map entry. One whose rows all have a blank
            // entity or key adds an empty list, which chekOrgUsage skips.
            if (keyEntrys != null && keyEntrys.size() != 0) {
                List<String> keys = new ArrayList<>();

                for (DynamicObject keyentry : keyEntrys) {
                    String entity = keyentry.getString("entity");
                    String key = keyentry.getString("key");
                    if (!StringUtils.isBlank(entity) && !StringUtils.isBlank(key)) {
                        keys.add(entity + "." + key);
                    }
                }
                // A second config with the same entity number replaces the earlier list rather
                // than extending it.
                checkBills.put(bill, keys);
            }
        }
        return checkBills;
    }
}
