package kd.fi.er.mservice.base;

/**
 * 企业组织业务校验：the check the platform runs before an org's business function is cancelled.
 */
public interface IErOrgBizChecker {

    /**
     * Null when the org may drop the function, otherwise the message that blocks it.
     */
    String checkBizClear(long bizOrgId);
}
