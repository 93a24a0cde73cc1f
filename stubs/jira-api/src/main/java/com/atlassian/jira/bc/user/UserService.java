// Stand-in for the host's user service (host API).
package com.atlassian.jira.bc.user;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface UserService {

    CreateUserValidationResult validateCreateUser(CreateUserRequest request);

    ApplicationUser createUser(CreateUserValidationResult result) throws PermissionException, CreateException;

    /** The details of a user to create. */
    final class CreateUserRequest {
        private final ApplicationUser loggedInUser;
        private final String username;
        private final String password;
        private final String emailAddress;
        private final String displayName;
        private boolean sendNotification;
        private boolean skipValidation;
        private boolean noApplicationAccess;

        private CreateUserRequest(ApplicationUser loggedInUser, String username, String password,
                String emailAddress, String displayName) {
            this.loggedInUser = loggedInUser;
            this.username = username;
            this.password = password;
            this.emailAddress = emailAddress;
            this.displayName = displayName;
        }

        public static CreateUserRequest withUserDetails(ApplicationUser loggedInUser, String username,
                String password, String emailAddress, String displayName) {
            return new CreateUserRequest(loggedInUser, username, password, emailAddress, displayName);
        }

        public CreateUserRequest sendNotification(boolean sendNotification) {
            this.sendNotification = sendNotification;
            return this;
        }

        public CreateUserRequest skipValidation() {
            this.skipValidation = true;
            return this;
        }

        public CreateUserRequest withNoApplicationAccess() {
            this.noApplicationAccess = true;
            return this;
        }

        public ApplicationUser getLoggedInUser() {
            return loggedInUser;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isSendNotification() {
            return sendNotification;
        }

        public boolean isSkipValidation() {
            return skipValidation;
        }

        public boolean isNoApplicationAccess() {
            return noApplicationAccess;
        }
    }

    /** The checked request and the errors found; valid when there are none. */
    final class CreateUserValidationResult {
        private final CreateUserRequest request;
        private final ErrorCollection errorCollection;

        public CreateUserValidationResult(CreateUserRequest request, ErrorCollection errorCollection) {
            this.request = request;
            this.errorCollection = errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public CreateUserRequest getRequest() {
            return request;
        }
    }
}
