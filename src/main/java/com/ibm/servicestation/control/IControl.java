package com.ibm.servicestation.control;

/**
 * Control of the appliance, an OSGi service that the appliance hands in.
 */
public interface IControl {

	/**
	 * Restarts the appliance after the given delay.
	 *
	 * @param initiator who asks for the restart, e.g. "System"
	 * @param delay delay in milliseconds before the restart
	 */
	void restart(String initiator, int delay);
}
