package de.landevex.jira.addon.IUM.servlet.filter;

import java.io.IOException;
import java.io.InputStream;

// servlet input stream that reads from the exchangeable underlying stream
public class ResettableServletInputStream extends BaseServletInputStream {
	public InputStream stream;

	@Override
	public int read() throws IOException {
		return stream.read();
	}
}
