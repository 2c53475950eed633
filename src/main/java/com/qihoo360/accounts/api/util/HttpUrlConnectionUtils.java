/*
 * Pulls the cookies out of a connection's response headers into a name-to-value map.
 */
package com.qihoo360.accounts.api.util;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpUrlConnectionUtils {

    /** Name to value of each Set-Cookie header of the answer; the attributes after ';' are dropped. */
    public static Map<String, String> getResponseCookie(HttpURLConnection conn) {
        Map<String, String> cookies = new HashMap<String, String>();
        // getHeaderFields can list the status line under a null key; calling equalsIgnoreCase on
        // the literal copes with that and with any casing of the header name.
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                // For example, "T=abc; Path=/" keeps "T=abc" and yields T mapped to abc.
                String pair = value.split(";", 2)[0];
                int eq = pair.indexOf('=');
                // A pair with no '=' or an empty name is skipped; a later cookie with the same
                // name replaces an earlier one.
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }
}
