/*
 * Holds one request's error code, message and returned license key; reset restores the defaults.
 */
package com.dalteren.intermapper.trialkey;

public class WebKeyResult {
	int errorCode = 0;
	String errorMessage = "";
	String returnedLicenseKey = "";

	void reset() {
		errorCode = 0;
		errorMessage = "";
		returnedLicenseKey = ""; 	
	}
}
