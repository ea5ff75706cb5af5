/* Stand-in for the host platform (stubs/): permission constants. */
package kd.bos.permission.constant;

public class PermApiConst {
    /** The entry of the three-role separation's security strategy that new grants go to. */
    public static final long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
