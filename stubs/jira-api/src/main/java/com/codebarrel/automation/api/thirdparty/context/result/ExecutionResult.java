// Stand-in for com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult (host API).
package com.codebarrel.automation.api.thirdparty.context.result;

/** Whether the rule goes on after a component ran. */
public class ExecutionResult {
    private final boolean continueRule;

    ExecutionResult(boolean continueRule) {
        this.continueRule = continueRule;
    }

    public boolean isContinueRule() {
        return continueRule;
    }

    @Override
    public String toString() {
        return continueRule ? "continue" : "stop";
    }
}
