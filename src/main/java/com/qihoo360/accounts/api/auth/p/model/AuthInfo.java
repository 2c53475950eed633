/*
 * A plain holder: only errno is set by the constructor, while errmsg and mAppList stay null until
 * assigned.
 */
package com.qihoo360.accounts.api.auth.p.model;

import java.util.List;

/** The user center's answer to checkMobileApp: its errno, errmsg and the apps' results. */
public class AuthInfo {

    public int errno;
    public String errmsg;
    public List<CsAuthResult> mAppList;

    public AuthInfo(int errno) {
        this.errno = errno;
    }
}
