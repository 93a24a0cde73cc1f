// Stand-in for Jira's DelimeterInserter (host API): highlights search terms in a text.
package com.atlassian.jira.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps every case-insensitive match of a term that starts a word in the prefix and suffix. A word
 * starts at the beginning of the text or after one of the characters counted as whitespace (by
 * default any character that is not a letter or digit).
 */
public class DelimeterInserter {

    private final String prefix;
    private final String suffix;
    private String consideredWhitespace;

    public DelimeterInserter(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public void setConsideredWhitespace(String consideredWhitespace) {
        this.consideredWhitespace = consideredWhitespace;
    }

    public String insert(String text, String[] terms) {
        if (text == null || terms == null) {
            return text;
        }
        String[] sorted = Arrays.stream(terms).filter(t -> t != null && !t.isEmpty())
                .sorted(Comparator.comparingInt(String::length).reversed()).toArray(String[]::new);
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            String match = null;
            if (i == 0 || isWhitespace(text.charAt(i - 1))) {
                for (String term : sorted) {
                    if (text.regionMatches(true, i, term, 0, term.length())) {
                        match = term;
                        break;
                    }
                }
            }
            if (match == null) {
                out.append(text.charAt(i++));
            } else {
                out.append(prefix).append(text, i, i + match.length()).append(suffix);
                i += match.length();
            }
        }
        return out.toString();
    }

    private boolean isWhitespace(char c) {
        return consideredWhitespace != null ? consideredWhitespace.indexOf(c) >= 0 : !Character.isLetterOrDigit(c);
    }
}
