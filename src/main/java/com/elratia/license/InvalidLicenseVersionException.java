/*
 * Checked exception holding only a message; EnterpriseProductLicense rethrows it to callers
 * passing forUI true.
 */
package com.elratia.license;

@SuppressWarnings("serial")
public class InvalidLicenseVersionException extends Exception {


	public InvalidLicenseVersionException(String message) {
		super(message);
	}

}
