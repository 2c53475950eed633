/*
 * Filled from one JSON object by from(); a missing pkg gives an empty string and a missing status
 * gives 0.
 */
package com.qihoo360.accounts.api.auth.p.model;

import org.json.JSONObject;

/** One app's result: its package and its status at the user center. */
public class CsAuthResult {

    public String pkg;
    public int status;

    public void from(JSONObject jo) {
        pkg = jo.optString("pkg");
        status = jo.optInt("status");
    }
}
