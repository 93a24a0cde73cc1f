// Stand-in for com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueContextProvider (host API).
package com.codebarrel.automation.api.thirdparty.smartvalues;

public interface SmartValueContextProvider {
}
