/*
 * Uploads one in-memory file as a multipart/form-data POST and returns the response body as a
 * string. A caller sets the URI and file bytes, and optionally the file type, cookie, query
 * parameters and timeouts, then calls execute. execute runs request once and, for an https URI,
 * may run it a second time. request opens the connection, writeFormData streams the multipart
 * body, and every failure is turned into an HttpRequestException with a numeric code. Cookies read
 * from a response are kept for getResponseCookie.
 */
package com.qihoo360.accounts.api.http;

import com.qihoo360.accounts.api.util.DataConvertUtil;
import com.qihoo360.accounts.api.util.HttpUrlConnectionUtils;
import com.qihoo360.accounts.api.util.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpUploadFileRequest {
    /**
     * Timeouts are in milliseconds: 20 s to connect and 30 s to wait on reads.
     */
    public int           connTimeout           = 20 * 1000;
    public int           soTimeout             = 30 * 1000;
    public boolean       https                 = false;
    public String        boundaryPrefix        = "--";
    /**
     * Query parameters belong in postParameters, which request appends after a "?".
     */
    public URI           uri; // excluding query parameters

    public String        serverErrorMessage    = "server response exception";
    public String        receiveErrorMessage   = "receive response data exception";
    public String        protocolErrorMessage  = "client protocol exception";
    public String        sendErrorMessage      = "sned request data exception";
    public String        unknownErrorMessage   = "unknow exception";

    private String       requestCookie;
    private String       lineEnd               = "\r\n";
    /**
     * Marks the part limits in the body: the opening line is "--" plus this value, and the closing
     * line adds a trailing "--".
     */
    private String       boundary              = "-----------------------quc360";
    private ByteArrayOutputStream fileData;
    private String       fileName              = "image.png";
    private String       formName              = "head_shot";
    private String       fileType              = "png";
    private String       postParameters        = null;

    
    /**
     * Starts empty and is replaced from the connection's headers once a response body is about to
     * be read.
     */
    private Map<String, String> responseCookie = new HashMap<String, String>();

    public String execute() throws HttpRequestException {
        String ret = null;
        try {
            ret = request();
        } catch (HttpRequestException e) {
            int ec = e.getErrorCode();
            // Only https requests get a second try, and not for code 20103 or a socket timeout
            // (20104); so an https reply of 500 is sent twice, while any http failure is thrown at
            // once.
            if (!https || ec == 20103
                    || ec == 20104) {
                throw e;
            }
            // The retry rebuilds the connection and body from the same fields; toByteArray copies
            // the buffer each time, so the file bytes are sent again unchanged, and this attempt's
            // exception is thrown as is.
            ret = request();
        }
        return ret;
    }

    private String request() throws HttpRequestException {
        InputStream is = null;
        HttpURLConnection conn = null;
        String response = null;
        try {
            URL url = null;
            if (postParameters != null) {
                // postParameters is already encoded by setPostParameters, so it is joined without
                // further escaping; uri itself must not carry a query.
                url = new URL(uri.toString() + "?" + postParameters);
            } else {
                url = new URL(uri.toString());
            }
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(soTimeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // disable cache
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            if (requestCookie != null) {
                conn.setRequestProperty("Cookie", requestCookie);
            }
            
            // The body has to be written before getResponseCode, which sends the request and waits
            // for the reply.
            writeFormData(conn);

            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 201, is an error whose
            // code is the HTTP status itself.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpRequestException(code, serverErrorMessage);
            }
            try {
                is = conn.getInputStream();
            } catch (IOException e) {
                throw new HttpRequestException(20102,
                        receiveErrorMessage, e);
            }
            if (responseCookie != null) {
                responseCookie = HttpUrlConnectionUtils.getResponseCookie(conn);
            }
            response = DataConvertUtil.streamToString(is, "UTF-8");
            conn.disconnect();
        } catch (HttpRequestException e) {
            throw e;
        } catch (ProtocolException e) {
            throw new HttpRequestException(20101,
                    protocolErrorMessage, e);
        } catch (SocketTimeoutException e) {
            throw new HttpRequestException(20104,
                    protocolErrorMessage, e);
        } catch (Exception e) {
            // Anything else, including a NullPointerException when uri or the file data was never
            // set, becomes 20107.
            throw new HttpRequestException(20107,
                    unknownErrorMessage, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                // Disconnects in every outcome; on success this repeats the earlier disconnect.
                conn.disconnect();
            }
        }
        return response;
    }

    private void writeFormData(HttpURLConnection conn) throws IOException {
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type",
                "multipart/form-data;" + "boundary=" + boundary);
        // writeBytes keeps only the low byte of each char, so the header text, including formName,
        // fileName and fileType, goes out as one byte per character.
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        StringBuilder sr = new StringBuilder();
        // The part header is the boundary line, a Content-Disposition naming the form field and
        // file, a Content-Type of image/ plus fileType, then a blank line; with the defaults the
        // disposition reads name="head_shot";filename="image.png".
        sr.append(boundaryPrefix).append(boundary).append(lineEnd);
        sr.append("Content-Disposition: form-data; name=\"").append(formName)
                .append("\";")
                .append("filename=\"").append(fileName).append("\"")
                .append(lineEnd);
        sr.append("Content-Type: image/").append(fileType)
                .append(lineEnd);
        sr.append(lineEnd);
        dos.writeBytes(sr.toString());
        dos.write(fileData.toByteArray());
        // The CRLF ends the file part, and the closing boundary with its trailing "--" tells the
        // server that no parts follow.
        dos.writeBytes(lineEnd);
        sr = new StringBuilder();
        sr.append(boundaryPrefix).append(boundary).append(boundaryPrefix)
                .append(lineEnd);
        dos.writeBytes(sr.toString());
        dos.flush();
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setByteArrayOutputStream(ByteArrayOutputStream fileData) {
        this.fileData = fileData;
    }

    /**
     * https only ever turns on here and is never reset, so after an https URI a later http URI
     * still gets the retry in execute.
     */
    public void setUri(URI uri) {
        String s = uri.getScheme();
        if ("https".equals(s)) {
            this.https = true;
        }
        this.uri = uri;
    }

    public void setConnTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public void setRequestCookie(String requestCookie) {
        this.requestCookie = requestCookie;
    }
    
    public Map<String, String> getResponseCookie() {
        return responseCookie;
    }

    /**
     * The map is encoded once here as UTF-8; calling again replaces the earlier string rather than
     * adding to it.
     */
    public void setPostParameters(Map<String, String> params) {
        this.postParameters = URLEncodedUtils.format(params, "UTF-8");
    }

}
