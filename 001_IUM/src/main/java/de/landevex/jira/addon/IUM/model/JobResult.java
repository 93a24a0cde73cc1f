/*
 * Active Objects entity for the JOB_RESULT table. A row records a process name, a user, how many
 * users were copied and removed, the source groups and target group, start and end times, and an
 * error text. JobResultUpgradeTask001 migrates this table as its model version 1 step.
 */
package de.landevex.jira.addon.IUM.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * MAPPING TO TABLE JOB_RESULT
 */
@Preload
@Table("JOB_RESULT")
public interface JobResult extends Entity {

    public static final String ID = "ID";
    public static final String PROCESS = "PROCESS";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_COPIED = "USER_COPIED";
    public static final String USER_REMOVED = "USER_REMOVED";
    public static final String SOURCE_GROUPS = "SOURCE_GROUPS";
    public static final String TARGET_GROUP = "TARGET_GROUP";
    public static final String START_TIME = "START_TIME";
    public static final String END_TIME = "END_TIME";
    public static final String ERROR = "ERROR";

    public String getProcess();

    public void setProcess(String name);

    public String getUserName();

    public void setUserName(String userName);

    public long getUserCopied();

    public void setUserCopied(long userCopied);

    public long getUserRemoved();

    public void setUserRemoved(long userRemoved);

    /**
     * Unlimited length, so a source-group list of any size fits, unlike the target group, which
     * uses the default string column.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getSourceGroups();

    public void setSourceGroups(String sourceGroups);

    public String getTargetGroup();

    public void setTargetGroup(String targetGroup);

    public Date getStartTime();

    public void setStartTime(Date startTime);

    public Date getEndTime();

    public void setEndTime(Date endTime);

    /**
     * The error column holds at most 450 characters.
     */
    @StringLength(450)
    public String getError();

    public void setError(String error);
}
