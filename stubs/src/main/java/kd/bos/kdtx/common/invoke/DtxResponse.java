/* Stand-in for the host platform (stubs/): what a branch of a distributed transaction answers. */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
