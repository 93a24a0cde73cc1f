package de.landevex.jira.addon.IUM.servlet.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the request body once and replays it to every later reader, so a filter can inspect the
 * body and still pass the request on.
 */
public class CachedBodyHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] cachedBody;

    public CachedBodyHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        this.cachedBody = request.getInputStream().readAllBytes();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        ResettableServletInputStream inputStream = new ResettableServletInputStream();
        inputStream.stream = new ByteArrayInputStream(cachedBody);
        return inputStream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cachedBody), getCharset()));
    }

    /**
     * The body decoded with the request's character encoding, UTF-8 when none is given.
     */
    public String getRequestBodyAsString() {
        return new String(cachedBody, getCharset());
    }

    private Charset getCharset() {
        String encoding = getCharacterEncoding();
        try {
            return encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }
}
