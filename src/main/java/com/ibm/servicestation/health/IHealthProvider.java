package com.ibm.servicestation.health;

/**
 * A service that reports its health to the appliance.
 */
public interface IHealthProvider {

	/**
	 * Returns the current health of the service.
	 */
	Health getHealth();
}
