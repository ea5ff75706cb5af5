/* Stand-in for the host platform (stubs/). */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
}
