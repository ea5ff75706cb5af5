/*
 * Persists a reimbursement-pool model by converting it with toPoolBill and saving that single
 * object through SaveServiceHelper.
 */
package kd.fi.er.mservice.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;

public class PoolSaveServiceImpl implements PoolSaveServiceI {

    @Override
    public void save(PoolGenerateModel poolModel) {
        SaveServiceHelper.save(new DynamicObject[]{poolModel.toPoolBill()});
    }

}
