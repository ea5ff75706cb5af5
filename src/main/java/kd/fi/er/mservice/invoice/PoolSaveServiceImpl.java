package kd.fi.er.mservice.invoice;

import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;

public class PoolSaveServiceImpl implements PoolSaveServiceI {

    /**
     * Currently does nothing with the model, so calling it persists nothing.
     */
    @Override
    public void save(PoolGenerateModel poolModel) {
    }

}
