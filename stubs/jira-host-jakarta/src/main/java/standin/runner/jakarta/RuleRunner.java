// Stand-in for Automation for Jira's rule engine: runs a rule given as JSON through the plugin's rule actions
// (validateConfig, then execute, in the rule's order) and keeps the audit log.
package standin.runner.jakarta;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.config.RuleConfigBean;
import com.codebarrel.automation.api.thirdparty.AutomationRuleComponent;
import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import standin.host.RequestScope;
import standin.host.i18n.I18nBundles;
import standin.host.misc.HostIssue;
import standin.host.misc.HostIssueManager;

/**
 * A rule (JSON):
 * <pre>
 * {"initiator": "admin", "inputs": {...},
 *  "issues": [{"key": "DEMO-1", "reporter": "alice", "creator": "alice", "assignee": "bob", "parent": "DEMO-0",
 *              "history": [{"author": "bob", "items": [{"field": "assignee", "from": "grace", "to": "bob"}]}]}],
 *  "components": [{"type": "ium-assign", "value": {"sourceGroup": "IUM_Disabled", "targetGroup": "IUM_Enabled"}},
 *                 {"type": "jira.issue.assign", "value": {"assignee": "grace"}}]}
 * </pre>
 * A component whose type is the module key of one of the plugin's {@code automation-rule-component}s is run: its value
 * is handed over as written (a map). Other types are the engine's own components: they are not run, but the plugin
 * reads their config; {@code jira.issue.assign} takes {assignee, userList, issueToCopy} and create/edit/transition take
 * {operations: [{fieldId, type, value}]}. Users are named by user name, as the rule editor shows them; the engine keeps
 * user keys (initiator, issue people, history authors and user fields, user values of the components).
 */
public final class RuleRunner {

    private static final AtomicLong ISSUE_IDS = new AtomicLong(10000);

    private final PluginHost host;
    private final ObjectMapper mapper = new ObjectMapper();

    public RuleRunner(PluginHost host) {
        this.host = host;
    }

    /** What a rule run did: its log, the audit log, the config errors of the component that stopped it. */
    public static final class Result {
        public final List<String> log = new ArrayList<>();
        public final List<String> messages = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        public final Map<String, String> configErrors = new LinkedHashMap<>();
        public boolean continued = true;

        @Override
        public String toString() {
            return String.join("\n", log);
        }
    }

    public Result run(String ruleJson) throws Exception {
        JsonNode rule = mapper.readTree(ruleJson);
        Result result = new Result();
        RequestScope.clear();
        try {
            // The issues come straight from the rule JSON and are put into the host's issue store;
            // unlike the real engine, no trigger runs to supply them.
            List<Issue> issues = issues(rule.path("issues"));
            List<ComponentConfigBean> components = new ArrayList<>();
            rule.path("components").forEach(c -> components.add(component(c)));
            RuleConfigBean ruleConfig = new RuleConfigBean(components);
            Map<String, Object> inputValues = rule.has("inputs") ? mapper.convertValue(rule.get("inputs"), Map.class) : new LinkedHashMap<>();
            String initiatorKey = rule.hasNonNull("initiator") ? key(rule.get("initiator").asText()) : null;
            ComponentInputs inputs = new Inputs(issues, inputValues, initiatorKey);
            result.log.add("Rule with " + components.size() + " components on " + issues.size() + " issues, initiator "
                    + initiatorKey);

            for (ComponentConfigBean component : components) {
                String className = host.descriptor.ruleComponents.get(component.getType());
                if (className == null) {
                    result.log.add("  " + component.getType() + ": the engine's own component, not run by the stand-in");
                    continue;
                }
                AutomationRuleComponent action = (AutomationRuleComponent) host.instance(className);
                Context context = new Context(component, ruleConfig, result);
                ErrorCollection errors = action.validateConfig(context, component);
                if (errors.hasAnyErrors()) {
                    result.configErrors.putAll(errors.getErrors());
                    result.log.add("  " + component.getType() + ": invalid configuration " + errors.getErrors());
                    result.continued = false;
                    break;
                }
                ExecutionResult executed;
                try {
                    executed = action.execute(context, inputs);
                } catch (RuntimeException e) {
                    result.errors.add("Action " + component.getType() + " failed: " + e);
                    result.log.add("  AUDIT ERROR   Action " + component.getType() + " failed: " + e);
                    result.continued = false;
                    break;
                }
                result.log.add("  " + component.getType() + ": " + executed);
                if (!executed.isContinueRule()) {
                    result.continued = false;
                    break;
                }
            }
            result.log.add(result.continued ? "Rule continued to its end." : "Rule stopped.");
        } finally {
            RequestScope.clear();
        }
        return result;
    }

