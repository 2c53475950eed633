/*
 * Holds the client's from id and its sign key, both fixed at construction; UserCenterRpc sends the
 * id as a field and appends the key when it signs.
 */
package com.qihoo360.accounts.api.auth.p;

/** The client's id at the user center ("from") and the key that signs its requests. */
public class ClientAuthKey {

    private final String from;
    private final String signKey;

    public ClientAuthKey(String from, String signKey) {
        this.from = from;
        this.signKey = signKey;
    }

    public String getFrom() {
        return from;
    }

    public String getSignKey() {
        return signKey;
    }
}
