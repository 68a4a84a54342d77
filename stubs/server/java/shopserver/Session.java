// Part of the shop backend stand-in (see Server.java): a session of the app; memberId is null when anonymous.
package shopserver;

public class Session {
    public final String id;
    public String memberId;

    public Session(String id) { this.id = id; }
}
