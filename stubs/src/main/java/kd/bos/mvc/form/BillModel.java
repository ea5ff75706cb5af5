/* Stand-in for the host platform (stubs/): a model holding one bill of an entity, loaded by id. */
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel implements IDataModel {
    private final String entityNumber;
    private DynamicObject dataEntity;

    public BillModel(String entityNumber) {
        this.entityNumber = entityNumber;
        this.dataEntity = BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    /**
     * The includeEntries flag is ignored here, unlike the platform's model; a bill from load
     * always carries its entry rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void load(Object pk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        if (bill == null) {
            throw new IllegalArgumentException("no " + entityNumber + " with id " + pk);
        }
        dataEntity = bill;
    }
}
