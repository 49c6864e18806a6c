package com.ibm.servicestation.jobs;

import com.ibm.servicestation.logging.Log;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Base class of the appliance jobs: an Eclipse job that also carries the pid of the service that
 * created it, who initiated it, and the family it belongs to.
 */
public abstract class AbstractJob extends Job {

	private static final Log logger = Log.getLog(AbstractJob.class);

	private String jobPid;

	private String initiator;

	private Object family;

	public AbstractJob(String name) {
		super(name);
	}

	public void setJobPid(String jobPid) {
		this.jobPid = jobPid;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public Object getFamily() {
		return family;
	}

	public void setFamily(Object family) {
		logger.debug("Job '" + getName() + "' family: " + family);
		this.family = family;
	}

	/**
	 * True when the given family is the very object set with {@link #setFamily(Object)}.
	 */
	@Override
	public boolean belongsTo(Object family) {
		return this.family == family;
	}
}
