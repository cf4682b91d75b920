/*
 * Builds a multipart/form-data POST to one URL. Text fields and files are collected first, each
 * kept in the order it was added. send then writes every text part, then every file part, then the
 * closing delimiter, all framed by one shared boundary. It accepts only a 2xx status and returns
 * the whole response body. Each call to send opens a new connection and writes every parameter
 * collected so far.
 */
package com.volcengine.android.smarteye.codecoverage.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts text fields and files to one URL as multipart/form-data.
 */
public class HttpPostUtil {

    /**
     * Fixed once, when the class loads, so every request in the process uses the same boundary in
     * its Content-Type header and part delimiters.
     */
    private static final String BOUNDARY = "----SmartEyeFormBoundary" + System.currentTimeMillis();
    /**
     * Multipart framing needs CRLF line ends on every platform.
     */
    private static final String LINE_END = "\r\n";

    private URL url;
    /**
     * A LinkedHashMap sends parts in the order they were added; adding a name again replaces its
     * value but keeps its first position.
     */
    private Map<String, String> textParams = new LinkedHashMap<>();
    private Map<String, File> fileParams = new LinkedHashMap<>();

    public HttpPostUtil(String url) throws Exception {
        // A malformed address throws here, before any connection is tried.
        this.url = new URL(url);
    }

    public void addTextParameter(String name, String value) {
        textParams.put(name, value);
    }

    public void addFileParameter(String name, File file) {
        fileParams.put(name, file);
    }

    /**
     * Sends the form and returns the response body. Throws when the server can't be reached or
     * answers with an error status.
     */
    public byte[] send() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Waits 60 s to connect and 180 s for each read before failing with a timeout.
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(180 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // Opening the output stream connects and starts the request, so the method, timeouts
            // and headers must all be set above this line.
            OutputStream out = conn.getOutputStream();
            for (Map.Entry<String, String> param : textParams.entrySet()) {
                writePartHeader(out, "name=\"" + param.getKey() + "\"", "text/plain; charset=UTF-8");
                // String.valueOf turns a null value into the text "null" instead of throwing.
                out.write(String.valueOf(param.getValue()).getBytes("UTF-8"));
                out.write(LINE_END.getBytes("UTF-8"));
            }
            for (Map.Entry<String, File> param : fileParams.entrySet()) {
                File file = param.getValue();
                writePartHeader(out, "name=\"" + param.getKey() + "\"; filename=\"" + file.getName() + "\"",
                        "application/octet-stream");
                // A missing file throws here and aborts the whole send; the stream is closed in
                // finally even if a write fails.
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write(LINE_END.getBytes("UTF-8"));
            }
            // The delimiter with a trailing "--" marks the end of the body.
            out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // Any status outside 200..299 throws, so the caller sees an error status as a failure;
            // for example, a 404 gives "upload failed, http 404: " plus the URL.
            if (code < 200 || code >= 300) {
                throw new IOException("upload failed, http " + code + ": " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                copy(in, body);
            } finally {
                in.close();
            }
            return body.toByteArray();
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            conn.disconnect();
        }
    }

    private static void writePartHeader(OutputStream out, String disposition, String contentType) throws IOException {
        out.write(("--" + BOUNDARY + LINE_END
                + "Content-Disposition: form-data; " + disposition + LINE_END
                + "Content-Type: " + contentType + LINE_END + LINE_END).getBytes("UTF-8"));
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and closes neither stream; the callers close
     * them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
