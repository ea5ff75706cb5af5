/* Stand-in for the host platform (stubs/): a branch of a distributed transaction failed. */
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KdtxException(String message) {
        super(message);
    }
}
