/*
 * Holds one day's peak counts of logged-in users, split into Jira IUM, JSM IUM, Jira and JSM
 * users, plus a total and a banned count. It is a plain mutable value object, and the day number
 * is derived from the stored date on each call.
 */
package de.landevex.jira.addon.IUM.analytical.model;

import de.landevex.jira.addon.IUM.utils.DateUtil;

import java.util.Date;

/**
 * 
 * This class contains the maximum of logged users of one day with date and number of
 * 
 * users
 * 
 *
 */
public class UserPeak {

  private Date date;
  private int peakUsers;
  private int peakJSMIUMUsers;
  private int peakJiraIUMUsers;
  private int peakJiraUsers;

  private int peakJSMUsers;
  private int peakBanned;


  /**
   * The argument order differs from the field order: Jira IUM, JSM IUM, Jira, JSM, total, then
   * banned. All of them are ints, so swapped arguments still compile, and callers must keep this
   * order.
   */
  public UserPeak(Date date, int peakJiraIUMUsers, int peakJSMIUMUsers, int peakJiraUsers, int peakJSMUsers, int peakUsers, int peakBanned) {
    this.date = date;
    this.peakJiraIUMUsers = peakJiraIUMUsers;
    this.peakJSMIUMUsers = peakJSMIUMUsers;
    this.peakUsers = peakUsers;

    this.peakJiraUsers = peakJiraUsers;
    this.peakJSMUsers = peakJSMUsers;
    this.peakBanned = peakBanned;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public int getPeakUsers() {
    return peakUsers;
  }

  public void setPeakUsers(int peakUsers) {
    this.peakUsers = peakUsers;
  }

  public int getPeakJSMIUMUsers() {
    return peakJSMIUMUsers;
  }

  public void setPeakJSMIUMUsers(int peakJSMIUMUsers) {
    this.peakJSMIUMUsers = peakJSMIUMUsers;
  }

  public int getPeakJiraIUMUsers() {
    return peakJiraIUMUsers;
  }

  public void setPeakJiraIUMUsers(int peakJiraIUMUsers) {
    this.peakJiraIUMUsers = peakJiraIUMUsers;
  }

  public int getPeakJiraUsers() {
    return peakJiraUsers;
  }

  public void setPeakJiraUsers(int peakJiraUsers) {
    this.peakJiraUsers = peakJiraUsers;
  }

  public int getPeakJSMUsers() {
    return peakJSMUsers;
  }

  public void setPeakJSMUsers(int peakJSMUsers) {
    this.peakJSMUsers = peakJSMUsers;
  }

  public int getPeakBanned() {
    return peakBanned;
  }

  public void setPeakBanned(int peakBanned) {
    this.peakBanned = peakBanned;
  }

  /**
   * The day is computed through DateUtil from the current date on every call rather than stored,
   * so it follows any later setDate.
   */
  public int getDay() {
    return DateUtil.getDayFromDate(date);
  }

}
