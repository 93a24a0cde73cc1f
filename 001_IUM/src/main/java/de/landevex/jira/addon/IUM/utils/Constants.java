/*
 * Holds static switches and numeric limits shared across the add-on. They fall into debug and test
 * flags, cron settings, user-disable job settings, seat counts, reserved-license minimums and
 * analytical settings.
 */
package de.landevex.jira.addon.IUM.utils;

public class Constants {
	/*
	 * Debugger
	 */
	public final static Boolean DEBUGGER=true;
	
	/**
	 * TESTING, like DEBUGGER above, is a boxed Boolean, not a compile-time constant, so readers
	 * get its value at run time rather than an inlined copy.
	 */
	public static final Boolean TESTING = false;
	/*
	 * Test Parameter for Cron
	 */
	public static final boolean CRON_DAILY = true;
	/**
	 * The primitive final fields with literal values are compile-time constants. The compiler
	 * copies them into every class that reads them, so changing one needs those classes
	 * recompiled.
	 */
	public static final boolean CRON_SYNC = true;
	public static final boolean CRON_REMOVAL = true;
	public static final long DELAYED = 30000;
	/**
	 * INACTIVITY_MINUTE is ten times DELAYED: 300000 against 30000.
	 */
	public static final long INACTIVITY_MINUTE = 300000;
	public static final boolean ACTIVE_THRESHOLD = false;
	public static final int FILL_THRESHOLD = 75;
	public static final int GROUP_THRESHOLD = 95;
	
	/*
	 *  User auto Disable JOB
	 */
	public static final long DEFAULT_WATCHER_JOB_MIN_INTERVAL=5; // in Minute

	// ## Parameter EPAM
	/*
	 * MAX user in Software LIC
	 */
	public static final Integer SOFTWARE_SEATS = 150000;
	/*
	 * MAX user in Service LIC
	 */
	public static final Integer SERVICE_SEATS = 50000;
	/**
	 * EPAM and EPAM_LICENSE are not final, so any code can reassign them at run time, and every
	 * reader sees the shared current value.
	 */
	public static boolean EPAM = true;
	public static int EPAM_LICENSE = 100;

	// # Settings
	public static final int ACCESS_DELAY_SEC = 5;
	public static final int MEMBERSHIP_REPEAT_INTERVAL = 5;
	public static final int MAX_USER_SOFTWARE_DISABLE_GROUP_TRIAL = 5;
	public static final int MAX_USER_SERVICEDESK_DISABLE_GROUP_TRIAL = 5;
	public static final int MAX_USER_JIRACORE_DISABLE_GROUP_TRIAL = 5;
    public static final int WATCHER_MIN_REMOVAL_COUNT = 5;
   public static final int WATCHER_MIN_REMOVAL_COUNT_TRIAL = 3;

	public static final int MAX_USER_DISABLE_GROUP_TRIAL = 5;
	public static final int RESERVED_LICENSE_DEFAULT = 3;
	public static final int RESERVED_SOFTWARELICENSE_MIN = 3;
	public static final int RESERVED_SERVICEDESK_LICENSE_MIN = 3;

	/**
	 * The trial minimums are 1, against 3 for the regular reserved-license minimums above.
	 */
	public static final int RESERVED_SOFTWARELICENSE_TRIAL_MIN = 1;
	public static final int RESERVED_SERVICEDESK_LICENSE_TRIAL_MIN = 1;
	
	public static final int RESERVED_LICENSE_TRIAL = 1;
	public static final int RESERVED_LICENSE_NORMALLY=3;
	public static final int EXPIRE_DAYS_TRIAL = 30;
	// how much days are checked in analytical activation
	 public static final long ANALYTICAL_INTERVAL = 1; 
	 public static final long ANALYTICAL_PERIOD = 1;
	 public static final boolean USER_PEAK_FEATURE=false;
}
