package com.ibm.servicestation.updatebase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An available update as {@link IUpdateAdmin#getUpdate(String, boolean)} reports it.
 */
public class UpdateInfo {

	private String id;
	private String description;
	private String version;
	private long size;
	private Calendar date;
	private String licenseVRM;
	private UpdateContent readmeContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns the download size in bytes.
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public String getLicenseVRM() {
		return licenseVRM;
	}

	public void setLicenseVRM(String licenseVRM) {
		this.licenseVRM = licenseVRM;
	}

	/**
	 * Returns the readme content that was set, or null.
	 */
	public UpdateContent getReadmeContent() {
		return readmeContent;
	}

	public void setReadmeContent(UpdateContent readmeContent) {
		this.readmeContent = readmeContent;
	}

	/**
	 * Returns the readme content that was set; when none was, one built from this update's own
	 * version, date and description (one readme group headed with the version).
	 */
	public UpdateContent getDefaultReadmeContent() {
		if (readmeContent != null) {
			return readmeContent;
		}
		ReadmeGroupDetail group = new ReadmeGroupDetail();
		group.setHeading("Version " + version);
		if (date != null) {
			group.setDate(new SimpleDateFormat("MMMMM dd, yyyy").format(date.getTime()));
		}
		List<String> enhancements = new ArrayList<String>();
		if (description != null) {
			enhancements.add(description);
		}
		group.setEnhancements(enhancements);
		List<ReadmeGroupDetail> groups = new ArrayList<ReadmeGroupDetail>();
		groups.add(group);

		UpdateContent content = new UpdateContent();
		content.setVRM(version);
		content.setDate(date);
		content.setGroupDetail(groups);
		return content;
	}
}
