// Stand-in for com.codebarrel.automation.api.thirdparty.context.result.ExecutionResultBuilder (host API).
package com.codebarrel.automation.api.thirdparty.context.result;

public class ExecutionResultBuilder {
    private static final ExecutionResult CONTINUE = new ExecutionResult(true);
    private static final ExecutionResult STOP = new ExecutionResult(false);

    public static ExecutionResult continueRule() {
        return CONTINUE;
    }

    public static ExecutionResult stopRule() {
        return STOP;
    }
}
