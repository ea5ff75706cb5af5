/* Stand-in for the host platform (stubs/): a branch service of a distributed (eventually consistent) transaction. */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    /** Runs the branch with the transaction's common parameter and the branch's own one. */
    public abstract DtxResponse execute(Object commonParam, Object extraParam);
}
