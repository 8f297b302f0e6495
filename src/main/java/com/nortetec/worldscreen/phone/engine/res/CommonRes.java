/*
 * Holds the fields every parsed reply shares. Gson fills isSuc and message from the envelope,
 * subclasses add their own result, and callers read these through the getters.
 */
package com.nortetec.worldscreen.phone.engine.res;

/**
 * Base of every response: the server's {"isSuc", "message", "result"} envelope. Each subclass
 * declares its own typed result, so none is declared here. Used as is for replies whose result is
 * not read (code 103).
 */
public class CommonRes {
    public boolean isSuc;
    public String message;

    /**
     * The raw response body, set by RPCClient after parsing. Transient, so Gson neither fills nor
     * writes it.
     */
    public transient String json;

    public boolean isSuc() {
        return isSuc;
    }

    public String getMessage() {
        return message;
    }
}
