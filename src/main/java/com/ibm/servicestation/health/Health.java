package com.ibm.servicestation.health;

/**
 * The health state that a service reports to the appliance: a severity (see {@link IHealthConstants}),
 * the reporting component, a code, a message, and the key and arguments of the label the appliance
 * pages show.
 */
public class Health {

	private final int severity;
	private final String component;
	private final int code;
	private final String message;
	private final String labelKey;
	private final String labelArgs;

	/**
	 * @param severity one of the IHealthConstants severities
	 * @param component name of the reporting component, e.g. "update"
	 * @param code component specific code, 0 when there is none
	 * @param message the (translated) health message
	 * @param labelKey key of the label shown by the appliance pages, may be empty
	 * @param labelArgs the label arguments joined by StringHelper.strToArray, or null
	 */
	public Health(int severity, String component, int code, String message, String labelKey, String labelArgs) {
		this.severity = severity;
		this.component = component;
		this.code = code;
		this.message = message;
		this.labelKey = labelKey;
		this.labelArgs = labelArgs;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public String getLabelKey() {
		return labelKey;
	}
}
