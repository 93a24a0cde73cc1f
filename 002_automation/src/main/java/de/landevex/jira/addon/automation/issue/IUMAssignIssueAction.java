/*
 * Adds users to a group as an automation rule action, based on the other issue-assignment
 * components in the same rule. validateConfig only checks that the source and target group names
 * are set and exist. execute searches the rule's whole component tree. If it finds any
 * `jira.issue.assign` component, it collects candidate user keys from those components and from
 * each input issue. Otherwise it collects them from `jira.issue.create`/`edit`/`transition`
 * components. Both paths end the same way: add each candidate who is in the source group but not
 * yet in the target group, hand the added keys to LocalScheduler, and pass the added users to
 * IUMHelper.simulateUserToGroup.
 */
package de.landevex.jira.addon.automation.issue;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.SchedulerService;
import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.thirdparty.AutomationRuleComponent;
import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollectionImpl;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResultBuilder;
import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueContextProvider;

import de.landevex.jira.addon.automation.config.UserGroupConfig;
import de.landevex.jira.addon.automation.scheduler.LocalScheduler;
import de.landevex.jira.addon.automation.util.AssignConfig;
import de.landevex.jira.addon.automation.util.IUMHelper;
import de.landevex.jira.addon.automation.util.Json;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IUMAssignIssueAction implements AutomationRuleComponent {

  private static final Logger LOG = LoggerFactory.getLogger(IUMAssignIssueAction.class);

  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
  private final ChangeHistoryManager changeHistoryManager;
  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
  private final GroupManager groupManager;
  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
  private final UserManager userManager;
  private final LocalScheduler localScheduler;

  @Inject
  public IUMAssignIssueAction(
      ChangeHistoryManager changeHistoryManager,
      GroupManager groupManager,
      UserManager userManager,
      SchedulerService schedulerService,
      LocalScheduler localScheduler) {
    this.changeHistoryManager = changeHistoryManager;
    this.groupManager = groupManager;
    this.userManager = userManager;
    this.localScheduler = localScheduler;
  }

  @Override
  public ErrorCollection validateConfig(RuleContext ruleContext, ComponentConfigBean config) {
    // Each group field is checked on its own, so one call can report both. A blank name gets the
    // "missing" message. A non-blank name for which getGroup returns null gets the "not exist"
    // message with the name as parameter. An empty collection means the config is valid.
    ErrorCollection newErrorCollection = new ErrorCollectionImpl();
    UserGroupConfig userGroupConfig =
        Json.convertObject(config.getValue(), UserGroupConfig.class);

    if (StringUtils.isBlank(userGroupConfig.getSourceGroup())) {
      newErrorCollection.addError(
          "sourceGroup",
          ruleContext
              .getI18n()
              .getText("com.codebarrel.de.landevex.jira.addon.automation.ium.sourcegroup.error"));
    } else {
      if (groupManager.getGroup(userGroupConfig.getSourceGroup()) == null) {
        newErrorCollection.addError(
            "sourceGroup",
            ruleContext
                .getI18n()
                .getText(
                    "com.codebarrel.de.landevex.jira.addon.automation.ium.sourcegroup.notexist.error",
                    userGroupConfig.getSourceGroup()));
      }
    }

    if (StringUtils.isBlank(userGroupConfig.getTargetGroup())) {
      newErrorCollection.addError(
          "targetGroup",
          ruleContext
              .getI18n()
              .getText("com.codebarrel.de.landevex.jira.addon.automation.ium.targetgroup.error"));
    } else {
      if (groupManager.getGroup(userGroupConfig.getTargetGroup()) == null) {
        newErrorCollection.addError(
            "targetGroup",
            ruleContext
                .getI18n()
                .getText(
                    "com.codebarrel.de.landevex.jira.addon.automation.ium.targetgroup.notexist.error",
                    userGroupConfig.getTargetGroup()));
      }
    }

    return newErrorCollection;
  }

  @Override
  public Optional<SmartValueContextProvider> getSmartValueContextProvider() {
    return AutomationRuleComponent.super.getSmartValueContextProvider();
  }

  @Override
  public ExecutionResult execute(RuleContext ruleContext, ComponentInputs inputs) {

    // The config is read again on every run from this component's own bean. Only the source and
    // target group names are used from it.
    UserGroupConfig userGroupConfig =
        Json.convertObject(
            ruleContext.getComponentConfigBean().getValue(), UserGroupConfig.class);

    LOG.info("IUMAssignIssueAction.execute");
    inputs.getInitiatorKey().ifPresent(value -> LOG.info("Initiator: {}", value));

    // Find if jira.issue.assign is in configuration
    var componentConfigBeanList =
        findByTypes(ruleContext.getRuleConfigBean().getComponents(), Set.of("jira.issue.assign"));

    // findByTypes walks the whole rule, including nested children, not only the components after
    // this action. If any assign component exists, the edit path is skipped even when edit
    // components are also present. For example, a rule with one assign and one edit component only
    // runs doProcessingIssueAssign.
    if (!componentConfigBeanList.isEmpty()) {
      doProcessingIssueAssign(componentConfigBeanList, userGroupConfig, inputs);
      return ExecutionResultBuilder.continueRule();
    }

    // Reached only when no assign component was found anywhere in the rule. When neither search
    // finds anything, the action does nothing and the rule continues.
    componentConfigBeanList =
        findByTypes(
            ruleContext.getRuleConfigBean().getComponents(),
            Set.of("jira.issue.create", "jira.issue.edit", "jira.issue.transition"));

    if (!componentConfigBeanList.isEmpty()) {
      doProcessingIssueEdit(componentConfigBeanList, userGroupConfig, inputs);
      return ExecutionResultBuilder.continueRule();
    }

    // No relevant component found
    return ExecutionResultBuilder.continueRule();
  }

  /**
   * Reads candidates from two places. First, the userList and assignee of every assign component.
   * Second, for each input issue: the issue selected by the first component's issueToCopy, the
   * reporter, the creator, the last previous assignee and the last commenter. The initiator is
   * excluded only from those last two.
   */
  private void doProcessingIssueAssign(
      List<ComponentConfigBean> componentConfigBeanList,
      UserGroupConfig userGroupConfig,
      ComponentInputs inputs) {

    // The set removes duplicate keys, so a user named by several sources is looked up and added
    // once. HashSet iteration order is undefined, so group additions happen in arbitrary order.
    Set<String> userList = new HashSet<>();

    // Collect potential candidates from issue assign components
    for (ComponentConfigBean componentConfigBean : componentConfigBeanList) {
      // IUMHelper converts the raw config value. Only its userList and assignee fields are read in
      // this loop.
      AssignConfig assignConfig = IUMHelper.toAssignConfig(componentConfigBean.getValue());

      if (assignConfig.getUserList() != null) {
        assignConfig
            .getUserList()
            .forEach(
                (userKey) -> {
                  if (userKey != null) {
                    if (LOG.isDebugEnabled()) {
                      LOG.debug(
                          "IUM UserList added userKey={} to potentials candidates for group={}",
                          userKey,
                          userGroupConfig.getTargetGroup());
                    }
                    userList.add(userKey);
                  }
                });
      }
      if (assignConfig.getAssignee() != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "IUM Assignee added userKey={} to potentials candidates for group={}",
              assignConfig.getAssignee(),
              userGroupConfig.getTargetGroup());
        }
        userList.add(assignConfig.getAssignee());
      }
    }

    // Collect additional candidates from issues and change history
    if (!componentConfigBeanList.isEmpty()) {
      // Issue-based candidates are gathered once per input issue. Two input issues with different
      // reporters add both reporters.
      inputs
          .getIssues()
          .forEach(
              issue -> {
                // The change history is loaded once per issue and shared by both the assignee scan
                // and the comment scan.
                var histories = changeHistoryManager.getChangeHistories(issue);

                // Only the first assign component found (in findByTypes order) decides
                // issueToCopy, even when several assign components exist.
                AssignConfig assignConfig =
                    IUMHelper.toAssignConfig(componentConfigBeanList.get(0).getValue());

                String assigneeForCopyFromIssue =
                    getAssigneeForCopyFromIssue(assignConfig.getIssueToCopy(), issue, inputs);

                if (assigneeForCopyFromIssue != null) {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "IUM CopyFromIssue added userKey={} to potentials candidates for group={}",
                        assigneeForCopyFromIssue,
                        userGroupConfig.getTargetGroup());
                  }
                  userList.add(assigneeForCopyFromIssue);
                }

                if (issue.getReporter() != null) {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "IUM Reporter added userKey={} to potentials candidates for group={}",
                        issue.getReporter().getKey(),
                        userGroupConfig.getTargetGroup());
                  }
                  userList.add(issue.getReporter().getKey());
                }

                if (issue.getCreator() != null) {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "IUM Creator added userKey={} to potentials candidates for group={}",
                        issue.getCreator().getKey(),
                        userGroupConfig.getTargetGroup());
                  }
                  userList.add(issue.getCreator().getKey());
                }

                // Get Previous Assignee in change history excluding initiator
                String previousAssignee =
                    getPreviousAssignee(histories, inputs.getInitiatorKey().orElse(null));
                // When there is no initiator, null is passed and no key is excluded from the
                // history scans.
                if (previousAssignee != null) {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "IUM PreviousAssignee added userKey={} to potentials candidates for group={}",
                        previousAssignee,
                        userGroupConfig.getTargetGroup());
                  }
                  userList.add(previousAssignee);
                }

                // Get Previous Commenter in change history excluding initiator
                String previousCommenter =
                    getPreviousCommenter(histories, inputs.getInitiatorKey().orElse(null));
                if (previousCommenter != null) {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "IUM PreviousCommenter added userKey={} to potentials candidates for group={}",
                        previousCommenter,
                        userGroupConfig.getTargetGroup());
                  }
                  userList.add(previousCommenter);
                }
              });
    }

    inputs.getInitiatorKey().ifPresent(value -> LOG.info("Initiator: {}", value));

    // Add users to target group
    if (!userList.isEmpty()) {
      Group group = this.groupManager.getGroup(userGroupConfig.getTargetGroup());
      // newUserList receives a key only after addUserToGroup returns, so it holds just the users
      // actually added. users holds the matching ApplicationUser objects for simulateUserToGroup.
      // The scheduler is called even if no candidate qualified, in which case the list is empty.
      List<String> newUserList = new ArrayList<>();

      List<ApplicationUser> users = new ArrayList<>();
      userList.forEach(
          (userKey) -> {
            ApplicationUser user = userManager.getUserByKey(userKey);
            // A candidate must satisfy three conditions: the key resolves to a user, the user is
            // in the source group, and the user is not yet in the target group. For example, a
            // user already in the target group is skipped and does not reach newUserList or users.
            if (user != null
                && groupManager.isUserInGroup(user, userGroupConfig.getSourceGroup())
                && !groupManager.isUserInGroup(user, userGroupConfig.getTargetGroup())) {
              users.add(user);

              // A failed add is logged and rethrown unchecked. This ends the forEach and the whole
              // execute. Users added before it stay in the group, and neither the scheduler nor
              // simulateUserToGroup is reached.
              try {
                groupManager.addUserToGroup(user, group);
                newUserList.add(userKey);
              } catch (Exception e) {
                LOG.error("Exception added " + userKey + " : " + e.getMessage(), e);
                throw new RuntimeException(e);
              }
            }
          });

      // Schedule follow-up for the newly added users
      this.localScheduler.scheduleIn5Seconds(5000L, newUserList, userGroupConfig.getTargetGroup());

      // Simulate user to group
      IUMHelper.simulateUserToGroup(users, userGroupConfig.getTargetGroup());
    }
  }

  /**
   * Uses the user-picking fields read by toAssignConfigUser. jiraUser is taken as given. smartUser
   * is honoured only for three exact strings. copyUser is honoured only for "parent". Any other
   * value adds nothing. The group-adding tail is the same as in doProcessingIssueAssign.
   */
  private void doProcessingIssueEdit(
      List<ComponentConfigBean> componentConfigBeanList,
      UserGroupConfig userGroupConfig,
      ComponentInputs inputs) {

    Set<String> userList = new HashSet<>();

    // Collect potential candidates from issue edit component
    for (ComponentConfigBean componentConfigBean : componentConfigBeanList) {

      AssignConfig assignConfig = IUMHelper.toAssignConfigUser(componentConfigBean.getValue());

      if (assignConfig.getJiraUser() != null) {
        userList.add(assignConfig.getJiraUser());
      }
      if (assignConfig.getSmartUser() != null) {
        String smartUser = assignConfig.getSmartUser();
        // The comparison is an exact string match, so a variant spelling such as one with spaces
        // inside the braces is ignored. The initiator is added only when the inputs carry an
        // initiator key.
        if ("{{initiator}}".equals(smartUser)) {
          if (inputs.getInitiatorKey().isPresent()) {
            userList.add(inputs.getInitiatorKey().get());
          }
        }

        // The creator and reporter choices are applied to every input issue, so several issues can
        // add several users from one smartUser setting.
        inputs
            .getIssues()
            .forEach(
                issue -> {
                  if ("{{issue.creator}}".equals(smartUser)) {
                    if (issue.getCreator() != null) {
                      userList.add(issue.getCreator().getKey());
                    }
                  }
                  if ("{{issue.reporter}}".equals(smartUser)) {
                    if (issue.getReporter() != null) {
                      userList.add(issue.getReporter().getKey());
                    }
                  }
                });
      }

      if (assignConfig.getCopyUser() != null) {
        String copyUser = assignConfig.getCopyUser();
        inputs
            .getIssues()
            .forEach(
                issue -> {
                  // Only the parent's assignee can be copied here. An issue without a parent, or a
                  // parent without an assignee, adds nothing.
                  if ("parent".equals(copyUser)) {
                    if (issue.getParentObject() != null) {
                      if (issue.getParentObject().getAssignee() != null) {
                        userList.add(issue.getParentObject().getAssignee().getKey());
                      }
                    }
                  }
                });
      }
    }

    // Add users to target group
    if (!userList.isEmpty()) {
      // Same qualification, failure and follow-up rules as the assign path.
      Group group = this.groupManager.getGroup(userGroupConfig.getTargetGroup());
      List<String> newUserList = new ArrayList<>();

      List<ApplicationUser> users = new ArrayList<>();
      userList.forEach(
          (userKey) -> {
            ApplicationUser user = userManager.getUserByKey(userKey);
            if (user != null
                && groupManager.isUserInGroup(user, userGroupConfig.getSourceGroup())
                && !groupManager.isUserInGroup(user, userGroupConfig.getTargetGroup())) {
              users.add(user);
              try {
                groupManager.addUserToGroup(user, group);
                newUserList.add(userKey);
              } catch (Exception e) {
                LOG.error("Exception added " + userKey + " : " + e.getMessage(), e);
                throw new RuntimeException(e);
              }
            }
          });

      // Schedule follow-up for the newly added users
      this.localScheduler.scheduleIn5Seconds(5000L, newUserList, userGroupConfig.getTargetGroup());

      // Simulate user to group
      IUMHelper.simulateUserToGroup(users, userGroupConfig.getTargetGroup());
    }
  }

  /**
   * Depth-first, pre-order search: a bean is tested before its children, and roots are taken in
   * list order. The result keeps that order, which decides which assign component is "first" in
   * doProcessingIssueAssign. An empty roots list returns an empty list.
   */
  public static List<ComponentConfigBean> findByTypes(
      List<ComponentConfigBean> roots, Set<String> targetTypes) {
    List<ComponentConfigBean> result = new ArrayList<>();
    for (ComponentConfigBean bean : roots) {
      collect(bean, targetTypes, result);
    }
    return result;
  }

  private static void collect(
      ComponentConfigBean bean, Set<String> targetTypes, List<ComponentConfigBean> result) {
    // Matching does not stop the descent, so a matching bean's children are searched too, and
    // nested matches are also returned.
    if (targetTypes.contains(bean.getType())) {
      result.add(bean);
    }
    // Null children are treated as a leaf.
    if (bean.getChildren() != null) {
      for (ComponentConfigBean child : bean.getChildren()) {
        collect(child, targetTypes, result);
      }
    }
  }

  /**
   * Walks histories from the end of the list backwards, and items within each history in their
   * given order. It returns the old value of the first assignee change whose old value is set and
   * is not the initiator, ignoring case. A change away from "unassigned" (old value null) is
   * skipped. Example: changes A→B then B→C with initiator C returns B; with initiator B the later
   * change is skipped and A is returned. Returns null when nothing qualifies.
   */
  private String getPreviousAssignee(List<ChangeHistory> histories, String initiatorKey) {
    for (int idx = histories.size() - 1; idx >= 0; idx--) {
      var h = histories.get(idx);
      for (ChangeItemBean item : h.getChangeItemBeans()) {
        if ("assignee".equalsIgnoreCase(item.getField())) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Checking change history for assignee change: from={} to={}, initiatorKey={}",
                item.getFrom(),
                item.getTo(),
                initiatorKey);
          }
          if (item.getFrom() != null) {
            if (initiatorKey == null || !initiatorKey.equalsIgnoreCase(item.getFrom())) {
              return item.getFrom();
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Scans the change histories from the last entry back for comment changes whose old value is set
   * and does not equal the initiator, ignoring case. It returns the author key of the latest history
   * holding such a change. Returns null when none qualifies.
   */
  private String getPreviousCommenter(List<ChangeHistory> histories, String initiatorKey) {
    for (int idx = histories.size() - 1; idx >= 0; idx--) {
      var h = histories.get(idx);
      for (ChangeItemBean item : h.getChangeItemBeans()) {
        if ("comment".equalsIgnoreCase(item.getField())) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Checking change history for comment change: from={} to={}, initiatorKey={}",
                item.getFrom(),
                item.getTo(),
                initiatorKey);
          }
          if (item.getFrom() != null) {
            if (initiatorKey == null || !initiatorKey.equalsIgnoreCase(item.getFrom())) {
              // The initiator test uses the change item's old value, but the key returned is the
              // author of the whole history entry.
              return h.getAuthorKey();
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Maps the issueToCopy mode to a user key. A null or unrecognised mode returns null, as do any
   * missing users. "trigger" reads the `Automation.Initiator` input entry cast to String, so a
   * value of another type there throws ClassCastException.
   */
  private String getAssigneeForCopyFromIssue(String issueToCopy, Issue issue, ComponentInputs inputs) {
    if ("current".equals(issueToCopy)) {
      return issue.getAssignee() != null ? issue.getAssignee().getKey() : null;
    }
    if ("reporter".equals(issueToCopy)) {
      return issue.getReporter() != null ? issue.getReporter().getKey() : null;
    }
    if ("creator".equals(issueToCopy)) {
      return issue.getCreator() != null ? issue.getCreator().getKey() : null;
    }
    if ("parent".equals(issueToCopy)) {
      Issue parent = issue.getParentObject();
      if (parent != null && parent.getAssignee() != null) {
        return parent.getAssignee().getKey();
      }
      return null;
    }
    if ("epic".equals(issueToCopy)) {
      Issue epic = getEpic(issue);
      if (epic != null && epic.getAssignee() != null) {
        return epic.getAssignee().getKey();
      }
      return null;
    }

    if ("trigger".equals(issueToCopy)) {
      return (String) inputs.getInputs().get("Automation.Initiator");
    }

    return null;
  }

  /**
   * Finds the custom field by its display name. Returns null when that field does not exist or the
   * issue has no value in it. Otherwise the value's toString() is used as the issue key for the
   * lookup.
   */
  private Issue getEpic(Issue issue) {
    CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
    CustomField epicLinkField = customFieldManager.getCustomFieldObjectByName("Epic Link");
    if (epicLinkField == null) return null;

    Object epicKeyObj = issue.getCustomFieldValue(epicLinkField);
    if (epicKeyObj == null) return null;

    String epicKey = epicKeyObj.toString();
    return ComponentAccessor.getIssueManager().getIssueByCurrentKey(epicKey);
  }
}
