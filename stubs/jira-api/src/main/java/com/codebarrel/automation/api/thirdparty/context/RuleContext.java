// Stand-in for com.codebarrel.automation.api.thirdparty.context.RuleContext (host API).
package com.codebarrel.automation.api.thirdparty.context;

import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.config.RuleConfigBean;

import java.io.Serializable;

public interface RuleContext {
    ComponentConfigBean getComponentConfigBean();

    RuleConfigBean getRuleConfigBean();

    I18n getI18n();

    AuditLog getAuditLog();

    interface I18n {
        String getText(String key, Serializable... args);
    }

    interface AuditLog {
        void addError(String key, String... args);

        void addMessage(String key, String... args);
    }
}
