package de.landevex.jira.addon.IUM.analytical;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Database model table to store the number of Jira and the according license
 * tier along with the Jira Service Desk number and the according license 
 * tier for each entity. 
 * The date of collection is also saved.
 * 
 *
 */
@Preload
@Table("IUM_COUNTER_LICENSE")
public interface LicenseTier extends Entity {

	/**
	 * name of ID column
	 */
	static final String ID = "ID";

	/**
	 * name of DAY column
	 */
	static final String DAY = "DAY";

	/**
	 * name of IUM_JIRA_LICENSE_TIER column
	 */
	static final String IUM_JIRA_LICENSE_TIER = "IUM_JIRA_LICENSE_TIER";

	/**
	 * name of IUM_JSM_LICENSE_TIER column
	 */
	static final String IUM_JSM_LICENSE_TIER = "IUM_JSM_LICENSE_TIER";

	/**
	 * name of JIRA_LICENSE_TIER column
	 */
	static final String JIRA_LICENSE_TIER = "JIRA_LICENSE_TIER";

	/**
	 * name of JSM_LICENSE_TIER column
	 */
	static final String JSM_LICENSE_TIER = "JSM_LICENSE_TIER";

	/**
	 * name of IUM_JIRA_USER_TIER column
	 */
	static final String IUM_JIRA_USER_TIER = "IUM_JIRA_USER_TIER";

	/**
	 * name of IUM_JSM_USER_TIER column
	 */
	static final String IUM_JSM_USER_TIER = "IUM_JSM_USER_TIER";

	/**
	 * name of JIRA_USER_TIER column
	 */
	static final String JIRA_USER_TIER = "JIRA_USER_TIER";

	/**
	 * name of JSM_USER_TIER column
	 */
	static final String JSM_USER_TIER = "JSM_USER_TIER";
	

	/**
	 * Method to get {@value #DAY}
	 * 
	 * @return day
	 */
	Date getDay();

	/**
	 * Method to set {@value #DAY}
	 * 
	 * @param day
	 */
	void setDay(Date day);

	/**
	 * Method to get {@value #IUM_JIRA_LICENSE_TIER}
	 * 
	 * @return IUM_JIRA_LICENSE_TIER
	 */
	Integer getIumJiraLicenseTier();

	/**
	 * Method to set {@value #IUM_JIRA_LICENSE_TIER}
	 * 
	 * @param iumJiraLicenseTier
	 */
	void setIumJiraLicenseTier(Integer iumJiraLicenseTier);

	/**
	 * Method to get {@value #IUM_JSM_LICENSE_TIER}
	 * 
	 * @return iumJsmLicenseTier
	 */
	Integer getIumJsmLicenseTier();

	/**
	 * Method to set {@value #IUM_JSM_LICENSE_TIER}
	 * 
	 * @param iumJsmLicenseTier
	 */
	void setIumJsmLicenseTier(Integer iumJsmLicenseTier);

	/**
	 * Method to get {@value #JIRA_LICENSE_TIER}
	 * 
	 * @return jiraLicenseTier
	 */
	Integer getJiraLicenseTier();

	/**
	 * Method to set {@value #JIRA_LICENSE_TIER}
	 * 
	 * @param jiraLicenseTier
	 */
	void setJiraLicenseTier(Integer jiraLicenseTier);

	/**
	 * Method to get {@value #JSM_LICENSE_TIER}
	 * 
	 * @return jsmLicenseTier
	 */
	Integer getJsmLicenseTier();

	/**
	 * Method to set {@value #JSM_LICENSE_TIER}
	 * 
	 * @param jsmLicenseTier
	 */
	void setJsmLicenseTier(Integer jsmLicenseTier);

	/**
	 * Method to get {@value #IUM_JIRA_USER_TIER}
	 * 
	 * @return iumJiraUserTier
	 */
	Integer getIumJiraUserTier();


	/**
	 * Method to set {@value #IUM_JIRA_USER_TIER}
	 * 
	 * @param iumJiraUserTier
	 */
	void setIumJiraUserTier(Integer iumJiraUserTier);


	/**
	 * Method to get {@value #IUM_JSM_USER_TIER}
	 * 
	 * @return iumJsmUserTier
	 */
	Integer getIumJsmUserTier();


	/**
	 * Method to set {@value #IUM_JSM_USER_TIER}
	 * 
	 * @param iumJsmUserTier
	 */
	void setIumJsmUserTier(Integer iumJsmUserTier);


	/**
	 * Method to get {@value #JIRA_USER_TIER}
	 * 
	 * @return jiraUserTier
	 */
	Integer getJiraUserTier();


	/**
	 * Method to set {@value #JIRA_USER_TIER}
	 * 
	 * @param jiraUserTier
	 */
	void setJiraUserTier(Integer jiraUserTier);


	/**
	 * Method to get {@value #JSM_USER_TIER}
	 * 
	 * @return jsmUserTier
	 */
	Integer getJsmUserTier();


	/**
	 * Method to set {@value #JSM_USER_TIER}
	 * 
	 * @param jsmUserTier
	 */
	void setJsmUserTier(Integer jsmUserTier);

}
