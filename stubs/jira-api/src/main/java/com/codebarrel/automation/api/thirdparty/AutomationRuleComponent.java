// Stand-in for com.codebarrel.automation.api.thirdparty.AutomationRuleComponent (host API).
package com.codebarrel.automation.api.thirdparty;

import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult;
import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueContextProvider;

import java.util.Optional;

public interface AutomationRuleComponent {
    ErrorCollection validateConfig(RuleContext ruleContext, ComponentConfigBean config);

    ExecutionResult execute(RuleContext ruleContext, ComponentInputs inputs);

    /** No smart values unless a component provides them. */
    default Optional<SmartValueContextProvider> getSmartValueContextProvider() {
        return Optional.empty();
    }
}
