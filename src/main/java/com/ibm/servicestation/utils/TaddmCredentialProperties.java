package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The TADDM credentials that the appliance keeps for the update: the password of the TADDM
 * administrator, stored encrypted (by {@link EncryptionHelper}) under {@link #PASSWORD_KEY} in
 * {@link #CREDENTIAL_FILE}. The file is read at each call, so a changed password is seen at once.
 */
public class TaddmCredentialProperties {

	private static final Log logger = Log.getLog(TaddmCredentialProperties.class);

	/** The properties file, in the TADDM configuration folder (dist/etc). */
	public static final String CREDENTIAL_FILE = "/opt/ibm/taddm/dist/etc/tsaTaddmCredential.properties";

	/** Key of the encrypted password of the TADDM administrator. */
	public static final String PASSWORD_KEY = "com.ibm.servicestation.taddm.password";

	private static final TaddmCredentialProperties INSTANCE = new TaddmCredentialProperties();

	private TaddmCredentialProperties() {
	}

	public static TaddmCredentialProperties getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the decrypted TADDM administrator password, or null (the reason is logged) when the
	 * file or key is missing or the value cannot be decrypted.
	 */
	public String getTADDMPassword() {
		File file = new File(CREDENTIAL_FILE);
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			logger.error("Cannot read the TADDM credentials " + file + ": " + e);
			return null;
		}
		String encrypted = props.getProperty(PASSWORD_KEY);
		if (encrypted == null || encrypted.trim().isEmpty()) {
			logger.error("No TADDM password (" + PASSWORD_KEY + ") in " + file);
			return null;
		}
		try {
			return EncryptionHelper.decrypt(encrypted);
		} catch (Exception e) {
			logger.error("Cannot decrypt the TADDM password in " + file + ": " + e);
			return null;
		}
	}
}
