package com.ibm.servicestation.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Progress monitor helpers.
 */
public class Progress {

	private Progress() {
	}

	/**
	 * Returns the given monitor, or a NullProgressMonitor when it is null.
	 */
	public static IProgressMonitor monitorFor(IProgressMonitor monitor) {
		return monitor == null ? new NullProgressMonitor() : monitor;
	}
}
