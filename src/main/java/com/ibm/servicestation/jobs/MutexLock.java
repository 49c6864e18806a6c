package com.ibm.servicestation.jobs;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A scheduling rule that conflicts with every other MutexLock, so jobs that hold MutexLocks never
 * run at the same time, even when each job got its own lock.
 */
public class MutexLock implements ISchedulingRule {

	@Override
	public boolean contains(ISchedulingRule rule) {
		return rule == this;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof MutexLock;
	}
}
