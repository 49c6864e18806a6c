package com.ibm.servicestation.jobs;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A scheduling rule that conflicts with every other MutexLock, so jobs that hold MutexLocks never
 * run at the same time, even when each job got its own lock.
 */
public class MutexLock implements ISchedulingRule {

	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	@Override
	public boolean contains(ISchedulingRule rule) {
		return rule == this;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof MutexLock;
	}
}
