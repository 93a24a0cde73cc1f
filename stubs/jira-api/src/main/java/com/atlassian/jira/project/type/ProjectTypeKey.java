// Stand-in for Jira's ProjectTypeKey (host API): the key of a project type, compared by value.
package com.atlassian.jira.project.type;

public final class ProjectTypeKey {

    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectTypeKey && key.equals(((ProjectTypeKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
