// Part of the shop backend stand-in (see Server.java): one `method=` call of the app's interface.
package shopserver;

public interface Api {
    /** Returns the envelope's result (Map, List or String); throws Fail for a failure envelope. */
    Object call(Req r) throws Fail;
}
