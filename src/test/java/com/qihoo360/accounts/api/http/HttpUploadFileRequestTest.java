/*
 * Checks HttpUploadFileRequest against a local HttpServer that records the query string, the
 * Cookie header and the raw body of one POST to /upload. The server answers with a chosen status
 * and body plus a Set-Cookie header. The first test pins the exact bytes of the multipart body and
 * shows how parameters and cookies travel. The second checks that a non-200 status and a missing
 * file each fail with their own code. Robolectric is not needed here, because execute returns the
 * answer directly.
 */
package com.qihoo360.accounts.api.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class HttpUploadFileRequestTest {

    private HttpServer server;
    private String query;
    /**
     * Null when the request carries no Cookie header.
     */
    private String cookie;
    private byte[] body;

    /**
     * Returns the /upload address on a free loopback port; the handler stores what each request
     * carried for the assertions.
     */
    private URI serve(int status, String answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            body = exchange.getRequestBody().readAllBytes();
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // Lets getResponseCookie be checked: the test expects only T mapped to abc back, with
            // the Path attribute dropped.
            exchange.getResponseHeaders().add("Set-Cookie", "T=abc; Path=/");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static ByteArrayOutputStream file(byte[] bytes) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The bytes written here become the file content sent in the multipart part.
        data.write(bytes, 0, bytes.length);
        return data;
    }

    @Test
    public void executePostsTheFileAndReturnsTheAnswerAndCookies() throws Exception {
        HttpUploadFileRequest request = new HttpUploadFileRequest();
        request.setUri(serve(200, "{\"errno\":0}"));
        // Includes 0x00 and 0xff, so the exact comparison below catches any text decoding of the
        // file.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
        request.setByteArrayOutputStream(file(bytes));
        // Changes only the part's Content-Type, to image/jpeg; the expected filename stays
        // image.png.
        request.setFileType("jpeg");
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("qid", "12");
        // The space and the '&' check that values are encoded as %20 and %26 in the query.
        params.put("name", "a b&c");
        request.setPostParameters(params);
        // Expected to arrive unchanged as the Cookie request header.
        request.setRequestCookie("Q=1; T=2");

        assertEquals("{\"errno\":0}", request.execute());
        assertEquals(Collections.singletonMap("T", "abc"), request.getResponseCookie());
        // Parameters go into the query in the LinkedHashMap's insertion order, not into the
        // multipart body.
        assertEquals("qid=12&name=a%20b%26c", query);
        assertEquals("Q=1; T=2", cookie);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected layout: a boundary line, part headers naming the field head_shot, a blank
        // line, the raw bytes, then CRLF and the closing boundary ending in --. ISO-8859-1 maps
        // each char to exactly one byte.
        expected.writeBytes(("-------------------------quc360\r\n"
                + "Content-Disposition: form-data; name=\"head_shot\";filename=\"image.png\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        expected.writeBytes(bytes);
        expected.writeBytes("\r\n-------------------------quc360--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // Byte-for-byte equality, so any change to the boundary, the header spacing or the line
        // endings breaks this test.
        assertArrayEquals(expected.toByteArray(), body);
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        HttpUploadFileRequest request = new HttpUploadFileRequest();
        request.setUri(serve(404, "gone"));
        request.setByteArrayOutputStream(file(new byte[] {1}));
        try {
            request.execute();
            fail("a 404 answer must fail");
        } catch (HttpRequestException e) {
            // The HTTP status itself becomes the error code.
            assertEquals(404, e.getErrorCode());
        }

        // Reuses the same request with no file set.
        request.setByteArrayOutputStream(null);
        try {
            request.execute();
            fail("an upload with no file must fail");
        } catch (HttpRequestException e) {
            // 20107 is also the code AsyncStringPostRequestWrapper uses for unexpected exceptions.
            assertEquals(20107, e.getErrorCode());
        }
    }
}
