/*
 * Immutable value for one user picker entry: the constructor sets all five fields once and the
 * getters return them unchanged for JSON output.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import java.net.URI;

/**
 * One user of a user picker result, written as JSON.
 */
public class UserPickerUser {

    private final String name;
    private final String key;
    private final String displayName;
    /**
     * Holds markup text as given; nothing here escapes or checks it.
     */
    private final String html;
    private final URI avatarUrl;

    public UserPickerUser(String name, String key, String displayName, String html, URI avatarUrl) {
        this.name = name;
        this.key = key;
        this.displayName = displayName;
        this.html = html;
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHtml() {
        return html;
    }

    public URI getAvatarUrl() {
        return avatarUrl;
    }
}
