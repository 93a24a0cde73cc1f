/*
 * Removes one user, named by user name in the config, from the configured target group as an
 * automation rule action. execute resolves the user, checks membership against the group names
 * UserUtil reports, removes the user and writes an audit message. A missing user or any exception
 * stops the rule. A user who is not in the group only gets an audit error, and the rule continues.
 * Config validation checks only the target group, through the addChildValidateConfig override.
 */
package de.landevex.jira.addon.automation.issue;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResultBuilder;

import de.landevex.jira.addon.automation.config.UserGroupConfig;
import de.landevex.jira.addon.automation.util.Json;

import jakarta.inject.Inject;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RemoveUserIssueAction extends BaseUserIssueAction {

  private static final Logger LOG = LoggerFactory.getLogger(RemoveUserIssueAction.class);

  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
  private final GroupManager groupManager;
  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
  private final UserManager userManager;
  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
  private final UserUtil userUtil;
  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
  private final I18nResolver i18n;
  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
  private final JiraAuthenticationContext authenticationContext;

  @Inject
  public RemoveUserIssueAction(
      GroupManager groupManager,
      UserManager userManager,
      UserUtil userUtil,
      I18nResolver i18n,
      JiraAuthenticationContext authenticationContext) {
    this.groupManager = groupManager;
    this.userManager = userManager;
    this.userUtil = userUtil;
    this.i18n = i18n;
    this.authenticationContext = authenticationContext;
  }

  @Override
  public ExecutionResult execute(RuleContext ruleContext, ComponentInputs inputs) {
    UserGroupConfig userGroupConfig =
        Json.convertObject(
            ruleContext.getComponentConfigBean().getValue(), UserGroupConfig.class);

    authenticationContext.getLoggedInUser();

    try {
      // The lookup is by user name, not by user key as in IUMAssignIssueAction. A blank or unknown
      // name leads to the not-found branch.
      ApplicationUser user = userManager.getUserByName(userGroupConfig.getUserName());

      if (user == null) {
        ruleContext
            .getAuditLog()
            .addError(
                "com.codebarrel.de.landevex.jira.addon.automation.ium.user.notfound",
                userGroupConfig.getUserName());

        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "User {} not found, skipping RemoveUserIssueAction execution.",
              userGroupConfig.getUserName());
        }

        // Only this branch and the catch return stopRule. A user who is not in the group returns
        // continueRule instead.
        return ExecutionResultBuilder.stopRule();
      }

      Group targetGroup = groupManager.getGroup(userGroupConfig.getTargetGroup());
      // Membership is tested by comparing the group's name against the user's group names. If
      // getGroup finds no group and returns null, getName throws NullPointerException, which the
      // catch below turns into a logged error and stopRule.
      boolean available = userUtil.getGroupNamesForUser(user.getName()).contains(targetGroup.getName());

      if (!available) {
        // The audit error is formatted with the user name and the target group name, then the rule
        // continues without any removal.
        ruleContext
            .getAuditLog()
            .addError(
                "com.codebarrel.de.landevex.jira.addon.automation.ium.user.notinsourcegroup",
                MessageFormat.format(
                    i18n.getText("de.landevex.jira.addon.automation.ium.user.notinsourcegroup"),
                    userGroupConfig.getUserName(),
                    userGroupConfig.getTargetGroup()));

        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "User {} is not in source group {}, skipping RemoveUserIssueAction execution.",
              userGroupConfig.getUserName(),
              userGroupConfig.getTargetGroup());
        }

        return ExecutionResultBuilder.continueRule();
      }

      // The success audit message is written only after removeUserFromGroup returns. If the
      // removal throws, the catch logs it and no audit entry is added.
      userUtil.removeUserFromGroup(targetGroup, user);
      if (LOG.isDebugEnabled()) {
        LOG.debug("User {} has been remove from group {}", userGroupConfig.getUserName(), userGroupConfig.getTargetGroup());
      }

      ruleContext
          .getAuditLog()
          .addMessage(
              "com.codebarrel.de.landevex.jira.addon.automation.ium.user.remove",
              MessageFormat.format(
                  ruleContext.getI18n().getText("de.landevex.jira.addon.automation.ium.user.remove"),
                  userGroupConfig.getUserName(),
                  userGroupConfig.getTargetGroup()));
    } catch (Exception e) {
      // Catches everything from the lookup onward, including the removal itself. Such failures
      // reach only the server log, not the rule's audit log.
      LOG.error("Error while executing RemoveUserIssueAction: " + e.getMessage(), e);
      return ExecutionResultBuilder.stopRule();
    }


    return ExecutionResultBuilder.continueRule();
  }

  @Override
  protected void addChildValidateConfig(RuleContext context, ComponentConfigBean config, ErrorCollection errorCollection,
      UserGroupConfig userGroupConfig) {

    // Adds to the collection passed in by the base class. A blank name gets the "missing" message,
    // and a name for which getGroup returns null gets the "not exist" message. No source-group
    // check is made here.
    if (StringUtils.isBlank(userGroupConfig.getTargetGroup())) {
      errorCollection.addError(
          "targetGroup",
          context
              .getI18n()
              .getText("com.codebarrel.de.landevex.jira.addon.automation.ium.targetgroup.error"));
    } else {
      if (groupManager.getGroup(userGroupConfig.getTargetGroup()) == null) {
        errorCollection.addError(
            "targetGroup",
            context
                .getI18n()
                .getText(
                    "com.codebarrel.de.landevex.jira.addon.automation.ium.targetgroup.notexist.error",
                    userGroupConfig.getTargetGroup()));
      }
    }
  }

}
