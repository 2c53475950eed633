/*
 * Runs a manual end-to-end check against a live user center named by the system properties server,
 * key, pkgs and file. It points UserCenterRpc at the server, runs CSAuth.authServer, and prints
 * each app's status or the failure codes. It then uploads the file with HttpUploadFileRequest and
 * prints the answer and the cookies. The listener is called on the Robolectric main looper, so the
 * test idles that looper itself until a callback fires; only then does the synchronous upload
 * start.
 */
package com.elneren.shixipc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo360.accounts.api.auth.CSAuth;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.CsAuthResult;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.HttpUploadFileRequest;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the check and the upload once against the user center at -Dserver (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Set by either callback during idle(), which the test thread itself runs, so the loop below
     * sees the change.
     */
    private boolean answered;

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server");
        // The field is static, so this redirects every UserCenterRpc created later in this JVM; a
        // missing -Dserver gives the literal "null/".
        UserCenterRpc.USER_CENTER_URL = server + "/";
        // authServer receives -Dpkgs as given, or an empty string if it is unset; CSAuthTest shows
        // a comma-separated list such as pkgA,pkgB being sent unchanged as authPkgs.
        new CSAuth(RuntimeEnvironment.getApplication(), new ClientAuthKey("example", System.getProperty("key")),
                new CSAuth.IAuthListener() {
                    @Override
                    public void onAuthSuccess(List<CsAuthResult> appList) {
                        for (CsAuthResult r : appList) {
                            System.out.println("app " + r.pkg + ": status " + r.status);
                        }
                        answered = true;
                    }

                    @Override
                    public void onAuthFailed(int clientErrorCode, int authErrorCode, String errDesc) {
                        System.out.println("check failed: " + clientErrorCode + " " + authErrorCode + " " + errDesc);
                        answered = true;
                    }
                }).authServer(System.getProperty("pkgs", ""));
        // Each pass runs whatever the background request has posted to the main looper, which is
        // where the listener is called. The loop ends only after a callback sets answered.
        while (!answered) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        HttpUploadFileRequest upload = new HttpUploadFileRequest();
        // The upload goes to the server's /upload path, not to the RPC root.
        upload.setUri(URI.create(server + "/upload"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Reads the whole file into memory; a missing -Dfile makes Paths.get throw, and that
        // exception is not caught here.
        file.write(Files.readAllBytes(Paths.get(System.getProperty("file"))));
        upload.setByteArrayOutputStream(file);
        // HttpUploadFileRequestTest shows that parameters like this one travel URL-encoded in the
        // query string, not in the body.
        upload.setPostParameters(Collections.singletonMap("from", "example"));
        try {
            System.out.println("upload answered: " + upload.execute());
            System.out.println("upload cookies: " + upload.getResponseCookie());
        } catch (HttpRequestException e) {
            // Only HttpRequestException is caught here; its code is either the HTTP status or a
            // client code such as 20107.
            System.out.println("upload failed: " + e.getErrorCode());
        }
    }
}
