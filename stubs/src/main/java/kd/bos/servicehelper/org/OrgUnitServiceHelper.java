/* Stand-in for the host platform (stubs/). */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    /** The root of the organisation tree; 100000 on the platform. */
    public static long getRootOrgId() {
        return 100000L;
    }
}
