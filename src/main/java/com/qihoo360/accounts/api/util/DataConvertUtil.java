/*
 * Turns an answer stream into text for AsyncStringPostRequestWrapper.
 */
package com.qihoo360.accounts.api.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataConvertUtil {

    /** Reads the stream to its end and decodes it in the given charset. */
    public static String streamToString(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Decoding happens only once at the end, so a multibyte char split across two 4 KB reads
        // stays whole. The stream is not closed here.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(charset);
    }
}