    /** The rule's issues, put into the host's issue store (with parents and change histories). */
    private List<Issue> issues(JsonNode list) {
        HostIssueManager issueManager = host.getBean(HostIssueManager.class);
        List<Issue> issues = new ArrayList<>();
        for (JsonNode node : list) {
            HostIssue issue = new HostIssue(ISSUE_IDS.incrementAndGet(), node.path("key").asText(), null)
                    .setReporter(user(node.get("reporter"))).setCreator(user(node.get("creator")))
                    .setAssignee(user(node.get("assignee")));
            issueManager.addIssue(issue);
            issues.add(issue);
        }
        for (int i = 0; i < issues.size(); i++) {
            JsonNode node = list.get(i);
            HostIssue issue = (HostIssue) issues.get(i);
            if (node.hasNonNull("parent")) {
                issue.setParent(issueManager.getIssueByCurrentKey(node.get("parent").asText()));
            }
            for (JsonNode change : node.path("history")) {
                List<ChangeItemBean> items = new ArrayList<>();
                for (JsonNode item : change.path("items")) {
                    String field = item.path("field").asText();
                    boolean userField = field.equalsIgnoreCase("assignee") || field.equalsIgnoreCase("reporter");
                    items.add(new ChangeItemBean(field, userField ? key(text(item.get("from"))) : text(item.get("from")),
                            userField ? key(text(item.get("to"))) : text(item.get("to"))));
                }
                issueManager.addChangeHistory(issue, new ChangeHistory(key(text(change.get("author"))), items));
            }
        }
        return issues;
    }

    private ComponentConfigBean component(JsonNode node) {
        String type = node.path("type").asText();
        JsonNode value = node.get("value");
        Object config;
        if (value == null || value.isNull()) {
            config = null;
        } else if (type.equals("jira.issue.assign")) {
            config = new AssignValue(ref(value.get("assignee")), refs(value.get("userList")), new Ref(text(value.get("issueToCopy"))));
        } else if (type.equals("jira.issue.create") || type.equals("jira.issue.edit") || type.equals("jira.issue.transition")) {
            List<Operation> operations = new ArrayList<>();
            for (JsonNode op : value.path("operations")) {
                Map<String, Object> opValue = new LinkedHashMap<>();
                opValue.put("type", text(op.get("type")));
                opValue.put("value", "ID".equalsIgnoreCase(text(op.get("type"))) ? key(text(op.get("value"))) : text(op.get("value")));
                operations.add(new Operation(text(op.get("fieldId")), opValue));
            }
            config = new OperationsValue(operations);
        } else {
            config = mapper.convertValue(value, Object.class);
        }
        List<ComponentConfigBean> children = null;
        if (node.has("children")) {
            children = new ArrayList<>();
            for (JsonNode child : node.get("children")) {
                children.add(component(child));
            }
        }
        return new ComponentConfigBean(type, config, children);
    }

    private Ref ref(JsonNode userName) {
        return userName == null || userName.isNull() ? null : new Ref(key(userName.asText()));
    }

