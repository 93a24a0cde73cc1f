package de.landevex.jira.addon.IUM.servlet.filter;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Base for custom servlet input streams that read from data already at hand: they are always
 * ready, finished once a read has returned -1, and do not support non-blocking reads. Subclasses
 * supply read().
 */
public abstract class BaseServletInputStream extends ServletInputStream {

    private boolean finished = false;

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        if (count == -1) {
            finished = true;
        }
        return count;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        throw new IllegalStateException("Non-blocking reads are not supported");
    }
}
