package com.ibm.servicestation.health;

/**
 * Severities of a {@link Health}.
 */
public interface IHealthConstants {

	/** The service works normally. */
	int SEVERITY_OK = 0;

	/** The service works but needs attention. */
	int SEVERITY_WARNING = 1;

	/** The service reports a condition the user must act on (the update service: an update is available). */
	int SEVERITY_ERROR = 2;
}
