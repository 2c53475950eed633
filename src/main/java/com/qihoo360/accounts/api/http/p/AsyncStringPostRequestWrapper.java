/*
 * Runs one form POST as an AsyncTask. doInBackground calls post, which URL-encodes getPostParams,
 * sends it to getUrl and reads the whole answer. Any failure becomes an HttpRequestException that
 * is kept in a field instead of being thrown. onPostExecute then runs on the main thread and calls
 * exactly one of the subclass's exceptionCaught or dataArrival. As with any AsyncTask, an instance
 * can be executed only once.
 */
package com.qihoo360.accounts.api.http.p;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.IHttpPostHelper;
import com.qihoo360.accounts.api.util.DataConvertUtil;
import com.qihoo360.accounts.api.util.URLEncodedUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a form-encoded POST in the background and hands the answer, or what failed, to
 * dataArrival or exceptionCaught on the main thread.
 */
public abstract class AsyncStringPostRequestWrapper extends AsyncTask<Void, Void, String> {

    private final IHttpPostHelper httpPostHelper;
    /**
     * Set only on failure, and null on success. onPostExecute tests this rather than the result,
     * because a failed request also returns null.
     */
    private Exception exception;

    public AsyncStringPostRequestWrapper(Context context, IHttpPostHelper httpPostHelper) {
        this.httpPostHelper = httpPostHelper;
    }

    public abstract void dataArrival(String data);

    public abstract void exceptionCaught(Exception e);

    @Override
    protected String doInBackground(Void... params) {
        try {
            return post();
        } catch (HttpRequestException e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Checked first, so dataArrival is never called for a failed request.
        if (exception != null) {
            exceptionCaught(exception);
        } else {
            dataArrival(result);
        }
    }

    /**
     * Every failure leaves as an HttpRequestException. A non-200 answer keeps its HTTP status as
     * the code, and other failures get the 201xx codes below.
     */
    private String post() throws HttpRequestException {
        HttpURLConnection conn = null;
        try {
            // The form is built before any connection opens, so an exception while building it
            // reaches the catch-all as 20107 without touching the network.
            byte[] form = URLEncodedUtils.format(httpPostHelper.getPostParams(), "UTF-8")
                    .getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(httpPostHelper.getUrl()).openConnection();
            // Allows 20 s to connect and 30 s between reads; either timeout surfaces as
            // SocketTimeoutException and so as code 20104.
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the stream completes the request body before getResponseCode waits for the
            // status line.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(form);
            }
            int code = conn.getResponseCode();
            // Any status but 200 fails here, even another 2xx such as 204, with the status as the
            // code: a 500 answer gives code 500, and its body is never read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpRequestException(code, "server response exception");
            }
            InputStream is;
            // An IOException from getInputStream after a 200 gets its own code, 20102. Reading the
            // body below is outside this try, so a timeout there gives 20104 and any other read
            // failure gives 20107.
            try {
                is = conn.getInputStream();
            } catch (IOException e) {
                throw new HttpRequestException(20102, "receive response data exception", e);
            }
            return DataConvertUtil.streamToString(is, "UTF-8");
        } catch (HttpRequestException e) {
            // Rethrown first so the codes set above are not rewrapped by the catch-all Exception
            // clause below.
            throw e;
        } catch (ProtocolException e) {
            throw new HttpRequestException(20101, "client protocol exception", e);
        } catch (SocketTimeoutException e) {
            // Covers both connect and read timeouts; only the code distinguishes a timeout from a
            // protocol error, because the message is the same.
            throw new HttpRequestException(20104, "client protocol exception", e);
        } catch (Exception e) {
            throw new HttpRequestException(20107, "unknow exception", e);
        } finally {
            // Runs on success and on every failure path; on success the body has already been read
            // in full.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
