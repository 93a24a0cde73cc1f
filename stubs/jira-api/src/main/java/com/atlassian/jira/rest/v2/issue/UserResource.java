// Stand-in for Jira's REST UserResource (host API): only its path, the base of user links.
package com.atlassian.jira.rest.v2.issue;

import javax.ws.rs.Path;

@Path("user")
public class UserResource {
}
