/*
 * Decides whether the application is licensed and manages login sessions. License rows come from
 * the database through DaoFactory and are copied into the shared AppConfig.confidential map.
 * validateLicense checks that map and checkLicense checks the primary row, and both create a
 * 31-day evaluation license when none exists but License.license is present. A successful check
 * caches a one-day pass in cachedExpiry. Session methods create, extend and expire rows keyed by a
 * random UUID token.
 */
package com.quasania;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

public class LicenseManager {
	/**
	 * Picks the first active row whose is_primary is 1, else the first active row; a null or empty
	 * list gives null.
	 */
	private static LicenseBean findPrimaryLicense() {
		List<LicenseBean> lbList = DaoFactory.getUserDao(AppConfig.DATABASE, "Default", "Default").findActiveLicenses();
		if (lbList != null && lbList.size() > 0) {
			for (int i = 0; i < lbList.size(); i++) {
				if (1 == lbList.get(i).getIs_primary())
					return lbList.get(i);
			}
			return lbList.get(0);
		} else
			return null;

	}

	private LicenseBean findLicense(boolean isInternal) {
		LicenseBean bean = null;
		if (isInternal) {
			bean = DaoFactory.getUserDao(AppConfig.DATABASE, "Default", "Default").findPrimaryLicense();
		} else {
			// Looks up the row by host name, the second field of the "address,hostname" result.
			String app[] = LicenseInfoProvider.getLocalAddress().split(",");
			bean = DaoFactory.getUserDao(AppConfig.DATABASE, "Default", "Default").findLicenseByMachine(app[1]);
		}

		return bean;
	}

	/**
	 * Keeps everything from the first ";" onward and replaces what precedes it, e.g.
	 * ("a;EVALUATION;9", "b") gives "b;EVALUATION;9"; with no ";" or one at index 0 the result is
	 * newPrefix alone.
	 */
	private String replacePrefix(String token, String newPrefix) {
		String key = "";
		int beginIndex = token.indexOf(";");
		if (beginIndex > 0) {
			String prefix = newPrefix;
			String suffix = token.substring(beginIndex);
			key = prefix + suffix;
		} else {
			key = newPrefix;
		}

		return key;
	}

	public static void loadLicenseConfig() {
		// Clearing first means validateLicense sees an empty map when no row exists, which is the
		// condition for its evaluation-license branch.
		AppConfig.confidential.clear();
		LicenseBean bean = findPrimaryLicense();
		if (bean == null) {
			LicenseManager.validateLicense();
		} else {
			populateConfidential(bean);
		}
	}

	public static void populateConfidential(LicenseBean bean) {
		// These key names are the ones validateLicense reads back, notably token, expiry_date,
		// license_filename, cpuoruser and ulimit.
		AppConfig.confidential.put("machine_id", bean.getMachine_id());
		AppConfig.confidential.put("machine_name", bean.getMachine_name());
		AppConfig.confidential.put("license_filename", bean.getLicense_filename());
		AppConfig.confidential.put("cpuoruser", bean.getCpuoruser());
		AppConfig.confidential.put("ulimit", bean.getUlimit());
		AppConfig.confidential.put("created_on", bean.getCreated_on());
		AppConfig.confidential.put("expiry_date", bean.getExpiry_date());
		AppConfig.confidential.put("last_used", bean.getLast_used());
		AppConfig.confidential.put("status", bean.getStatus());
		AppConfig.confidential.put("is_primary", bean.getIs_primary());
		AppConfig.confidential.put("token", bean.getToken());

	}

