/*
 * Builds one signed user-center POST. The constructor seeds the method and from fields, and params
 * adds more. getPostParams then signs a snapshot of all of them for a poster such as
 * AsyncStringPostRequestWrapper, which sends it to USER_CENTER_URL. Because USER_CENTER_URL is
 * static and assignable, changing it redirects every instance.
 */
package com.qihoo360.accounts.api.auth.p;

import android.content.Context;

import com.qihoo360.accounts.api.http.IHttpPostHelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * One user-center RPC: the fields method, from and the params, signed by sig, the lower-case hex
 * MD5 of every other field written name=value in name order, followed by the sign key.
 */
public class UserCenterRpc implements IHttpPostHelper {

    /** The user-center address the RPCs are posted to. */
    public static String USER_CENTER_URL = "http://127.0.0.1:8360/";

    private final ClientAuthKey clientAuthKey;
    /**
     * A TreeMap keeps the fields in name order, which both the signed string and the posted form
     * follow; a repeated name, including method or from, overwrites the earlier value.
     */
    private final Map<String, String> fields = new TreeMap<String, String>();

    public UserCenterRpc(Context context, ClientAuthKey clientAuthKey, String method) {
        this.clientAuthKey = clientAuthKey;
        fields.put("method", method);
        fields.put("from", clientAuthKey.getFrom());
    }

    public void params(String name, String value) {
        fields.put(name, value);
    }

    @Override
    public String getUrl() {
        return USER_CENTER_URL;
    }

    @Override
    public Map<String, String> getPostParams() {
        // Pairs are joined with no separator, e.g. method=m, from=f, a=1 and key K sign the string
        // a=1from=fmethod=mK.
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue());
        }
        signed.append(clientAuthKey.getSignKey());
        // The signature goes into a copy, so fields never holds sig, and calling this again gives
        // the same signature.
        Map<String, String> post = new TreeMap<String, String>(fields);
        post.put("sig", md5(signed.toString()));
        return post;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as unsigned, and %032x pads leading zeros so the hex is
            // always 32 lower-case chars.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
