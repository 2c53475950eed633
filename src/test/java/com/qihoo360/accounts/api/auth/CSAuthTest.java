/*
 * Tests CSAuth.authServer end to end against an in-process HttpServer on a free loopback port. The
 * helper points UserCenterRpc at that server, records the decoded form the library posted, and
 * flattens whatever the listener receives into one string. One test rebuilds the expected
 * signature by hand and checks the exact form. The other checks how a bad errno and a non-200
 * status are reported as client code, auth code and description.
 */
package com.qihoo360.accounts.api.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.CsAuthResult;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSAuthTest {

    private HttpServer server;
    /**
     * Filled on the server's thread and read once the listener has fired; it is a TreeMap, so
     * toString lists the fields in name order.
     */
    private final Map<String, String> form = new TreeMap<String, String>();
    /**
     * Holds either "pkg=status pkg=status" from onAuthSuccess or "client/auth/desc" from
     * onAuthFailed; null means no callback has run yet.
     */
    private String outcome;

    /** Runs authServer against a server that answers status and body, and returns what the listener got. */
    private String authServer(String pkgs, int status, String answer) throws Exception {
        outcome = null;
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Splits the raw body on '&' and then on the first '=' before decoding, so encoded '&'
            // or '=' inside a value cannot break a pair.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nv = pair.split("=", 2);
                form.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The field is static, so every call repoints it at that call's new port.
        UserCenterRpc.USER_CENTER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        new CSAuth(RuntimeEnvironment.getApplication(), new ClientAuthKey("mpc", "KEY"), new CSAuth.IAuthListener() {
            @Override
            public void onAuthSuccess(List<CsAuthResult> appList) {
                StringBuilder sb = new StringBuilder();
                for (CsAuthResult r : appList) {
                    sb.append(r.pkg).append('=').append(r.status).append(' ');
                }
                outcome = sb.toString().trim();
            }

            @Override
            public void onAuthFailed(int clientErrorCode, int authErrorCode, String errDesc) {
                outcome = clientErrorCode + "/" + authErrorCode + "/" + errDesc;
            }
        }).authServer(pkgs);
        // Gives up after about 500 rounds of a 10 ms sleep followed by idle(), which runs the
        // callbacks the background task posted to the main looper. A timeout returns null, which
        // fails the caller's assertEquals.
        for (int i = 0; outcome == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome;
    }

    @After
    public void stop() {
        // Frees the port after each test; serverErrors also stops each server itself before the
        // next authServer call replaces the field.
        server.stop(0);
    }

    @Test
    public void authServerSendsTheSignedRpcAndReportsEachApp() throws Exception {
        String result = authServer("pkgA,pkgB", 200, "{\"errno\":0,\"errmsg\":\"\",\"data\":{"
                + "\"pkgA\":{\"pkg\":\"pkgA\",\"status\":1},\"pkgB\":{\"pkg\":\"pkgB\",\"status\":0}}}");

        // The listener got both apps, with the statuses taken from the answer's data object.
        assertEquals("pkgA=1 pkgB=0", result);
        // The expected signed string: the fields in name order (authPkgs, then from, then method),
        // each written as name=value with no separator, followed by the sign key KEY.
        String signed = "authPkgs=pkgA,pkgBfrom=mpcmethod=CommonAccount.checkMobileAppKEY";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // Removing sig leaves only the signed fields for the check below.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), form.remove("sig"));
        // Shows that authServer posts only authPkgs, which is the pkgs string as given, together
        // with from and method.
        assertEquals("{authPkgs=pkgA,pkgB, from=mpc, method=CommonAccount.checkMobileApp}", form.toString());
    }

    @Test
    public void serverErrors() throws Exception {
        // The string errno "0x1F" arrives as authErrorCode 31, with client code 10000 and errmsg
        // as the description.
        assertEquals("10000/31/bad sig", authServer("p", 200, "{\"errno\":\"0x1F\",\"errmsg\":\"bad sig\"}"));
        // Stops this server because the next authServer call overwrites the field with a new one.
        stop();
        // An errno that cannot be read as a number gives client code 10002 and auth code 20001;
        // the description is null because errmsg is absent.
        assertEquals("10002/20001/null", authServer("p", 200, "{\"errno\":\"x\"}"));
        stop();
        // A 500 status gives client code 10001 with the HTTP status as the auth code; the body
        // "oops" is never parsed.
        assertEquals("10001/500/null", authServer("p", 500, "oops"));
    }
}
