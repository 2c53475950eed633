/*
 * Sends a list of package names to the account server's "CommonAccount.checkMobileApp" call and
 * reports the outcome through an IAuthListener. authServer builds the RPC and starts it on a
 * shared thread pool. The inner RequestCSWrapper then receives either the response text in
 * dataArrival or a failure in exceptionCaught, and turns it into onAuthSuccess or onAuthFailed. A
 * null listener drops every result. Each failure carries a client code (10000 for a server errno,
 * 10001 for a transport exception, 10002 for a missing or unreadable response) plus a detail code.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;

import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.AuthInfo;
import com.qihoo360.accounts.api.auth.p.model.CsAuthResult;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.IHttpPostHelper;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.http.p.AsyncThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CSAuth {

    private final Context                   context;
    private final ClientAuthKey             clientAuthKey;
    private final IAuthListener             listener;

    public CSAuth(Context context, ClientAuthKey clientAuthKey, IAuthListener listener) {
        super();
        this.context = context;
        this.clientAuthKey = clientAuthKey;
        this.listener = listener;
    }

    /**
     * Returns without waiting; the result reaches the listener later through RequestCSWrapper.
     */
    public void authServer(String authPkgs) {
        UserCenterRpc clientRpc = new UserCenterRpc(context, clientAuthKey, "CommonAccount.checkMobileApp");
        clientRpc.params("authPkgs", authPkgs);
        RequestCSWrapper wrapper = new RequestCSWrapper(context, clientRpc);
        wrapper.executeOnExecutor(AsyncThreadPoolExecutor.THREAD_POOL_EXECUTOR);
    }

    public class RequestCSWrapper extends AsyncStringPostRequestWrapper {

        public RequestCSWrapper(Context c, IHttpPostHelper httpPostHelper) {
            super(c, httpPostHelper);
        }

        @Override
        public void dataArrival(String data) {
            // A null body is reported the same way as a body whose errno can't be read: 10002 with
            // detail 20001.
            if (data == null) {
                if (listener != null) {
                    listener.onAuthFailed(10002, 20001, null);
                }
                return;
            }
            AuthInfo authInfo = parseAuthInfo(data);
            // Any nonzero errno fails, including -1, which parseAuthInfo starts with and keeps
            // when the response has no usable errno; a server errno of 5 becomes
            // onAuthFailed(10000, 5, errmsg).
            if (authInfo.errno != 0) {
                if (listener != null) {
                    if (authInfo.errno == -1) {
                        // 未能从响应中解析出errno
                        listener.onAuthFailed(10002, 20001, null);
                    } else {
                        // 服务器返回的错误
                        listener.onAuthFailed(10000, authInfo.errno,
                                authInfo.errmsg);
                    }
                }
                return;
            }
            if (listener != null) {
                // On errno 0 the app list is passed on as parsed, so it can be empty when data
                // holds no object-valued entries.
                listener.onAuthSuccess(authInfo.mAppList);
            }
        }

        @Override
        public void exceptionCaught(Exception e) {
            if (listener != null) {
                // Transport errors default to detail 20107; an HttpRequestException supplies its
                // own code instead, so one carrying 20104 gives onAuthFailed(10001, 20104, null).
                int errcode = 20107;
                if (e instanceof HttpRequestException) {
                    errcode = ((HttpRequestException)e).getErrorCode();
                }
                listener.onAuthFailed(10001, errcode, null);
            }
        }
        
        private AuthInfo parseAuthInfo(String json) {
            // Starting errno at -1 keeps a missing, non-numeric or wrongly typed errno apart from
            // the success value 0.
            AuthInfo authInfo = new AuthInfo(-1);
            try {
                JSONObject jo = new JSONObject(json);
                if (jo.has("errno")) {
                    Object errno = jo.get("errno");
                    // errno may arrive as a string or an integer; other JSON types, such as a
                    // double like 1.0, leave it at -1.
                    if (errno instanceof String) {
                        try {
                            // Integer.decode also reads hex and octal forms, so "0x10" becomes 16
                            // and "010" becomes 8; a non-number such as "abc" leaves -1.
                            authInfo.errno = Integer.decode((String)errno);
                        } catch (NumberFormatException e) {
                        }
                    } else if (errno instanceof Integer) {
                        authInfo.errno = (Integer)errno;
                    }
                }
                if (jo.has("errmsg")) {
                    authInfo.errmsg = jo.getString("errmsg");
                }
                if (jo.has("data")) {
                    // getJSONObject throws when data is not an object; the catch below then keeps
                    // the errno and errmsg already read but leaves the app list unset.
                    JSONObject data = jo.getJSONObject("data");
                    authInfo.mAppList = parseAppList(data);
                }
            } catch (JSONException e) {
                // ignore...
            }
            return authInfo;
        }
        
        /**
         * Each key whose value is a JSON object becomes one CsAuthResult filled by its from
         * method; keys holding other values are skipped, so {"a":{...},"b":1} yields one entry.
         */
        private List<CsAuthResult> parseAppList(JSONObject jo) {
            if (jo == null) {
                return null;
            }
            List<CsAuthResult> appList = new ArrayList<CsAuthResult>();
            Iterator<?> it = jo.keys();
            if (it != null) {
                while (it.hasNext()) {
                    JSONObject appJo = jo.optJSONObject(it.next().toString());
                    if (appJo != null) {
                        CsAuthResult app = new CsAuthResult();
                        app.from(appJo);
                        appList.add(app);
                    }
                }
            }
            return appList;
        }
        
    }
    
    public interface IAuthListener {
        
        void onAuthSuccess(List<CsAuthResult> appList);

        /**
         * clientErrorCode tells where the failure arose and authErrorCode gives the detail;
         * errDesc is only filled for errors returned by the server.
         */
        void onAuthFailed(int clientErrorCode, int authErrorCode, String errDesc);
    }

}
