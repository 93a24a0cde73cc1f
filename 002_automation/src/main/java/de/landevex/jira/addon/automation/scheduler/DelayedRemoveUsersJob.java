/*
 * Scheduled job that removes a set of users from one group when the scheduler runs it. The group
 * name and the user keys come from the job's config parameters. Each key is resolved to a user,
 * keys with no user are skipped, and each remaining user is removed from the group separately. A
 * failed removal is logged and the loop carries on. The job then returns success even if some
 * removals failed.
 */
package de.landevex.jira.addon.automation.scheduler;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DelayedRemoveUsersJob implements JobRunner {

    private static final Logger LOG = LoggerFactory.getLogger(DelayedRemoveUsersJob.class);

    private final GroupManager groupManager = ComponentAccessor.getGroupManager();
    private final UserManager userManager = ComponentAccessor.getUserManager();
    private final UserUtil userUtil = ComponentAccessor.getUserUtil();


    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Job executed after delayed seconds");
        }
        LOG.info("Job executed after delayed seconds");

        Map<String, Serializable> params = request.getJobConfig().getParameters();
        // The parameters must hold "groupName" as a String and "userKeys" as a List of String
        // keys; a missing "userKeys" entry leaves a null list, which the stream call below cannot
        // handle.
        String groupName = (String) params.get("groupName");
        // The group is looked up once and reused for every user removal.
        Group targetGroup = groupManager.getGroup(groupName);

        List<String> userKeys = (List<String>) params.get("userKeys");

        userKeys.stream().map(key -> userManager.getUserByKey(key)).filter(Objects::nonNull).forEach(user -> {

            if (LOG.isDebugEnabled()) {
                LOG.debug("Removing user {} from group {}", user.getDisplayName(), groupName);
            }

            // Each removal has its own try/catch, so one user's failure does not stop the others
            // from being removed.
            try {
                userUtil.removeUserFromGroup(targetGroup, user);
            } catch (Exception e) {
                LOG.error("Error removing user {} from group {}", user.getDisplayName(), groupName, e);
            }
        });


        // The current time in milliseconds is appended so each run's success message differs.
        return JobRunnerResponse.success("Running delayed job with success " + System.currentTimeMillis());
    }
}
