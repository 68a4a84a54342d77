// Part of the shop backend stand-in (see Server.java): a failure envelope {"response":code,"message":…}.
package shopserver;

public class Fail extends Exception {
    public final int code;

    public Fail(String message) { this(0, message); }

    public Fail(int code, String message) {
        super(message);
        this.code = code;
    }
}
