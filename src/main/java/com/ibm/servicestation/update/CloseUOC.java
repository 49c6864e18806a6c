/*
 * Runnable that closes one UpdateOrderContext and logs the start and end, so the close can be
 * handed to another thread. close is called in the try and then again in finally, whether or not
 * the first call succeeded. Failures from either call are logged and not rethrown.
 */
package com.ibm.servicestation.update;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;

/**
 * Closes the given UOC.
 */
public class CloseUOC implements Runnable {

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    UpdateOrderContext uoc_ = null;

    /**
     * Constructor
     */
    public CloseUOC(UpdateOrderContext uoc) {
        uoc_ = uoc;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        logger.debug("Closing UOC...");
        try {
            uoc_.close();
        } catch (ECCException e) {
            // Only ECCException is caught here; any other exception skips the completion log but
            // still passes through finally.
            logger.error("Close UOC failed: " + e);
        } finally {
            try {
                // Runs after every outcome of the first close, and catches any Exception so this
                // second attempt cannot throw out of run.
                uoc_.close();
            } catch (Exception e) {
                logger.error("Close UOC failed again: " + e);
            }
        }
        logger.debug("Closing UOC complete.");
    }
}
