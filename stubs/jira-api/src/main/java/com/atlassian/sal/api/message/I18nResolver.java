// Stand-in for com.atlassian.sal.api.message.I18nResolver (host API).
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
