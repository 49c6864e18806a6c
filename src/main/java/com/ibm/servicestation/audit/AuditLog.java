package com.ibm.servicestation.audit;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The appliance audit log. Each record is appended as one line to {@link #AUDIT_LOG_FILE}; a
 * failure to write the file is only logged.
 */
public class AuditLog {

	private static final Log logger = Log.getLog(AuditLog.class);

	/** The file each record is appended to. */
	public static final String AUDIT_LOG_FILE = "/opt/ibm/servicestation/workspace/audit/audit.log";

	/** Plug-in id of the statuses made by {@link #log(int, String, Object[])}. */
	static final String AUDIT_PLUGIN_ID = "com.ibm.servicestation.audit";

	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private static final AuditLog INSTANCE = new AuditLog();

	private AuditLog() {
	}

	public static AuditLog instance() {
		return INSTANCE;
	}

	/**
	 * Logs an audit entry.
	 *
	 * @param severity an IStatus severity (IStatus.OK, IStatus.ERROR, ...)
	 * @param labelKey key of the audit label, e.g. "labelAuditUpdateCheckAvailable"
	 * @param args arguments of the label (may be empty)
	 */
	public void log(int severity, String labelKey, Object[] args) {
		log(new AuditLogRecord(new Status(severity, AUDIT_PLUGIN_ID, labelKey), args));
	}

	/**
	 * Logs an audit record with its children.
	 */
	public synchronized void log(AuditLogRecord record) {
		if (record == null) {
			return;
		}
		String line = LocalDateTime.now().format(TIMESTAMP) + " " + format(record);
		logger.debug("Audit: " + line);
		File file = new File(AUDIT_LOG_FILE);
		try {
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
		} catch (IOException | RuntimeException e) {
			logger.error("Cannot write the audit log " + file + ": " + e);
		}
	}

	/**
	 * One-line text of a record: severity, message, arguments, exception, then its children.
	 */
	static String format(AuditLogRecord record) {
		StringBuilder sb = new StringBuilder();
		IStatus status = record.getStatus();
		if (status == null) {
			sb.append("UNKNOWN");
		} else {
			sb.append(severityName(status.getSeverity())).append(' ').append(status.getMessage());
		}
		Object[] args = record.getArguments();
		if (args.length > 0) {
			sb.append(" [");
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(args[i]);
			}
			sb.append(']');
		}
		if (status != null && status.getException() != null) {
			sb.append(" (").append(status.getException()).append(')');
		}
		for (AuditLogRecord child : record.getChildren()) {
			sb.append(" | ").append(format(child));
		}
		// One record, one line.
		return sb.toString().replace('\r', ' ').replace('\n', ' ');
	}

	private static String severityName(int severity) {
		switch (severity) {
			case IStatus.OK:
				return "OK";
			case IStatus.INFO:
				return "INFO";
			case IStatus.WARNING:
				return "WARNING";
			case IStatus.ERROR:
				return "ERROR";
			case IStatus.CANCEL:
				return "CANCEL";
			default:
				return "SEVERITY_" + severity;
		}
	}
}
