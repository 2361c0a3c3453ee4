// Stand-in for the host platform's RequestContext: one signed-in user of one account.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 1001L;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getAccountId() {
        return "account";
    }

    public String getTraceId() {
        return "trace";
    }
}
