/*
 * Declares an abstract ServletOutputStream subclass with no members of its own.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import javax.servlet.ServletOutputStream;

public abstract class BaseServletOutputStream extends ServletOutputStream {

}
