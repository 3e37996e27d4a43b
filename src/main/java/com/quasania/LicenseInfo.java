/*
 * Mutable bean with a no-argument constructor; the key stays null until setLicenseKey is called.
 */
package com.quasania;

/**
 * Holds a license key.
 */
public class LicenseInfo {

	private String licenseKey;

	public LicenseInfo() {
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
}
