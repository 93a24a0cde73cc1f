// Stand-in for Jira's UserService: checks and creates users in cwd_user with their app_user key.
package standin.host.user;

import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import standin.host.HostComponent;

/**
 * A new user gets the key JIRAUSER&lt;app_user id&gt; and its password as credential. The stand-in grants no
 * application access of its own: a user gets access through the groups it is added to.
 */
@HostComponent
public class DbUserService implements UserService {

    public DbUserService() {
    }

    @Override
    public CreateUserValidationResult validateCreateUser(CreateUserRequest request) {
        ErrorCollection errors = new ErrorCollection();
        // Only the name, full name and e-mail address are checked, and the request's logged-in
        // user is ignored, unlike Jira, which also checks that the caller may create users.
        if (isBlank(request.getUsername())) {
            errors.addErrorMessage("You must specify a username.");
        } else if (UserStore.userByName(request.getUsername()) != null) {
            errors.addErrorMessage("A user with that username already exists.");
        }
        if (!request.isSkipValidation()) {
            if (isBlank(request.getDisplayName())) {
                errors.addErrorMessage("You must specify a full name.");
            }
            if (isBlank(request.getEmailAddress()) || !request.getEmailAddress().contains("@")) {
                errors.addErrorMessage("You must specify a valid email address.");
            }
        }
        return new CreateUserValidationResult(request, errors);
    }

    @Override
    public ApplicationUser createUser(CreateUserValidationResult result) throws PermissionException, CreateException {
        if (!result.isValid()) {
            throw new CreateException(result.getErrorCollection().toString());
        }
        CreateUserRequest request = result.getRequest();
        String name = request.getUsername().trim();
        String displayName = isBlank(request.getDisplayName()) ? name : request.getDisplayName().trim();
        int space = displayName.lastIndexOf(' ');
        String firstName = space < 0 ? "" : displayName.substring(0, space);
        String lastName = displayName.substring(space + 1);
        String email = request.getEmailAddress();
        // The password is written to credential as given, unlike Jira, which stores a hash of it.
        if (UserStore.update("INSERT INTO cwd_user (directory_id, user_name, lower_user_name, active, first_name,"
                + " lower_first_name, last_name, lower_last_name, display_name, lower_display_name, email_address,"
                + " lower_email_address, credential) VALUES (1, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING",
                name, UserStore.lower(name), firstName, UserStore.lower(firstName), lastName, UserStore.lower(lastName),
                displayName, UserStore.lower(displayName), email, UserStore.lower(email), request.getPassword()) == 0) {
            throw new CreateException("A user with that username already exists: " + name);
        }
        UserStore.update("INSERT INTO app_user (id, user_key, lower_user_name) SELECT n, 'JIRAUSER' || n, ?"
                + " FROM nextval(pg_get_serial_sequence('app_user', 'id')) AS n ON CONFLICT DO NOTHING",
                UserStore.lower(name));
        return UserStore.userByName(name);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
