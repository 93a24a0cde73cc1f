/*
 * Verifies signed license strings and grades the resulting license against this Jira instance. A
 * license string is two Base64 parts joined by "$$": a JSON payload and its SHA1withRSA signature.
 * The signature is checked against the embedded public key before the payload is parsed into
 * LicenseData. getLicenseStatus then tests expiry, app key, server id and user count in that
 * order, and the boolean helpers read its result. computeLicenseStatus is a coarser grading
 * without the app key and server checks.
 */
package de.landevex.jira.addon.IUM.side;

import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.landevex.jira.addon.IUM.config.DAO;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyMessage {

	private static String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIYrjQBEg6RPMYXJwS8FxE5E/s0I5XCpIlBP3yGi4zm3sGwiwyqck40MzMCBbb+3RoBZZkpfzNr99WYa3x+jme8CAwEAAQ==";

	/**
	 * These Jira components are resolved once, when the class is first initialized, so that first
	 * use must come after Jira's components are available.
	 */
	private static ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();

	private final static ApplicationAuthorizationService applicationAuthorizationService = (ApplicationAuthorizationService) ComponentAccessor.getComponent(ApplicationAuthorizationService.class);

	private final static String OURAPPKEY = "de.landevex.jira.addon.IUM.IntelligentUserManager";
	private final static String OURAPPKEY2 = "de.landevex.jira.addon.IUM.Enhanced";
	public enum License_Result
	{
		LICENSE_MISSING,
		LICENSE_OK,
		LICENSE_EXPIRED,
		LICENSE_USERS_LIMIT,
		LICENSE_TRIAL_VALID,
		LICENSE_WRONG_SERVERID,
		LICENSE_WRONG_APPKEY
	}
	public static enum LicenseStatus
	{
		LICENSE_STATUS_OK,
		LICENSE_STATUS_FREE,
		LICENSE_STATUS_EXCEED
	}

	private static Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy hh:mm:ss a").setPrettyPrinting().create();
	private static final Logger log = LoggerFactory.getLogger(VerifyMessage.class);

	public static LicenseData verifyMessageString(String theMessage) throws Exception {
		// A string without "$$" leaves msg[1] out of range, and invalid Base64 makes the decoder
		// throw. Both exceptions propagate, and the checkSideLicenses overloads log them and
		// return null.
		String[] msg = theMessage.split("\\$\\$");

		byte [] dmessage = Base64.getDecoder().decode(msg[0].getBytes());
		byte [] vmessage = Base64.getDecoder().decode(msg[1].getBytes());
		// Parsing happens only after the signature matches. A parse failure is logged and then
		// also reaches the warning below, returning null.
		if (verifySignatureString(dmessage,vmessage)) {
			LicenseData res = null;
			try {
				res = gson.fromJson(new String(dmessage), LicenseData.class);
				return res;
			} catch (Exception e) {
				log.error("Error parsing license Data " + e.getMessage(), e);
			}
		}
		log.warn("CAN NOT Verify Signature");
		return null;
	}

	/**
	 * Null, empty or unverifiable stored licenses all give null, which getLicenseStatus grades as
	 * a trial.
	 */
	public static LicenseData checkSideLicenses() {

		String sideLicense = DAO.getSideLicense();
		if (sideLicense != null && !"".equals(sideLicense)) {
			try {
				LicenseData res = verifyMessageString(sideLicense);
				return res;
			} catch (Exception e) {
				log.error("Exception:" + e.getMessage(), e); 
			}
			return null;
		}
		return null;
	}

	public static LicenseData checkSideLicenses(String sideLicense) {

		if (sideLicense != null && !"".equals(sideLicense)) {
			try {
				LicenseData res = verifyMessageString(sideLicense);
				return res;
			} catch (Exception e) {
				log.error("Exception:" + e.getMessage(), e); 
			}
			return null;
		}
		return null;
	}

	/**
	 * Any failure building the key or verifying is logged and reported as false rather than
	 * thrown.
	 */
	private static boolean verifySignatureString(byte [] data, byte [] signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(getPublicFromString(VerifyMessage.publicKey));
			sig.update(data);

			return sig.verify(signature);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Only presence, expiry and user count are checked. Null or past-due licenses are free; for
	 * example, 150 users against a 100-user license gives EXCEED.
	 */
	public static LicenseStatus computeLicenseStatus(final LicenseData sideLicense)
    {
        applicationProperties.getString("jira.sid.key");

        if(sideLicense == null)
        {
            return LicenseStatus.LICENSE_STATUS_FREE;
        }
        // check the date
        if (sideLicense.getDueDate().compareTo(new Date()) < 0)
        {
            // expired
            return LicenseStatus.LICENSE_STATUS_FREE;
        }
        // check the use count
        if (getNumberOfApplicationUsers() > sideLicense.getUsers())
        {
            return LicenseStatus.LICENSE_STATUS_EXCEED;
        }

        return LicenseStatus.LICENSE_STATUS_OK;
    }

	public static License_Result getLicenseStatus(final LicenseData sideLicense)
	{
		// The server id comes from the "jira.sid.key" property; if it is null, every license that
		// names a server fails.
		String ourServerID = applicationProperties.getString("jira.sid.key");

		if(sideLicense == null)
		{
			return License_Result.LICENSE_TRIAL_VALID;
		}
		// check the date
		if (sideLicense.getDueDate().compareTo(new Date()) < 0)
		{
			// expired
			return License_Result.LICENSE_EXPIRED;
		}

		// An empty app key or server id in the license acts as a wildcard. A null one matches
		// neither, so it fails these checks.
		if (!OURAPPKEY.equals(sideLicense.getAppKey()) && !OURAPPKEY2.equals(sideLicense.getAppKey()) && !"".equals(sideLicense.getAppKey())) {
			return License_Result.LICENSE_WRONG_APPKEY;
		}
		if (!"".equals(sideLicense.getSid()) && (ourServerID == null || !ourServerID.equals(sideLicense.getSid()))) {
			if (log.isDebugEnabled())
				log.debug("ourServerID = " + ourServerID + " vs " +  sideLicense.getSid());
			return License_Result.LICENSE_WRONG_SERVERID;
		}

		// check the use count
		if (getNumberOfApplicationUsers() > sideLicense.getUsers())
		{
			return License_Result.LICENSE_USERS_LIMIT;
		}

		return License_Result.LICENSE_OK;
	}

	private static int getNumberOfApplicationUsers()
	{
		// Takes the largest of the Software, Core and Service Desk counts rather than their sum:
		// 120, 80 and 150 give 150.
		int userNum =  Math.max(
				applicationAuthorizationService.getUserCount(ApplicationKeys.SOFTWARE),
				applicationAuthorizationService.getUserCount(ApplicationKeys.CORE)
				);
		userNum = Math.max(userNum, applicationAuthorizationService.getUserCount(ApplicationKeys.SERVICE_DESK));
		return userNum;
	}

	public static boolean isSideLicenseValid(final LicenseData sideLicense) {
		return getLicenseStatus(sideLicense) == License_Result.LICENSE_OK;
	}

	public static boolean isExceed(final LicenseData sideLicense) {
		License_Result licenseResult = getLicenseStatus(sideLicense);
		return licenseResult == License_Result.LICENSE_USERS_LIMIT;
	}

	/**
	 * A missing, expired or wrong-key license counts as free, but a license over its user limit
	 * does not.
	 */
	public static boolean isFreeVersion(final LicenseData sideLicense) {
		License_Result licenseResult = getLicenseStatus(sideLicense);
		return licenseResult != License_Result.LICENSE_OK && licenseResult != License_Result.LICENSE_USERS_LIMIT;
	}

	public static boolean isSideLicenseExceeded(final LicenseData sideLicense) {
		return getLicenseStatus(sideLicense) == License_Result.LICENSE_USERS_LIMIT;
	}

	/**
	 * Expects Base64 of an X.509 SubjectPublicKeyInfo; anything that is not an RSA key makes
	 * KeyFactory throw.
	 */
	public static PublicKey getPublicFromString(String publicKey) throws Exception {
		byte[] keyBytes0 = publicKey.getBytes();
		byte[] keyBytes = Base64.getDecoder().decode(keyBytes0);
		X509EncodedKeySpec spec =
				new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(spec);
	}

}
