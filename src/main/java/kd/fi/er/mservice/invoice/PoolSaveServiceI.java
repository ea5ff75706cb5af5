package kd.fi.er.mservice.invoice;

import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;

/**
 * Contract for persisting a reimbursement pool model built from invoice data.
 */
public interface PoolSaveServiceI {

    /**
     * Save reimbursement pool info
     *
     * @param poolModel 需要保存的报销池中间模型
     */
    void save(PoolGenerateModel poolModel);
}