	/**
	 * Returns 1 when the license holds, -1 when it has expired, the addLicense result after
	 * creating an evaluation row, and 0 otherwise; while cachedExpiry is in the future it returns
	 * 1 without any check.
	 */
	public static int validateLicense() {
		if (cachedExpiry != null && Calendar.getInstance().before(cachedExpiry)) {
			return 1;
		}
		int i = 0;

		try {
			if ((AppConfig.confidential == null || AppConfig.confidential.isEmpty())
					&& Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Config/License.license"))) {
				// no license loaded && license file exists: create an evaluation license
				String app[] = LicenseInfoProvider.getLocalAddress().split(",");
				Calendar creationDate = Calendar.getInstance();
				Calendar expiryTime = Calendar.getInstance();
				expiryTime.add(Calendar.DATE, 31);
				// The encrypted token is "creationMillis;EVALUATION;expiryMillis", so its third
				// field is the expiry that later checks compare with the stored expiry date.
				LicenseBean bean = new LicenseBean(app[0], app[1], "License.license", 1, 2, creationDate.getTime(),
						expiryTime.getTime(), creationDate.getTime(), "ACTIVE", 1,
						new AesCipher().encrypt(
								creationDate.getTime().getTime() + ";EVALUATION;" + expiryTime.getTime().getTime(),
								"LICENSE_TOKEN_KEY_PLACEHOLDER"));
				i = DaoFactory.getUserDao(AppConfig.DATABASE, "Default", "Default").addLicense(bean);
				AppConfig.confidential = new ObjectMapper().convertValue(bean, Map.class);
				AppConfig.LF = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Config/License.license")
						.toString();
				AppConfig.setLicense(1, 2);
				// Writes the bean's values under the key names that the else branch reads on the
				// next call.
				populateConfidential(bean);
			} else if (AppConfig.confidential == null || AppConfig.confidential.isEmpty()) {
				AppLogger.log(3, 2, LicenseManager.class, "Missing license file",
						null);
			} else {

				String key = new AesCipher().decrypt(
						AppConfig.confidential.get("token").toString(),
						"LICENSE_TOKEN_KEY_PLACEHOLDER");
				// Fewer than three ";"-separated fields makes tokens[2] throw, and only
				// GeneralSecurityException is caught here.
				String tokens[] = key.split(";");
				Calendar dbExpiry = Calendar.getInstance();
				dbExpiry.setTime((Date) AppConfig.confidential.get("expiry_date"));
				Calendar tokenExpiry = Calendar.getInstance();
				tokenExpiry.setTimeInMillis(Long.parseLong(tokens[2]));
				// Minutes are truncated, so a gap under two minutes passes: 90,000 ms gives 1 and
				// passes, while 120,000 ms gives 2 and falls through to return 0.
				if (Math.abs(TimeUnit.MINUTES.convert(dbExpiry.getTimeInMillis() - tokenExpiry.getTimeInMillis(),
						TimeUnit.MILLISECONDS)) <= 1) {
					cachedExpiry = Calendar.getInstance();
					cachedExpiry.add(Calendar.DATE, 1);
					// Days are truncated too, so 6.9 days left gives 6 and sets the warning, while
					// 23 hours left gives 0 and counts as expired.
					long daysLeft = TimeUnit.DAYS.convert(dbExpiry.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(),
							TimeUnit.MILLISECONDS);
					if (daysLeft <= 7) {
						if (daysLeft <= 0) {
							AppConfig.LicenseMesage = "License expired, renew it to avoid any interruption.";
							// Clearing the cache makes every later call run the full check again
							// instead of passing for a day.
							cachedExpiry = null;
							return -1;
						} else {
							AppConfig.LicenseMesage = "Licesne will expire in " + daysLeft + " days";
						}
					}
					AppConfig.LF = AppConfig.REPOSITORYLOCATION_PATH + "/Config/"
							+ AppConfig.confidential.get("license_filename").toString() + ".license";
					// Stored values are read back through toString, so the limits are parsed from
					// their text form.
					AppConfig.setLicense(Integer.valueOf(AppConfig.confidential.get("cpuoruser").toString()),
							Integer.valueOf(AppConfig.confidential.get("ulimit").toString()));
					return 1;
				}
			}
		} catch (GeneralSecurityException e) {
			AppLogger.log(3, 2, LicenseManager.class, "License validation failed",
					e);
		}
		// Only the evaluation branch changes i, so this renewal applies only to a freshly added
		// evaluation row.
		if (1 == i) {
			cachedExpiry = Calendar.getInstance();
			cachedExpiry.add(Calendar.DATE, 1);
		}
		return i;
	}

	/**
	 * Shared by validateLicense and checkLicense: while now is before it, both return 1 at once.
	 * It is set one day ahead on success and cleared on expiry or by resetExpiry.
	 */
	private static Calendar cachedExpiry = null;

