/*
 * Extends a day's user peak with the hour it belongs to; the constructor passes zero for the two
 * UserPeak counts it does not take.
 */
package de.landevex.jira.addon.IUM.analytical.model;

import java.util.Date;

/**
 * A user peak of one hour of a day.
 */
public class UserPeakEx extends UserPeak {

  private int hour;

  public UserPeakEx(Date date, int hour, int peakJiraIUMUsers, int peakJSMIUMUsers, int peakUsers, int peakBanned) {
    super(date, peakJiraIUMUsers, peakJSMIUMUsers, 0, 0, peakUsers, peakBanned);
    this.hour = hour;
  }

  public int getHour() {
    return hour;
  }

  public void setHour(int hour) {
    this.hour = hour;
  }
}
