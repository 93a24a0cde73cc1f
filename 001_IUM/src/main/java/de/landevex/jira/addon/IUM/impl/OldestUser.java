/*
 * Pairs a Jira user with a time in epoch milliseconds, and supplies a comparator that sorts such
 * pairs oldest first.
 */
package de.landevex.jira.addon.IUM.impl;

import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Comparator;

public class OldestUser {
    public ApplicationUser user;
    public Long ts;

    public static final Comparator<OldestUser> TIME_ASC_COMPARATOR = new Comparator<OldestUser>() {
        @Override
        public int compare(OldestUser o1, OldestUser o2) {
            // A null time on either side counts as equal to the other entry instead of throwing.
            if (o1.ts == null)
                return 0;

            if (o2.ts == null)
                return 0;

            return o1.ts.compareTo(o2.ts);
        }
    };

    public OldestUser(ApplicationUser user, long ts) {
        this.user = user;
        this.ts = ts;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public void setUser(ApplicationUser user) {
        this.user = user;
    }

    public Long getTs() {
        return ts;
    }

    /**
     * Wraps the stored milliseconds in a java.sql.Timestamp. A null ts, which can be set through
     * setTs or the public field, throws NullPointerException on unboxing.
     */
    public Timestamp getTimeStamp() {
        return new Timestamp(ts);
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }
}
