// Stand-in for Jira's JiraPropertySetFactory (host API): property sets stored by the host.
package com.atlassian.jira.propertyset;

import com.opensymphony.module.propertyset.PropertySet;

public interface JiraPropertySetFactory {

    PropertySet buildCachingPropertySet(String entityName, Long entityId);
}
