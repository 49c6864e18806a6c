package com.ibm.servicestation.jobs;

/**
 * Marker of the classes that create and schedule appliance jobs ({@link AbstractJob}). The callers
 * use no shared job constant, so it declares none.
 */
public interface IJobConstants {
}
