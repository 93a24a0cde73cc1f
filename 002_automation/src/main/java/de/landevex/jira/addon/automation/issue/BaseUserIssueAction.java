/*
 * Base class for automation rule components that act on a user and groups. validateConfig maps the
 * component's JSON config to UserGroupConfig and requires a non-blank user name. It then hands the
 * same error collection to the subclass hook for that component's own checks.
 */
package de.landevex.jira.addon.automation.issue;

import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.thirdparty.AutomationRuleComponent;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollectionImpl;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;

import de.landevex.jira.addon.automation.config.UserGroupConfig;
import de.landevex.jira.addon.automation.util.Json;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseUserIssueAction implements AutomationRuleComponent {

    private static final Logger LOG = LoggerFactory.getLogger(BaseUserIssueAction.class);

    /**
     * These are the field keys under which this class and its subclasses report config errors.
     */
    public static final String USERNAME_KEY = "userName";
    public static final String SOURCE_GROUP_KEY = "sourceGroup";
    public static final String TARGET_GROUP_KEY = "targetGroup";


    public ErrorCollection validateConfig(RuleContext context, ComponentConfigBean config) {
        ErrorCollection errorCollection = new ErrorCollectionImpl();

        // The component's raw config value is converted to UserGroupConfig, so each check reads
        // typed getters.
        UserGroupConfig userGroupConfig = Json.convertObject(config.getValue(), UserGroupConfig.class);
        if (StringUtils.isBlank(userGroupConfig.getUserName())) {
            errorCollection.addError(USERNAME_KEY,
                    context.getI18n().getText("com.codebarrel.de.landevex.jira.addon.automation.ium.username.error"));
        }

        // The hook runs even when the user name is missing, so every field error is reported in
        // one pass.
        addChildValidateConfig(context, config, errorCollection, userGroupConfig);

        return errorCollection;
    }

    /**
     * Subclasses add their errors to the given collection rather than returning a new one.
     */
    protected abstract void addChildValidateConfig(RuleContext context, ComponentConfigBean config, ErrorCollection errorCollection, UserGroupConfig userGroupConfig);

}
