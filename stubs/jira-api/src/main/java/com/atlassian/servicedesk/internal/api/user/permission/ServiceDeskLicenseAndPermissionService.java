// Stand-in for com.atlassian.servicedesk.internal.api.user.permission.ServiceDeskLicenseAndPermissionService (host API).
package com.atlassian.servicedesk.internal.api.user.permission;

import com.atlassian.servicedesk.api.user.CheckedUser;

public interface ServiceDeskLicenseAndPermissionService {
    boolean canAdministerJIRA(CheckedUser user);
}
