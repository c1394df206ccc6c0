package com.melnelor.dasc.util;

import com.melnelor.bdf.base.common.exception.BusinessException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * JSON requests to an application's REST service or notification receiver.
 */
public class HttpRequestHelper {

    /**
     * Sends the body as JSON in UTF-8 and returns the response body as text; an answer that is not
     * 2xx, or no answer, is an exception.
     */
    public static String jsonRequest(String url, RequestMethod method, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Output is enabled only when there is a body. HttpURLConnection turns a GET with
            // output into a POST.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request. It throws IOException when no answer comes, and
            // that is reported below.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // An error answer's body is read from the error stream, which may be null.
                throw new BusinessException("请求[{0} {1}]失败：{2}", method, url, status + " " + read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            // Connection failures give the same message, with the exception text in place of the
            // status.
            throw new BusinessException("请求[{0} {1}]失败：{2}", method, url, e.toString());
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream returns null when the server sent no body.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return StreamUtils.copyToString(input, StandardCharsets.UTF_8);
        }
    }
}
