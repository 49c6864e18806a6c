/*
 * Loads the web identity, a user id and password, from a properties file in the bundle's state
 * location once, at construction, and decrypts the stored password. It falls back to built-in
 * defaults when the file cannot be created or when either value is missing. In the missing-value
 * case it also writes the defaults back with the password encrypted. The getters only return what
 * was loaded.
 */
package com.ibm.servicestation.update;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.EncryptionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
 *  Web Identity
 */
public class WebIdentity {

	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
    static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    static final String SLASH = System.getProperty ("file.separator");

    static final String DEFAULT_USERID    = "sstation@updates.example";
    static final String DEFAULT_PASSWORD  = "PLACEHOLDER_PASSWORD";

    private String userId_ = null;
    private String password_ = null;
    /**
     * Holds the password in its stored form: the value read from the file, or the newly encrypted
     * default after a rewrite.
     */
    private String encryptedPassword_ = null;

    /*
     * Loads the stored web identity
     */
    public WebIdentity ()
    {
        // Values are fixed here, so later changes to the file are not seen by this instance.
        loadValues ();
    }
   
    /*
     *  Get the web identity user id
     */
    protected String getUserId () {
        return userId_;
    }
    
    /*
     * Get the web identity password
     */
    protected String getPassword () {
        return password_;
    }
    
    /*
     * Load the user id and password for the Web.
     * If not already set use the default.
     */
    private void loadValues()
    {
    	Properties  props = new Properties ();

        IPath path = Activator.getDefault().getStateLocation ();
        File propFile = new File(path + SLASH + "update_config.properties");
        logger.debug("Props file: " + propFile);
        // An empty file is created so the read below succeeds; it then finds no keys and triggers
        // the default write-back.
        if (!propFile.exists()) {
            try {
				propFile.createNewFile ();
				logger.debug("Created file: update_config.properties");
			} catch (IOException e) {
				logger.error("Error creating file: " + e);
				// Defaults are used only in memory here; nothing is written to disk.
				userId_ = DEFAULT_USERID;
				password_ = DEFAULT_PASSWORD;
				return;
			}
        }

    	FileInputStream in = null;
    	FileOutputStream out = null;
    	try {
    		in = new FileInputStream (propFile);
    		props.load (in);
    		in.close ();
    		userId_ = props.getProperty ("com.ibm.servicestation.webIdentityUserid");
    		encryptedPassword_ = props.getProperty ("com.ibm.servicestation.webIdentityPassword");
    		// A missing password leaves password_ null, which triggers the defaults below; a
    		// decryption failure replaces only the password and keeps the stored user id.
    		if (null != encryptedPassword_) {
    		    try {
                    password_ = EncryptionHelper.decrypt(encryptedPassword_);
                }
                catch (Exception e1) {
                    logger.error("Error decrypting web identity password: " + e1);
                    /*
                     *  Password is undecryptable - the fail-safe password should be used.
                     */
                    password_ = DEFAULT_PASSWORD;
                }
    		}
    		
            /*
             * Use the default id and password if we need to
             */
    		if ((null == userId_) || (null == password_) )
    		{
    			// Both values are replaced even if only one was missing, so a stored user id is
    			// overwritten when its password is absent.
    			userId_ = DEFAULT_USERID;
                password_ = DEFAULT_PASSWORD;
                props.setProperty ("com.ibm.servicestation.webIdentityUserid", userId_);
                try {
                    encryptedPassword_ = EncryptionHelper.encrypt(password_);
                    props.setProperty ("com.ibm.servicestation.webIdentityPassword", encryptedPassword_);
                }
                catch (Exception e1) {
                    // The file is still written below, but the password property is not updated.
                    logger.error("Error encrypting web identity password: " + e1);
                }
    			out = new FileOutputStream (propFile);
    			// Rewrites the whole file, including any other keys that were loaded from it.
    			props.store (out, null);
    			out.close ();
                logger.debug("Write Web Identity defaults");
    		}
    	}
        catch (IOException e) {
            logger.error("Error retrieving Web Identity info"+e);
        }
        finally {
            // Closes streams left open when an exception interrupted the normal path; closing an
            // already-closed stream again has no effect.
            if (null != in) {
                try { in.close (); } catch (IOException e) {}
            }
            if (null != out) {
                try { out.close (); } catch (IOException e) {}
            }
        }
    }
}
