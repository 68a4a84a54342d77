// Part of the shop backend stand-in (see Server.java): one decrypted `method=` request.
package shopserver;

import java.util.Map;

public class Req {
    public final Server server;
    public final Data data;
    public final String method;
    public final Map<String, String> params;
    public final Session session;

    public Req(Server server, String method, Map<String, String> params, Session session) {
        this.server = server;
        this.data = server.data;
        this.method = method;
        this.params = params;
        this.session = session;
    }

    /** The decrypted form value, "" when absent. */
    public String get(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** The logged-in member's row of table "members". */
    public Map<String, Object> member() throws Fail {
        Map<String, Object> m = session == null || session.memberId == null ? null
                : data.find("members", "member_id", session.memberId);
        if (m == null) throw new Fail("请先登录");
        return m;
    }

    /** The logged-in member's id. */
    public String memberId() throws Fail {
        return (String) member().get("member_id");
    }
}
