// Stand-in for Jira's UserSearchService: finds users in cwd_user by name, display name or e-mail prefix, or by e-mail address.
package standin.host.user;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.bc.user.search.UserSearchUtilities;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserFilter;
import standin.host.HostComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A user matches when the query (ignoring case) starts its name, its e-mail address, its display name or
 * a word of its display name. An empty query matches every user if the parameters allow it. Results are
 * ordered by display name; an enabled UserFilter keeps the members of its groups.
 */
@HostComponent
public class DbUserSearchService implements UserSearchService {

    private static final Pattern WORDS = Pattern.compile("[" + Pattern.quote(UserSearchUtilities.SEPARATORS_STRING) + "]+");

    public DbUserSearchService() {
    }

    @Override
    public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
        String q = query == null ? "" : UserStore.lower(query.trim());
        List<ApplicationUser> result = new ArrayList<>();
        if (q.isEmpty() && !params.allowEmptyQuery() || !params.includeActive() && !params.includeInactive()) {
            return result;
        }
        StringBuilder sql = new StringBuilder(UserStore.USER_SELECT).append(UserStore.USER_FROM);
        List<Object> args = new ArrayList<>();
        UserFilter filter = params.getUserFilter();
        if (filter != null && filter.isEnabled()) {
            sql.append(UserStore.MEMBERS_OF_GROUPS);
            args.add(filter.getGroups() == null ? new String[0] : UserStore.lower(filter.getGroups()));
        } else {
            sql.append(" WHERE TRUE");
        }
        if (params.includeActive() != params.includeInactive()) {
            sql.append(" AND u.active = ?");
            args.add(params.includeActive() ? 1 : 0);
        }
        sql.append(" ORDER BY u.lower_display_name, u.lower_user_name");
        Integer max = params.getMaxResults();
        for (DbUser user : UserStore.query(sql.toString(), UserStore::user, args.toArray())) {
            if (max != null && result.size() >= max) {
                break;
            }
            if (q.isEmpty() || matches(user, q)) {
                result.add(user);
            }
        }
        return result;
    }

    /** The users of an e-mail address (ignoring case), by user name. */
    @Override
    public Iterable<ApplicationUser> findUsersByEmail(String email) {
        return new ArrayList<>(UserStore.query(UserStore.USER_SELECT + UserStore.USER_FROM + " WHERE u.lower_email_address = ?"
                + " ORDER BY u.lower_user_name", UserStore::user, UserStore.lower(email)));
    }

    private static boolean matches(DbUser user, String q) {
        if (startsWith(user.getName(), q) || startsWith(user.getEmailAddress(), q) || startsWith(user.getDisplayName(), q)) {
            return true;
        }
        if (user.getDisplayName() != null) {
            for (String word : WORDS.split(user.getDisplayName())) {
                if (startsWith(word, q)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean startsWith(String value, String q) {
        return value != null && UserStore.lower(value).startsWith(q);
    }
}
