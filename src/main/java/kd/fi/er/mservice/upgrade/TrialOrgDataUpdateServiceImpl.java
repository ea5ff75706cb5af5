/*
 * Copies each trial-org record whose function is er_tripreqbill into a new er_trialorg record with
 * function er_loanbill. It first loads the matching records with a single field to collect their
 * primary keys, then reloads them by key with the full entity type so each clone carries all
 * fields. Each clone gets a fresh number from the er_trialorg coding rule, and all clones are
 * saved in one call. Nothing here checks for existing er_loanbill copies, so each run adds another
 * set.
 */
package kd.fi.er.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TrialOrgDataUpdateServiceImpl implements IUpgradeService{

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("开始试点单位更新。","TrialOrgDataUpdateServiceImpl_0","fi-er-mservice",new Object[0]));

        QFilter funFilter = new QFilter("function", "=", "er_tripreqbill");
        // Only entryentity.trialorg is selected here; the loaded objects serve solely to collect
        // primary keys.
        DynamicObject[] reqTrials = BusinessDataServiceHelper.load("er_trialorg","entryentity.trialorg", funFilter.toArray());

        List<Object> reqTrialIds = new ArrayList<>(reqTrials.length);
        for (DynamicObject reqTrial : reqTrials) {
            reqTrialIds.add(reqTrial.getPkValue());
        }
        // The full reload by key matters, because the clone below copies whatever the loaded
        // object contains.
        DynamicObject[]  reqTrialsDym = BusinessDataServiceHelper.load(reqTrialIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("er_trialorg"));

        List<DynamicObject> tripLoanTrials = new ArrayList<>(reqTrials.length);
        for (DynamicObject reqTrial : reqTrialsDym) {
            DynamicObject tripLoanTrial = (DynamicObject) OrmUtils.clone(reqTrial,false,true);
            // A new number is requested for each copy, so it does not keep the source record's
            // number.
            tripLoanTrial.set("number",CodeRuleServiceHelper.getNumber("er_trialorg",tripLoanTrial,"100000"));
            tripLoanTrial.set("function","er_loanbill");
            tripLoanTrials.add(tripLoanTrial);
        }
        // Skips the save call when no er_tripreqbill records exist.
        if(!tripLoanTrials.isEmpty())
            SaveServiceHelper.save(tripLoanTrials.toArray(new DynamicObject[0]));

        result.setLog(ResManager.loadKDString("试点单位内容已更新。","TrialOrgDataUpdateServiceImpl_1","fi-er-mservice",new Object[0]));
        return result;
    }
}
