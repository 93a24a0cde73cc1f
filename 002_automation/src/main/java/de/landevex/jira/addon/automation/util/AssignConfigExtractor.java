/*
 * Reads values out of configuration objects whose classes are not known here, by calling public
 * no-argument getters by name through reflection. Most helpers call a named getter on the config,
 * then call getValue on the result and cast it to the expected type. They return null when the
 * first getter returns null. Any reflection failure is rethrown unchecked by callGetter, so it
 * reaches the callers of every helper.
 */
package de.landevex.jira.addon.automation.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssignConfigExtractor {

    // Invokes a public no-argument method by name via reflection
    public static Object callGetter(Object obj, String methodName) {
        try {
            // getMethod finds only public methods, including inherited ones. The name must match
            // exactly and the method must take no parameters.
            Method m = obj.getClass().getMethod(methodName);
            return m.invoke(obj);
        } catch (Exception e) {
            // Checked reflection errors, such as a missing method or an exception thrown inside
            // the getter, are wrapped so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static String getAssignee(Object config) {
        Object simpleValue = callGetter(config, "getAssignee");
        if (simpleValue == null) {
            return null;
        }
        return (String) callGetter(simpleValue, "getValue");
    }

    public static List<String> getUserList(Object config) {
        Object userList = callGetter(config, "getUserList");
        if (userList == null) {
            return null;
        }
        List<String> retVal = new ArrayList<>();

        // A value that is not a List gives an empty list rather than null. Entries whose getValue
        // is null are dropped; for example, three users with one null value give a list of two.
        if (userList instanceof List) {
            for (Object user : (List<?>) userList) {
                String value = (String) callGetter(user, "getValue");
                if (value != null) {
                    retVal.add(value);
                }
            }
        }
        return retVal;
    }

    public static String getGroup(Object config) {
        Object simpleValue = callGetter(config, "getGroup");
        if (simpleValue == null) {
            return null;
        }
        return (String) callGetter(simpleValue, "getValue");
    }

    public static String getIssueToCopy(Object config) {
        Object simpleValue = callGetter(config, "getIssueToCopy");
        if (simpleValue == null) {
            return null;
        }
        return (String) callGetter(simpleValue, "getValue");
    }


    public static List<Map<String, Object>> getOperations(Object config) {
        Object simpleValue = callGetter(config, "getOperations");
        if (simpleValue == null) {
            return null;
        }
        List<Map<String, Object>> retVal = new ArrayList<>();
        // The cast assumes a List, so any other type throws ClassCastException.
        List<?> simpleValueList = (List<?>) simpleValue;
        for (Object simpleValueObj : simpleValueList) {
            String fieldId = (String) callGetter(simpleValueObj, "getFieldId");
            // Only operations whose field id is "assignee" are kept, in their original order, and
            // each contributes its getValue map. A list with no such operations gives an empty
            // list.
            if ("assignee".equals(fieldId)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> value = (Map<String, Object>) callGetter(simpleValueObj, "getValue");
                retVal.add(value);
            }
        }
        return retVal;
    }

    public static String getValue(Object config) {
        Object simpleValue = callGetter(config, "getValue");
        if (simpleValue == null) {
            return null;
        }
        // A non-String value throws ClassCastException here.
        return (String) simpleValue;
    }
}
