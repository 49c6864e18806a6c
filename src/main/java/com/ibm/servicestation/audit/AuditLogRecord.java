package com.ibm.servicestation.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * One audit log entry: a status (severity, message or label key, exception), the arguments of the
 * label, and child records that detail it (e.g. the ECC error of a failed update).
 */
public class AuditLogRecord {

	private final IStatus status;

	private final Object[] arguments;

	private final List<AuditLogRecord> children = new ArrayList<AuditLogRecord>();

	public AuditLogRecord(IStatus status) {
		this(status, new Object[0]);
	}

	AuditLogRecord(IStatus status, Object[] arguments) {
		this.status = status;
		this.arguments = arguments == null ? new Object[0] : arguments.clone();
	}

	public IStatus getStatus() {
		return status;
	}

	/**
	 * Returns the arguments of the label (empty for a record made from a status alone).
	 */
	public Object[] getArguments() {
		return arguments.clone();
	}

	public synchronized void addChild(AuditLogRecord child) {
		if (child != null) {
			children.add(child);
		}
	}

	public synchronized List<AuditLogRecord> getChildren() {
		return Collections.unmodifiableList(new ArrayList<AuditLogRecord>(children));
	}
}
