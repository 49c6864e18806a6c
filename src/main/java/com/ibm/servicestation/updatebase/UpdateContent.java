package com.ibm.servicestation.updatebase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The readme content of an update as the appliance pages show it: the version (VRM) and date of
 * the update, its readme groups, and the license version with the folder that holds the
 * downloaded license, when the update has a license.
 */
public class UpdateContent {

	private Calendar date;
	private String vrm;
	private String licenseVRM;
	private String licenseTemporaryDirectory;
	private List<ReadmeGroupDetail> groupDetail = new ArrayList<ReadmeGroupDetail>();

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public String getVRM() {
		return vrm;
	}

	public void setVRM(String vrm) {
		this.vrm = vrm;
	}

	public String getLicenseVRM() {
		return licenseVRM;
	}

	public void setLicenseVRM(String licenseVRM) {
		this.licenseVRM = licenseVRM;
	}

	public String getLicenseTemporaryDirectory() {
		return licenseTemporaryDirectory;
	}

	public void setLicenseTemporaryDirectory(String licenseTemporaryDirectory) {
		this.licenseTemporaryDirectory = licenseTemporaryDirectory;
	}

	public List<ReadmeGroupDetail> getGroupDetail() {
		return groupDetail;
	}

	public void setGroupDetail(List<ReadmeGroupDetail> groupDetail) {
		this.groupDetail = groupDetail;
	}
}
