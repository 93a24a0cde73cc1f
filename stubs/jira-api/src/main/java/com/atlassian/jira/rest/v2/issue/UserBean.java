// Stand-in for Jira's REST UserBean (host API): a user in a REST answer, serialised through its getters.
package com.atlassian.jira.rest.v2.issue;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class UserBean {

    private final URI self;
    private final String key;
    private final String name;
    private final String displayName;
    private final Boolean active;
    private final String emailAddress;
    private final List<GroupJsonBean> groups;
    private final Map<String, URI> avatarUrls;
    private final TimeZone timeZone;

    public UserBean(URI self, String key, String name, String displayName, Boolean active, String emailAddress,
                    List<GroupJsonBean> groups, Map<String, URI> avatarUrls, TimeZone timeZone) {
        this.self = self;
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.active = active;
        this.emailAddress = emailAddress;
        this.groups = groups;
        this.avatarUrls = avatarUrls;
        this.timeZone = timeZone;
    }

    public URI getSelf() {
        return self;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean getActive() {
        return active;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public List<GroupJsonBean> getGroups() {
        return groups;
    }

    public Map<String, URI> getAvatarUrls() {
        return avatarUrls;
    }

    public String getTimeZone() {
        return timeZone == null ? null : timeZone.getID();
    }
}
