// Stand-in for the host's user search helpers (host API).
package com.atlassian.jira.bc.user.search;

public class UserSearchUtilities {

    /** The characters that split a name into the words a search matches. */
    public static final String SEPARATORS_STRING = " .,;:@-_'\"()[]/";

    private UserSearchUtilities() {
    }
}
