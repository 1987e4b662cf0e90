/*
 * Immutable record of a certificate's subject, issuer and validity dates. The subject fields go to
 * the CSRInfo superclass, so a CertInfo can be used wherever CSRInfo is expected. The issuer
 * fields and dates are kept here and exposed through getters.
 */
package com.dalteren.intermapper.prefs;

public class CertInfo extends CSRInfo {

	private final String issuersName;
	private final String issuersOrganization;
	private final String issuersUnit;
	private final String issuersCountry;
	private final String issuersState;
	private final String issuersCity;
	/**
	 * Validity bounds are kept as strings exactly as received; they are not parsed, and callers
	 * only insert them into display text.
	 */
	private final String notBefore;
	private final String notAfter;

	public CertInfo (String name, String organization, String unit, String country, String state, String city,
			String issuersName, String issuersOrganization, String issuersUnit, String issuersCountry,
			String issuersState, String issuersCity, String notBefore, String notAfter) {
		// The five trailing superclass arguments are passed as null, so any CSR-only data read
		// through the CSRInfo getters is null for a certificate.
		super (name, organization, unit, country, state, city, null, null, null, null, null);
		this.issuersName = issuersName;
		this.issuersOrganization = issuersOrganization;
		this.issuersUnit = issuersUnit;
		this.issuersCountry = issuersCountry;
		this.issuersState = issuersState;
		this.issuersCity = issuersCity;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}

	public String getIssuerName () {
		return issuersName;
	}

	public String getIssuerOrganization () {
		return issuersOrganization;
	}

	public String getIssuerUnit () {
		return issuersUnit;
	}

	public String getIssuerCountry () {
		return issuersCountry;
	}

	public String getIssuerState () {
		return issuersState;
	}

	public String getIssuerCity () {
		return issuersCity;
	}

	public String getNotBeforeDate () {
		return notBefore;
	}

	public String getNotAfterDate () {
		return notAfter;
	}
}
