/*
 * An automation rule action that adds a configured user to a configured Jira group. On top of the
 * base user-name check, validation requires a target group name that names an existing group. At
 * run time the user is looked up by name, and a missing user stops the rule with an audit error.
 * Otherwise the user is added to the group if not already a member, and IUMHelper is called with
 * the user and group name. Either membership branch writes an audit message and continues the
 * rule; any exception is logged, audited and stops the rule.
 */
package de.landevex.jira.addon.automation.issue;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResultBuilder;

import de.landevex.jira.addon.automation.config.UserGroupConfig;
import de.landevex.jira.addon.automation.util.IUMHelper;
import de.landevex.jira.addon.automation.util.Json;

import jakarta.inject.Inject;

import java.io.Serializable;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CopyUserIssueAction extends BaseUserIssueAction {


    private static final Logger LOG = LoggerFactory.getLogger(CopyUserIssueAction.class);

    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final UserUtil userUtil;
    @ComponentImport
    private final I18nResolver i18n;
    @ComponentImport
    private final JiraAuthenticationContext authenticationContext;

    @Inject
    public CopyUserIssueAction(GroupManager groupManager, UserManager userManager, UserUtil userUtil, I18nResolver i18n, JiraAuthenticationContext authenticationContext) {
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.userUtil = userUtil;
        this.i18n = i18n;
        this.authenticationContext = authenticationContext;
    }

    @Override
    protected void addChildValidateConfig(RuleContext context, ComponentConfigBean config, ErrorCollection errorCollection, UserGroupConfig userGroupConfig) {

        // A blank name and an unknown name get different messages; the unknown-name message
        // receives the group name as its single argument.
        if (StringUtils.isBlank(userGroupConfig.getTargetGroup())) {
            errorCollection.addError(TARGET_GROUP_KEY, context.getI18n().getText("com.codebarrel.de.landevex.jira.addon.automation.ium.targetgroup.error"));
        }else{
            if(groupManager.getGroup(userGroupConfig.getTargetGroup()) == null){
                errorCollection.addError(TARGET_GROUP_KEY, context.getI18n().getText("com.codebarrel.de.landevex.jira.addon.automation.ium.targetgroup.notexist.error", new Serializable[]{userGroupConfig.getTargetGroup()}));
            }
        }
    }

    @Override
    public ExecutionResult execute(RuleContext ruleContext, ComponentInputs componentInputs) {
        //read config in json format
        UserGroupConfig userGroupConfig = Json.convertObject(ruleContext.getComponentConfigBean().getValue(), UserGroupConfig.class);

        authenticationContext.getLoggedInUser();

        try {

            // The user is found by the configured name; a null result means no such user and stops
            // the rule before any group call.
            ApplicationUser user = userManager.getUserByName(userGroupConfig.getUserName());
            if (user == null) {
                ruleContext.getAuditLog().addError("com.codebarrel.de.landevex.jira.addon.automation.ium.user.notfound", new String[]{userGroupConfig.getUserName()});

                if(LOG.isDebugEnabled()){
                    LOG.debug("User {} not found, skipping CopyUserGroupAction execution.", userGroupConfig.getUserName());
                }

                // A stop result is returned instead of continue, so the rule does not go on past
                // this action.
                return ExecutionResultBuilder.stopRule();
            }

            // The group is resolved by name on every run, separately from the existence check done
            // during validation.
            Group targetGroup = groupManager.getGroup(userGroupConfig.getTargetGroup());

            // Membership is checked first, so an existing member is neither re-added nor passed to
            // IUMHelper.
            if (!groupManager.isUserInGroup(user, targetGroup)) {

                //add the user to the group
                userUtil.addUserToGroup(targetGroup, user);
                //simulate the user being added to the target group
                IUMHelper.simulateUserToGroup(user, userGroupConfig.getTargetGroup());

                // The user's group names are read back to confirm the add; the result only gates
                // the debug log and does not change the outcome.
                boolean copied = userUtil.getGroupNamesForUser(user.getName()).contains(targetGroup.getName());

                if(copied && LOG.isDebugEnabled()){
                    LOG.debug("User {} has been added to group {}", userGroupConfig.getUserName(), userGroupConfig.getTargetGroup());
                }

                // The i18n text is formatted with MessageFormat, with the user name as {0} and the
                // group as {1}. The finished string is passed as the single audit argument.
                ruleContext.getAuditLog().addMessage("com.codebarrel.de.landevex.jira.addon.automation.ium.user.added", new String[]{MessageFormat.format(ruleContext.getI18n().getText( "de.landevex.jira.addon.automation.ium.user.added"), userGroupConfig.getUserName(), userGroupConfig.getTargetGroup())});

            }else {
                if(LOG.isDebugEnabled()){
                    LOG.debug("User {} is already in target group {}, skipping adding to group.", userGroupConfig.getUserName(), userGroupConfig.getTargetGroup());
                }
                // The already-a-member branch records the same audit message as a fresh add.
                ruleContext.getAuditLog().addMessage("com.codebarrel.de.landevex.jira.addon.automation.ium.user.added", new String[]{MessageFormat.format(ruleContext.getI18n().getText( "de.landevex.jira.addon.automation.ium.user.added"), userGroupConfig.getUserName(), userGroupConfig.getTargetGroup())});
            }

        } catch (Exception e) {
            // Any failure, including from the group add, is logged, written to the audit log and
            // stops the rule.
            LOG.error("Error while executing CopyUserGroupAction: " + e.getMessage(), e);
            // The audit arguments are the user name, the group name and the exception message, in
            // that order.
            ruleContext.getAuditLog().addError("com.codebarrel.de.landevex.jira.addon.automation.ium.user.add.error", new String[]{userGroupConfig.getUserName(), userGroupConfig.getTargetGroup(), e.getMessage()});

            return ExecutionResultBuilder.stopRule();
        }

        // This is reached after either membership branch and lets the rule continue.
        return ExecutionResultBuilder.continueRule();
    }
}