    private List<Ref> refs(JsonNode userNames) {
        if (userNames == null || userNames.isNull()) {
            return null;
        }
        List<Ref> refs = new ArrayList<>();
        userNames.forEach(n -> refs.add(ref(n)));
        return refs;
    }

    private ApplicationUser user(JsonNode userName) {
        return userName == null || userName.isNull() ? null : host.getBean(UserManager.class).getUserByName(userName.asText());
    }

    /** The key of a user name; a name that is no user stays as written. */
    private String key(String userName) {
        ApplicationUser user = userName == null ? null : host.getBean(UserManager.class).getUserByName(userName);
        return user == null ? userName : user.getKey();
    }

    private static String text(JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }

    /** The context of one component's run: its config, the rule's config, the plugin's texts and the audit log. */
    private static final class Context implements RuleContext, RuleContext.I18n, RuleContext.AuditLog {
        private final ComponentConfigBean component;
        private final RuleConfigBean rule;
        private final Result result;

        Context(ComponentConfigBean component, RuleConfigBean rule, Result result) {
            this.component = component;
            this.rule = rule;
            this.result = result;
        }

        @Override
        public ComponentConfigBean getComponentConfigBean() {
            return component;
        }

        @Override
        public RuleConfigBean getRuleConfigBean() {
            return rule;
        }

        @Override
        public I18n getI18n() {
            return this;
        }

        @Override
        public AuditLog getAuditLog() {
            return this;
        }

        @Override
        public String getText(String key, Serializable... args) {
            return I18nBundles.text(key, (Object[]) args);
        }

        /**
         * Errors and messages go only to this run's in-memory Result lists, unlike the real
         * engine, which stores them in the rule's audit log.
         */
        @Override
        public void addError(String key, String... args) {
            String text = I18nBundles.text(key, (Object[]) args);
            result.errors.add(text);
            result.log.add("  AUDIT ERROR   " + text);
        }

        @Override
        public void addMessage(String key, String... args) {
            String text = I18nBundles.text(key, (Object[]) args);
            result.messages.add(text);
            result.log.add("  AUDIT MESSAGE " + text);
        }
    }

    private static final class Inputs implements ComponentInputs {
        private final List<Issue> issues;
        private final Map<String, Object> inputs;
        private final String initiatorKey;

        Inputs(List<Issue> issues, Map<String, Object> inputs, String initiatorKey) {
            this.issues = issues;
            this.inputs = inputs;
            this.initiatorKey = initiatorKey;
        }

        @Override
        public Collection<Issue> getIssues() {
            return issues;
        }

        @Override
        public Map<String, Object> getInputs() {
            return inputs;
        }

        @Override
        public Optional<String> getInitiatorKey() {
            return Optional.ofNullable(initiatorKey);
        }
    }

    /** A value of the engine's component config: a user key or a plain value. */
    public static final class Ref {
        private final String value;

        Ref(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The config of the engine's assign component. */
    public static final class AssignValue {
        private final Ref assignee;
        private final List<Ref> userList;
        private final Ref issueToCopy;

        AssignValue(Ref assignee, List<Ref> userList, Ref issueToCopy) {
            this.assignee = assignee;
            this.userList = userList;
            this.issueToCopy = issueToCopy;
        }

        public Ref getAssignee() {
            return assignee;
        }

        public List<Ref> getUserList() {
            return userList;
        }

        public Ref getIssueToCopy() {
            return issueToCopy;
        }
    }

    /** The config of the engine's create, edit and transition components: their field operations. */
    public static final class OperationsValue {
        private final List<Operation> operations;

        OperationsValue(List<Operation> operations) {
            this.operations = operations;
        }

        public List<Operation> getOperations() {
            return operations;
        }
    }

    public static final class Operation {
        private final String fieldId;
        private final Map<String, Object> value;

        Operation(String fieldId, Map<String, Object> value) {
            this.fieldId = fieldId;
            this.value = value;
        }

        public String getFieldId() {
            return fieldId;
        }

        public Map<String, Object> getValue() {
            return value;
        }
    }
}
