// Stand-in for the host's issues (IssueManager, ChangeHistoryManager, CustomFieldManager, IssueSecurityLevelManager,
// UserIssueHistoryManager, and the service desk's IssueDataService / ServiceDeskIssueService): an in-memory issue store
// and the searches on it.
package standin.host.misc;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.atlassian.query.Query;
import com.atlassian.servicedesk.api.user.CheckedUser;
import com.atlassian.servicedesk.internal.api.feature.jira.issue.ServiceDeskIssueService;
import com.atlassian.servicedesk.internal.api.search.issue.callback.DataCallback;
import com.atlassian.servicedesk.internal.api.search.issue.service.IssueDataService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.host.HostComponent;
import standin.host.HostDatabase;

/**
 * Issues, their change histories and the custom fields are filled with {@link #addIssue},
 * {@link #addChangeHistory} and {@link #addCustomField} (the rule-runner or a test does); the mail
 * handlers {@link #createIssue} and {@link #addComment}. The
 * issue history of a user is read from the host table userhistoryitem. Issues have no security
 * levels here.
 */
@HostComponent
public class HostIssueManager implements IssueManager, ChangeHistoryManager, CustomFieldManager, IssueSecurityLevelManager,
        UserIssueHistoryManager, IssueDataService, ServiceDeskIssueService {

    /** Issues per page of {@link #getPagedAssignedAndUnresolvedIssues}. */
    static final int PAGE_SIZE = 50;

    private final PermissionManager permissionManager;
    private final Map<String, HostIssue> issuesByKey = new ConcurrentHashMap<>();
    private final Map<Long, List<ChangeHistory>> changeHistories = new ConcurrentHashMap<>();
    private final Map<String, CustomField> customFields = new ConcurrentHashMap<>();
    private final Map<Long, List<Comment>> comments = new ConcurrentHashMap<>();

    /** A comment of an issue. */
    public record Comment(ApplicationUser author, String body) {
    }

    public HostIssueManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /** Adds (or replaces) an issue. */
    public void addIssue(HostIssue issue) {
        issuesByKey.put(issue.getKey().toUpperCase(Locale.ROOT), issue);
    }

    /** Stores a new issue of the project, numbered after the store's issues (id) and the project's (key). */
    public synchronized HostIssue createIssue(Project project, String summary, ApplicationUser reporter) {
        long id = issuesByKey.values().stream().mapToLong(HostIssue::getId).max().orElse(10000) + 1;
        String prefix = project.getKey().toUpperCase(Locale.ROOT) + "-";
        long number = issuesByKey.keySet().stream().filter(key -> key.startsWith(prefix))
                .mapToLong(key -> Long.parseLong(key.substring(prefix.length()))).max().orElse(0) + 1;
        HostIssue issue = new HostIssue(id, prefix + number, project).setSummary(summary).setReporter(reporter).setCreator(reporter);
        addIssue(issue);
        return issue;
    }

    /** All issues, by id. */
    public List<HostIssue> getIssues() {
        return sorted(issuesByKey.values().stream());
    }

    /** Adds a comment to the end of an issue's comments. */
    public void addComment(Issue issue, ApplicationUser author, String body) {
        comments.computeIfAbsent(issue.getId(), id -> new CopyOnWriteArrayList<>()).add(new Comment(author, body));
    }

    public List<Comment> getComments(Issue issue) {
        return new ArrayList<>(comments.getOrDefault(issue.getId(), List.of()));
    }

    /** Adds a change to the end of an issue's history. */
    public void addChangeHistory(Issue issue, ChangeHistory changeHistory) {
        changeHistories.computeIfAbsent(issue.getId(), id -> new CopyOnWriteArrayList<>()).add(changeHistory);
    }

    /** The custom field of a name, made when missing. */
    public CustomField addCustomField(String name) {
        return customFields.computeIfAbsent(name, Field::new);
    }

    @Override
    public MutableIssue getIssueByCurrentKey(String key) {
        return key == null ? null : issuesByKey.get(key.toUpperCase(Locale.ROOT));
    }

    @Override
    public MutableIssue getIssueObject(String key) {
        return getIssueByCurrentKey(key);
    }

    public MutableIssue getIssueObject(Long id) {
        return issuesByKey.values().stream().filter(issue -> issue.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<ChangeHistory> getChangeHistories(Issue issue) {
        return issue == null ? new ArrayList<>() : new ArrayList<>(changeHistories.getOrDefault(issue.getId(), List.of()));
    }

    @Override
    public CustomField getCustomFieldObjectByName(String name) {
        return name == null ? null : customFields.get(name);
    }

    /** The issues the user viewed, latest first, from userhistoryitem (username holds the user key). */
    @Override
    public List<UserHistoryItem> getFullIssueHistoryWithoutPermissionChecks(ApplicationUser user) {
        List<UserHistoryItem> items = new ArrayList<>();
        if (user == null) {
            return items;
        }
        try (Connection connection = HostDatabase.get().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT entityid, lastviewed FROM userhistoryitem"
                     + " WHERE entitytype = 'Issue' AND username = ? ORDER BY lastviewed DESC, id DESC")) {
            statement.setString(1, user.getKey());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    items.add(new UserHistoryItem(rs.getString(1), rs.getLong(2)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the issue history of " + user.getKey() + ": " + e.getMessage(), e);
        }
        return items;
    }

    /** The viewed issues that still exist and that the user may browse, latest first. */
    @Override
    public List<Issue> getShortIssueHistory(ApplicationUser user) {
        List<Issue> issues = new ArrayList<>();
        for (UserHistoryItem item : getFullIssueHistoryWithoutPermissionChecks(user)) {
            Issue issue = item.getEntityId().matches("\\d+") ? getIssueObject(Long.valueOf(item.getEntityId())) : null;
            if (issue != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
                issues.add(issue);
            }
        }
        return issues;
    }

    /**
     * Runs a query built by JqlQueryBuilder (clauses "project in (..)", "resolution is EMPTY",
     * "assignee is EMPTY", each maybe after NOT, joined by AND) and hands each hit's fields
     * (issue_assignee: the assignee's key, issue_key) to the callback.
     */
    @Override
    public void find(ApplicationUser user, Query query, DataCallback callback) {
        Predicate<HostIssue> matches = issue -> true;
        for (String clause : query.toString().trim().split("\\s+AND\\s+")) {
            matches = matches.and(clause(clause.trim()));
        }
        Set<String> fields = callback.getFields();
        for (HostIssue issue : sorted(issuesByKey.values().stream().filter(matches))) {
            if (fields.contains("issue_key")) {
                callback.fieldData(issue.getId(), issue.getKey(), "issue_key", issue.getKey());
            }
            if (fields.contains("issue_assignee") && issue.getAssigneeId() != null) {
                callback.fieldData(issue.getId(), issue.getKey(), "issue_assignee", issue.getAssigneeId());
            }
            callback.documentComplete(issue.getId(), issue.getKey());
        }
    }

    /** Page {@code page} (from 0) of the project's unresolved issues assigned to one of the assignees; empty past the last page. */
    @Override
    public List<Issue> getPagedAssignedAndUnresolvedIssues(CheckedUser user, Project project, List<CheckedUser> assignees, int page) {
        Set<String> assigneeKeys = assignees.stream().map(CheckedUser::getKey).collect(Collectors.toSet());
        List<HostIssue> hits = sorted(issuesByKey.values().stream()
                .filter(issue -> project.equals(issue.getProjectObject()) && !issue.isResolved()
                        && assigneeKeys.contains(issue.getAssigneeId())));
        int from = Math.min(hits.size(), page * PAGE_SIZE);
        return new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + PAGE_SIZE)));
    }

    private static List<HostIssue> sorted(Stream<HostIssue> issues) {
        return issues.sorted(Comparator.comparing(HostIssue::getId)).collect(Collectors.toList());
    }

    private static Predicate<HostIssue> clause(String clause) {
        if (clause.startsWith("NOT ")) {
            return clause(clause.substring(4).trim()).negate();
        }
        if (clause.matches("project in \\(.*\\)")) {
            Set<Long> ids = Arrays.stream(clause.substring(clause.indexOf('(') + 1, clause.lastIndexOf(')')).split(","))
                    .map(String::trim).filter(id -> !id.isEmpty()).map(Long::valueOf).collect(Collectors.toSet());
            return issue -> issue.getProjectObject() != null && ids.contains(issue.getProjectObject().getId());
        }
        if (clause.equals("resolution is EMPTY")) {
            return issue -> !issue.isResolved();
        }
        if (clause.equals("assignee is EMPTY")) {
            return issue -> issue.getAssignee() == null;
        }
        throw new IllegalArgumentException("unsupported query clause: " + clause);
    }

    /** A custom field, known by its name. */
    private static final class Field implements CustomField {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
