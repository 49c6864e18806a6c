package com.ibm.servicestation.update.lwi;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.updateservice.UpdateOrderContext;
import com.ibm.servicestation.logging.Log;

/**
 * Helper class to close the UOC
 */
public class CloseUOC implements Runnable{
	private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;
    private static Log logger    = Log.getLog(CloseUOC.class);
    UpdateOrderContext uoc_ = null;
    
    /**
     * Constructor 
     * @param uoc the update order context to close
     */
    public CloseUOC(UpdateOrderContext uoc) {
        uoc_ = uoc;
    }
    
    @Override
    public void run()
    {
        logger.debug("Closing UOC..."); //$NON-NLS-1$
        try 
        {
			// A second close always follows in the finally block. Only ECCException is caught
			// here, so any other exception from this call escapes run after the retry.
			uoc_.close();
		} 
        catch (ECCException e) 
        {
        	logger.error("Close UOC failed: " + e); //$NON-NLS-1$
		} 
        finally 
        {
        	// try a second time
        	try 
			{
				// Catches every exception, so the retry itself never throws.
				uoc_.close();
			} 
            catch (Exception e) 
            {
            	logger.error("Close UOC failed again: " + e); //$NON-NLS-1$
			} 
        }
        logger.debug("Closing UOC complete."); //$NON-NLS-1$
    }

}
