// Stand-in for the host platform's RequestContext (kd.bos.context): written from the project's calls.
package kd.bos.context;

/** The current user and org; the stand-in host sets them from the scenario's context. */
public class RequestContext {
    private static RequestContext current = new RequestContext(0L, 0L, null);

    private final long userId;
    private final long orgId;
    private final String userName;

    private RequestContext(long userId, long orgId, String userName) {
        this.userId = userId;
        this.orgId = orgId;
        this.userName = userName;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(long userId, long orgId) {
        set(userId, orgId, null);
    }

    public static void set(long userId, long orgId, String userName) {
        current = new RequestContext(userId, orgId, userName);
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
