// Stand-in for Jira's issue (MutableIssue): an issue of the stand-in host's in-memory issue store.
package standin.host.misc;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An issue of a project: its summary, people, parent, resolution and custom field values, set by whoever fills the store. */
public final class HostIssue implements MutableIssue {

    private final Long id;
    private final String key;
    private final Project project;
    private final Map<CustomField, Object> customFieldValues = new ConcurrentHashMap<>();
    private volatile ApplicationUser assignee;
    private volatile ApplicationUser reporter;
    private volatile ApplicationUser creator;
    private volatile Issue parent;
    private volatile boolean resolved;
    private volatile String summary;

    public HostIssue(Long id, String key, Project project) {
        this.id = id;
        this.key = key;
        this.project = project;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Project getProjectObject() {
        return project;
    }

    @Override
    public ApplicationUser getAssignee() {
        return assignee;
    }

    /** The assignee's user key, or null when unassigned. */
    @Override
    public String getAssigneeId() {
        return assignee == null ? null : assignee.getKey();
    }

    @Override
    public ApplicationUser getReporter() {
        return reporter;
    }

    @Override
    public ApplicationUser getCreator() {
        return creator;
    }

    @Override
    public Issue getParentObject() {
        return parent;
    }

    @Override
    public Object getCustomFieldValue(CustomField field) {
        return field == null ? null : customFieldValues.get(field);
    }

    public String getSummary() {
        return summary;
    }

    public boolean isResolved() {
        return resolved;
    }

    public HostIssue setAssignee(ApplicationUser assignee) {
        this.assignee = assignee;
        return this;
    }

    public HostIssue setReporter(ApplicationUser reporter) {
        this.reporter = reporter;
        return this;
    }

    public HostIssue setCreator(ApplicationUser creator) {
        this.creator = creator;
        return this;
    }

    public HostIssue setParent(Issue parent) {
        this.parent = parent;
        return this;
    }

    public HostIssue setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public HostIssue setResolved(boolean resolved) {
        this.resolved = resolved;
        return this;
    }

    /** Sets a custom field's value; null clears it. */
    public HostIssue setCustomFieldValue(CustomField field, Object value) {
        if (value == null) {
            customFieldValues.remove(field);
        } else {
            customFieldValues.put(field, value);
        }
        return this;
    }

    @Override
    public String toString() {
        return key;
    }
}