	/**
	 * Follows the same steps as validateLicense but reads the primary database row directly, and
	 * never fills AppConfig.confidential, not even when it creates the evaluation row.
	 */
	public static int checkLicense() {
		if (cachedExpiry != null && Calendar.getInstance().before(cachedExpiry)) {
			return 1;
		}
		int i = 0;
		LicenseBean bean = findPrimaryLicense();
		try {
			if (bean == null
					&& Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Config/License.license"))) {

				String app[] = LicenseInfoProvider.getLocalAddress().split(",");
				Calendar creationDate = Calendar.getInstance();
				Calendar expiryTime = Calendar.getInstance();
				expiryTime.add(Calendar.DATE, 31);
				LicenseBean bean2 = new LicenseBean(app[0], app[1], "License.license", 1, 2, creationDate.getTime(),

						expiryTime.getTime(), creationDate.getTime(), "ACTIVE", 1,
						new AesCipher().encrypt(
								creationDate.getTime().getTime() + ";EVALUATION;" + expiryTime.getTime().getTime(),
								"LICENSE_TOKEN_KEY_PLACEHOLDER"));
				i = DaoFactory.getUserDao(AppConfig.DATABASE, "Default", "Default").addLicense(bean2);
				AppConfig.LF = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Config/License.license")
						.toString();
				AppConfig.setLicense(1, 2);
			} else if (bean == null) {

				AppLogger.log(3, 2, LicenseManager.class, "Missing license file",
						null);
			} else {

				String key = new AesCipher().decrypt(bean.getToken(), "LICENSE_TOKEN_KEY_PLACEHOLDER");
				String tokens[] = key.split(";");
				Calendar dbExpiry = Calendar.getInstance();
				dbExpiry.setTime(bean.getExpiry_date());
				Calendar tokenExpiry = Calendar.getInstance();
				tokenExpiry.setTimeInMillis(Long.parseLong(tokens[2]));

				if (Math.abs(TimeUnit.MINUTES.convert(dbExpiry.getTimeInMillis() - tokenExpiry.getTimeInMillis(),
						TimeUnit.MILLISECONDS)) <= 1) {
					cachedExpiry = Calendar.getInstance();
					cachedExpiry.add(Calendar.DATE, 1);
					long daysLeft = TimeUnit.DAYS.convert(dbExpiry.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(),
							TimeUnit.MILLISECONDS);
					if (daysLeft <= 7) {
						if (daysLeft <= 0) {
							AppConfig.LicenseMesage = "License expired, renew it to avoid any interruption.";
							cachedExpiry = null;
							return -1;
						} else {
							AppConfig.LicenseMesage = "Licesne will expire in " + daysLeft + " days";
						}
					}
					AppConfig.LF = AppConfig.REPOSITORYLOCATION_PATH + "/Config/" + bean.getLicense_filename()
							+ ".license";
					// Unlike validateLicense, the limits come straight from the bean, with no
					// parsing of text.
					AppConfig.setLicense(bean.getCpuoruser(), bean.getUlimit());
					return 1;
				}
			}
		} catch (GeneralSecurityException e) {
			AppLogger.log(3, 2, LicenseManager.class, "License validation failed",
					e);
		}
		if (1 == i) {
			cachedExpiry = Calendar.getInstance();
			cachedExpiry.add(Calendar.DATE, 1);
		}
		return i;

	}

	/**
	 * The match is case-insensitive and the last match in the header wins, so "... Chrome/120.0
	 * Safari/537.36" leaves agent as "Safari"; with no match the whole header is stored.
	 */
	private static Pattern userAgentPattern = Pattern.compile("(?i)(opera|chrome|safari|firefox|MSIE|trident)(\\s|\\/)(\\d+.\\d+)");

	/**
	 * Needs a non-empty userAgent list. The session lasts general-session_timeout minutes from
	 * now, a value read from configuration as an Integer, and the new token is returned only when
	 * addSession2 reports 1, else null.
	 */
	public static String createSession(String uid, List<String> userAgent, String tenant, String dept) {
		String agent = "";
		SessionDaoImpl sd = DaoFactory.getSessionDao(AppConfig.DATABASE, tenant, dept);
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MINUTE,  (Integer)AppConfig.allConfiguration.get("general-session_timeout"));

		String tiken = UUID.randomUUID().toString();
		agent = (userAgent.get(0) != null) ? userAgent.get(0) : "";
		Matcher m = userAgentPattern.matcher(agent);
		while (m.find()) {
			if (m.groupCount() >= 3) {
				agent = m.group(1);
			}
		}
		// one session row per user: validateToken and getSessionByUserName2 read it by user name
		sd.deleteSession(uid);
		if (1 == sd.addSession2(new SessionBean(uid, Calendar.getInstance().getTime(), expiry.getTime(), tiken, "", agent))) {
			return tiken;
		} else {
			return null;
		}
	}

	public static void resetExpiry() {
		cachedExpiry = null;
	}

	/**
	 * Moves the found session's expiry to now plus general-session_timeout minutes and returns its
	 * unchanged token. A null token is only printed and is still looked up, and null is returned
	 * when no session matches.
	 */
	public static String refreshSession(String token, String uid, List<String> userAgent, String tenant, String dept) {
		SessionDaoImpl sd = DaoFactory.getSessionDao(AppConfig.DATABASE, tenant, dept);
		if (token == null) {
			System.out.println("Token is null for user " + uid);
		}
		SessionBean s = sd.findSession(token);
		if (s != null) {
			Calendar expiry = Calendar.getInstance();
			expiry.add(Calendar.MINUTE,  (Integer)AppConfig.allConfiguration.get("general-session_timeout"));
			s.setExpireTime(expiry.getTime());
			sd.updateSession(s);
			return s.getToken();
		} else if (AppConfig.ssoHeaders.containsKey(token))
			AppConfig.ssoHeaders.remove(uid + "@" + token);
		return null;

	}

	/**
	 * Ends the session by setting its expiry to the current time rather than deleting the row; an
	 * unknown token changes nothing.
	 */
	public static void expireSession(String token, String tenant, String dept) {
		SessionDaoImpl sd = DaoFactory.getSessionDao(AppConfig.DATABASE, tenant, dept);
		SessionBean s = sd.findSession(token);
		if (s != null) {
			Calendar expiry = Calendar.getInstance();
			s.setExpireTime(expiry.getTime());
			sd.updateSession(s);
		}
	}
}
