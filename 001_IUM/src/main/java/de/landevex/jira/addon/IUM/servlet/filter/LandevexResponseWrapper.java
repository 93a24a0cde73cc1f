package de.landevex.jira.addon.IUM.servlet.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds back what the downstream chain sends: a redirect is kept (getRedirectLocation) instead of
 * being sent, and the body is captured (getCaptureAsString) instead of being written. Headers and
 * status still go to the wrapped response; the caller decides what the client finally gets.
 */
public class LandevexResponseWrapper extends HttpServletResponseWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(LandevexResponseWrapper.class);

    private final ByteArrayOutputStream capture = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;
    private PrintWriter writer;
    private String redirectLocation;

    public LandevexResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void sendRedirect(String location) {
        this.redirectLocation = location;
    }

    /**
     * The location of a redirect issued downstream, or null when there was none.
     */
    public String getRedirectLocation() {
        return redirectLocation;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called");
        }
        if (outputStream == null) {
            outputStream = new BaseServletOutputStream() {
                @Override
                public void write(int b) {
                    capture.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    capture.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    throw new IllegalStateException("Non-blocking writes are not supported");
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() {
        if (outputStream != null) {
            throw new IllegalStateException("getOutputStream() has already been called");
        }
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(capture, getCharset()));
        }
        return writer;
    }

    /**
     * Nothing reaches the client here, so the wrapped response is not committed.
     */
    @Override
    public void flushBuffer() {
        if (writer != null) {
            writer.flush();
        }
    }

    /**
     * The captured body is written later, possibly decoded, so a length set downstream is dropped.
     */
    @Override
    public void setContentLength(int len) {
    }

    @Override
    public void setContentLengthLong(long len) {
    }

    /**
     * Whether the downstream chain declared a gzip Content-Encoding.
     */
    public boolean isGzipEncoded() {
        String encoding = getHeader("Content-Encoding");
        return encoding != null && encoding.toLowerCase().contains("gzip");
    }

    /**
     * The captured body as text; a gzip-encoded body is decompressed first.
     */
    public String getCaptureAsString() throws IOException {
        flushBuffer();
        byte[] body = capture.toByteArray();
        if (isGzipEncoded() && body.length > 0) {
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = gzip.readAllBytes();
            } catch (IOException e) {
                LOG.warn("Captured body is not gzip data: {}", e.getMessage());
            }
        }
        return new String(body, getCharset());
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
