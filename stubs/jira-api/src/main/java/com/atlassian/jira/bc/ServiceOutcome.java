// Stand-in for the host's service outcome (host API).
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public interface ServiceOutcome<T> {

    T get();

    boolean isValid();

    /** An outcome holding a value and the errors met; valid when there are none. */
    static <T> ServiceOutcome<T> of(T value, ErrorCollection errors) {
        return new ServiceOutcome<T>() {
            @Override
            public T get() {
                return value;
            }

            @Override
            public boolean isValid() {
                return errors == null || !errors.hasAnyErrors();
            }

            @Override
            public String toString() {
                return isValid() ? String.valueOf(value) : String.valueOf(errors);
            }
        };
    }
}
