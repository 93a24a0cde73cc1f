// Stand-in for the host's CrowdService: a user with its directory attributes from cwd_user_attributes.
package standin.host.user;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import standin.host.HostComponent;

import java.util.HashMap;
import java.util.Map;

@HostComponent
public class DbCrowdService implements CrowdService {

    public DbCrowdService() {
    }

    /** The user with its attributes, null when there is no such user. */
    @Override
    public UserWithAttributes getUserWithAttributes(String name) {
        DbUser user = UserStore.userByName(name);
        if (user == null) {
            return null;
        }
        Map<String, String> attributes = new HashMap<>();
        UserStore.query("SELECT attribute_name, attribute_value FROM cwd_user_attributes WHERE user_id = ?",
                rs -> attributes.put(rs.getString(1), rs.getString(2)), user.getId());
        return new DbUserWithAttributes(user, attributes);
    }
}
