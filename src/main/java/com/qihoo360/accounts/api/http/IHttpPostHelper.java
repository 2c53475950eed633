/*
 * UserCenterRpc implements it, and AsyncStringPostRequestWrapper reads both values when it posts.
 */
package com.qihoo360.accounts.api.http;

import java.util.Map;

/** What a form POST needs: the address and the form fields. */
public interface IHttpPostHelper {

    String getUrl();

    Map<String, String> getPostParams();
}
