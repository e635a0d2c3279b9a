/*
 * Pairs an InputStream body with a Type value. Both are set only in the constructor and exposed
 * through getters.
 */
package it.quariza.treenewsstand.utils;

import java.io.InputStream;

public class Reply {

    public enum Type {
        ONLINE, CACHED, OFFLINE, NONE
    }

    private Type type;
    private InputStream body;

    public Type getType() {
        return type;
    }

    public InputStream getBody() {
        return body;
    }


    public Reply(Type t, InputStream body) {
        this.type = t;
        this.body = body;
    }

}
