/* Stand-in for the host platform (stubs/): the caller's user, org and trace id. */
package kd.bos.context;

import java.util.UUID;

/**
 * One shared context for every caller, its user and org read once from system properties.
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = Long.getLong("user.id", 1L);
    private String userName = System.getProperty("user.display", "administrator");
    private long orgId = Long.getLong("org.id", 100000L);
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
