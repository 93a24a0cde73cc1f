// Stand-in for com.opensymphony.module.propertyset.PropertySet (host API).
package com.opensymphony.module.propertyset;

public interface PropertySet {
    String getString(String key);

    /** The value as the type it was stored with (a String for both string and text values). */
    Object getAsActualType(String key);

    void setString(String key, String value);

    void setText(String key, String value);

    /** Removes every property of the set. */
    void remove();
}
