/*
 * Groups three values set once in the constructor and read directly through public final fields.
 */
package app.widget;

// A sync id, its auth value, and the key bytes.
public final class SyncCredentials {
    public final String syncId;
    public final String authToken;
    public final byte[] keyBytes;

    public SyncCredentials(String id, String auth, byte[] key) {
        this.syncId = id;
        this.authToken = auth;
        this.keyBytes = key;
    }
}
