/*
 * Builds the form-encoded body that AsyncStringPostRequestWrapper posts.
 */
package com.qihoo360.accounts.api.util;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public class URLEncodedUtils {

    /** Writes the map as "a=1&b=x%20y", each name and value URL-encoded in the charset. */
    public static String format(Map<String, String> params, String charset) {
        // An unknown charset name throws here, before any field is written.
        Charset cs = Charset.forName(charset);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder writes a space as '+', and a literal '+' has already become %2B, so this
            // replace changes only spaces: "a b&c" becomes a%20b%26c. Pairs follow the map's
            // iteration order.
            sb.append(URLEncoder.encode(e.getKey(), cs).replace("+", "%20")).append('=')
                    .append(URLEncoder.encode(e.getValue(), cs).replace("+", "%20"));
        }
        return sb.toString();
    }
}
