package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.caesium.impl.RunTimeCalculator;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.core.spi.SchedulerServiceConfiguration;
import com.atlassian.scheduler.cron.CronSyntaxException;

import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Computes scheduler run times the way the Caesium scheduler does, but in Jira's configured
 * default time zone.
 */
@Component
public class IUMRunTimeCalculator {
	@ComponentImport
	private final ApplicationProperties applicationProperties;
	private final SchedulerServiceConfiguration schedulerServiceConfiguration;
	private final RunTimeCalculator runTimeCalculator;

	@Inject
	public IUMRunTimeCalculator(final ApplicationProperties applicationProperties) {

		this.applicationProperties = applicationProperties;
		this.schedulerServiceConfiguration = new SchedulerServiceConfiguration() {

			@Nullable
			public TimeZone getDefaultTimeZone() {
				// Returns null when the property is unset. An unrecognised zone id is turned into
				// GMT by TimeZone.getTimeZone.
				final String zoneId = applicationProperties.getString("jira.default.timezone");
				return zoneId != null ? TimeZone.getTimeZone(zoneId) : null;
			}
		};
		this.runTimeCalculator = new RunTimeCalculator(schedulerServiceConfiguration);
	}

	/**
	 * Computes the next run time of the schedule, using Jira's default time zone.
	 *
	 * @param schedule The schedule to interpret.
	 * @param prevRunTime The previous run time, may be {@code null}.
	 * @return The next run time as computed by the scheduler's run time calculator.
	 */
	public Date nextRunTime(final Schedule schedule, @Nullable final Date prevRunTime) throws CronSyntaxException {
		// Throws CronSyntaxException when a cron schedule cannot be parsed.
		return runTimeCalculator.nextRunTime(schedule, prevRunTime);
	}

}
