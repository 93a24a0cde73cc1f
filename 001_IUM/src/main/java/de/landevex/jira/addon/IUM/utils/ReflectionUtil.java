package de.landevex.jira.addon.IUM.utils;

import java.lang.reflect.Field;

/**
 * Sets fields that have no setter, through reflection.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Sets the named instance field of the target, searched in its class and superclasses, even if
     * it is private or final (Java 12 and later no longer allow changing the modifiers, so only
     * instance fields can be set this way).
     */
    public static void changePrivateFieldJava12(Object target, String fieldName, Object value) throws Exception {
        Field field = null;
        for (Class<?> type = target.getClass(); type != null && field == null; type = type.getSuperclass()) {
            try {
                field = type.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        if (field == null) {
            throw new NoSuchFieldException(fieldName);
        }
        field.setAccessible(true);
        field.set(target, value);
    }
}
