// Stand-in for com.atlassian.upm.api.util.Option (host API).
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/** An optional value: some(value) or none(). */
public abstract class Option<A> {
    private static final Option<Object> NONE = new Option<Object>() {
        @Override
        public Object get() {
            throw new NoSuchElementException("none");
        }

        @Override
        public boolean isDefined() {
            return false;
        }
    };

    Option() {
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Option<A>() {
            @Override
            public A get() {
                return value;
            }

            @Override
            public boolean isDefined() {
                return true;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    /** The value; throws NoSuchElementException when none. */
    public abstract A get();

    public abstract boolean isDefined();
}
