/*
 * Decodes a license code into a license type and keeps the decoded key for later queries. Each
 * code-taking constructor calls setLicenseCode, which parses the code as a TierKey and, only when
 * that attempt returns false, parses it again as a PointKey; both use the one static decoder built
 * at class load. A key is accepted only for the two APPL_* product codes. Its expiration, moved to
 * noon by adjustExpirationDate, is compared with the current time to pick permanent, temporary,
 * subscription or invalid.
 */
package com.elratia.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EnterpriseProductLicense
{
    private static class EPLLogger
    {
        protected EPLLogger(String name, String resourceBundleName)
        {
        }

        public static EPLLogger getLogger(Class<?> clazz)
        {
            return new EPLLogger(clazz.getSimpleName(), clazz.getName());
        }

        public final void debug(String message)
        {
        }

        public final void error(String message)
        {
        }
    }

    private static EPLLogger logger = EPLLogger.getLogger(EnterpriseProductLicense.class);

        public static final int UNLIMITED_LICENSE_COUNT = 999999;
	public static final long MAX_SYSTEM_SPECIFIC_TEMP_MILLIS = 94608000000L; // This is how large the temp period can be for a system specific temporary
        public static final long MAX_GENERIC_TEMP_MILLIS = 7776000000L; // This is how large the temp period can be for a generic temporary
        /**
         * licenseType always holds one of these; isValidLicense counts only PERMANENT, TEMPORARY
         * and SUBSCRIPTION as valid.
         */
        public static final int TYPE_NONE = -1;
        public static final int TYPE_INVALID = 0;
        public static final int TYPE_PERMANENT = 1;
        public static final int TYPE_TEMPORARY = 2;
        public static final int TYPE_SUBSCRIPTION = 3;
        /**
         * A decoded key whose product code is not exactly one of these two strings, compared
         * case-sensitively, becomes TYPE_INVALID.
         */
        private static final String APPL_INTERMAPPER_SERVER = "IMS";
        private static final String APPL_INTERMAPPER_REMOTEACCESS = "IMR";
        private static EncryptUtil decoder = null;

        static {
                // Runs once at class load; if AESUtils.init throws, the RuntimeException makes
                // class initialization fail, so no instance can be created afterwards.
                try {
                    decoder = AESUtils.init("PLACEHOLDER_KEY!");
                }
                catch(Exception ex) {
                    throw new RuntimeException("Error initilizing node license.", ex);
                }
            }

            private enum LicenseKeyType
            {
                TIERKEY, POINTKEY;
            }

        private long id;
        private long updatedMS;
        /**
         * Null when the code is blank, the product is rejected or parsing throws; expired or
         * not-yet-valid keys are kept, so a non-null key does not mean a valid license.
         */
        private LicenseKey licenseKey = null;
        private String licenseCode = "";
        private int licenseType = TYPE_NONE;
        private int licenseKeyVersion = 0;

	// Creates a default, invalid, enterprise product license
	public EnterpriseProductLicense() {}

        public boolean isValidLicense()
        {
            return this.licenseType == TYPE_PERMANENT ||
                    this.licenseType == TYPE_TEMPORARY ||
                    this.licenseType == TYPE_SUBSCRIPTION;
        }


        /**
         * Same as forUI false: every parsing error ends as TYPE_INVALID instead of being thrown,
         * and updatedMS stays 0.
         */
        public EnterpriseProductLicense(String licenseCode) throws InvalidLicenseVersionException
        {
            this.id = 0;
            setLicenseCode(licenseCode, false);
        }

        /**
         * With forUI true, an InvalidLicenseVersionException from the TierKey attempt reaches the
         * caller; the PointKey fallback always runs with forUI false, so it never rethrows.
         */
        public EnterpriseProductLicense(String licenseCode, boolean forUI) throws InvalidLicenseVersionException
        {
            this.id = 0;
            setLicenseCode(licenseCode, forUI);
        }

	/**
	 * Creates an EnterpriseProductLicense to represent the license with the given id, update time, and license code. 
	 * 
	 * @param id
	 * @param updatedMS
	 * @param licenseCode
	 * @throws InvalidLicenseVersionException
	 */
	public EnterpriseProductLicense(long id, long updatedMS, String licenseCode) throws InvalidLicenseVersionException {
		this.id = id;
		this.updatedMS = updatedMS;
		setLicenseCode(licenseCode, false);
	} 

        /**
         * The result lives in licenseType and licenseKey. The fallback runs only when the TierKey
         * attempt returns false, which happens solely on a NumberFormatException from
         * TierKey.setEncryptedKey; the PointKey pass then reassigns every parsed field.
         */
        private void setLicenseCode(String licCode, boolean forUI) throws InvalidLicenseVersionException
        {
            LicenseKeyType type = null;
            boolean success = setLicenseCode(licCode, LicenseKeyType.TIERKEY, forUI);
            if (success)
            {
                type = LicenseKeyType.TIERKEY;
            }
            else
            {
                // Not a tier key, fall back to a point key
                setLicenseCode(licCode, LicenseKeyType.POINTKEY, false);
                type = LicenseKeyType.POINTKEY;
            }
            
            if (null != this.licenseKey)
            {
                logger.debug("Found " + type.name() + ": " + this.licenseKey);
            }
        }
            
    	/**
    	 * Returns false only to request the PointKey fallback; all other paths, invalid outcomes
    	 * included, return true. now is read once so the expiry and start checks use the same
    	 * instant.
    	 */
    	private boolean setLicenseCode(String licCode, LicenseKeyType licenseKeyType, boolean forUI) throws InvalidLicenseVersionException {
            long now = System.currentTimeMillis();
            if (licCode != null && licCode.length() > 0)
            {
                logger.debug("Loading license " + licCode + " as " + licenseKeyType);
            }
		try {
			// A null code never reaches the switch, since trim() would throw if this check does
			// not.
			ValidationHelper.checkForNull("License Code", licCode);
			// Remove any additional spaces around the license code
			this.licenseCode = licCode.trim();
			
			// A blank or whitespace-only code means no license at all: TYPE_NONE with no key, not
			// TYPE_INVALID.
			if (licenseCode.length() == 0) {
				this.licenseType = TYPE_NONE;
                                this.licenseKey = null;
                                return true;
			}
			
                        switch (licenseKeyType)
                        {
                            case TIERKEY:
                                this.licenseKey = new TierKey();
                                try
                                {
                                    ((TierKey)this.licenseKey).setEncryptedKey(this.licenseCode, decoder);
                                }
                                catch (NumberFormatException nfe)
                                {
                                    logger.debug("Failed to set license " + licCode + " as TierKey due to NumberFormatException: " + nfe.getMessage());
                                    return false;
                                }
                                break;
                            case POINTKEY:
                                this.licenseKey = new PointKey();
                                ((PointKey)this.licenseKey).setEncryptedKey(this.licenseCode, decoder);
                                break;
                        }

                        boolean validApplication = false;
			// A null product code throws NullPointerException here, which the catch block turns
			// into TYPE_INVALID.
			if (licenseKey.getProductCode().equals(APPL_INTERMAPPER_SERVER)
                                || licenseKey.getProductCode().equals(APPL_INTERMAPPER_REMOTEACCESS))
                        {
                            validApplication = true;
                        }
                        
			if (validApplication == false) {
                            logger.debug("License Application is not correct: " + licenseKey.getProductCode());
                            this.licenseType = TYPE_INVALID;
                            this.licenseKey = null;
			} else {
				// adjustExpirationDate leaves 0 and negatives unchanged, so 0 still means no
				// expiry; a PERM_KEY type is permanent whatever its date.
				long expDate = adjustExpirationDate(licenseKey.getExpirationDate());
				if (expDate == 0 || licenseKey.getKeyType() == LicenseKey.PERM_KEY)
                                {
					this.licenseType = TYPE_PERMANENT;
                                }
				else if (expDate < 0) {
					this.licenseType = TYPE_INVALID;
				} else {
					Date endDate = null;
					Date startDate;
					// The valid window is expDate minus the MAX_* period up to expDate. Example:
					// expDate 10,000,000,000 with the generic hash starts at 10,000,000,000 −
					// 7,776,000,000 = 2,224,000,000.
					String licenseHash = getLicenseHash();
					if (licenseHash.equals(LicenseKey.GENERIC_HARDWARE_HASH)) {
						// A generic hash gets the shorter temporary period
						startDate = new Date(expDate - MAX_GENERIC_TEMP_MILLIS);
					} else {
						// A system specific hash gets the longer temporary period
						startDate = new Date(expDate - MAX_SYSTEM_SPECIFIC_TEMP_MILLIS);
					}
					endDate = new Date(expDate);
					if (endDate.getTime() < now) {
						// Expired
						this.licenseType = TYPE_INVALID;
					} else {
						if (startDate.getTime() > now) {
							// Not valid yet
							this.licenseType = TYPE_INVALID;                                                        
                                                        logger.debug("Temporary license is not valid until: " + startDate);
						} else {
							// The key's own type is overwritten here: SUBSCRIPTION_KEY is kept,
							// and any other type, such as ELA_KEY, becomes TRIAL_KEY for later
							// readers of getLicenseKey().
							if (licenseKey.getKeyType() == LicenseKey.SUBSCRIPTION_KEY)
                                                        {
								this.licenseType = TYPE_SUBSCRIPTION;
								licenseKey.setKeyType(LicenseKey.SUBSCRIPTION_KEY);
							}
							else
                                                        {
								this.licenseType = TYPE_TEMPORARY;
								licenseKey.setKeyType(LicenseKey.TRIAL_KEY);
							}
						}
					}
				}
			}
		} catch (Exception e) {
                        // Any other exception, or this one with forUI false, is logged and leaves
                        // TYPE_INVALID with no key; true is still returned, so no PointKey
                        // fallback follows.
                        if (forUI && (e instanceof InvalidLicenseVersionException))
                        {
                            throw (InvalidLicenseVersionException)e;
                        }
                        logger.error("Invalid license " + licCode + " - " + e.getClass() + ": " + e.getMessage());
			this.licenseType = TYPE_INVALID;
                        this.licenseKey = null;
		}
                return true;
	}

	public long getId() {
		return id;
	}

	public long getUpdatedMS() {
		return updatedMS;
	}

	public String getLicenseCode() {
		return licenseCode;
	}

	public int getLicenseType() {
		return licenseType;
	}
	
	/**
	 * Only a raw expiration of 0 gives null; any other stored value, negative included, passes
	 * through adjustExpirationDate, so positive dates come back at local noon.
	 */
	public Date getExpirationDate() {                
                if (null == this.licenseKey)
                {
                    return null;
                }
                
		// If there's no expiration date, return null
		if (this.licenseKey.getExpirationDate() != 0) {
			return new Date(adjustExpirationDate(this.licenseKey.getExpirationDate()));
		} else {
			return null;
		}
	}

	public String getLicenseHash() {
                if (null == this.licenseKey)
                {
                    return "";
                }
            
		return this.licenseKey.getHardwareCode();
	}
	
	public boolean isForAnyHardwareID()
	{
            return (null != this.licenseKey) && this.licenseKey.isForAnyHardwareID();
	}

        public LicenseKey getLicenseKey()
        {
            return this.licenseKey;
        }
        
        public int getLicenseKeyVersion()
        {
            return this.licenseKeyVersion;
        }

        public void setLicenseKeyVersion(int version)
        {
            this.licenseKeyVersion = version;
        }
        
        // Moves a positive expiration date to noon of its day
        private long adjustExpirationDate(long expirationDate)
        {
            // Uses the JVM default time zone. Example: an expiration at 03:00 local becomes 12:00
            // the same day, nine hours later; one at 20:00 moves back eight hours.
            if (expirationDate > 0)
            {
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(expirationDate);
                cal.set(Calendar.HOUR_OF_DAY,12);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND,0);
                cal.set(Calendar.MILLISECOND,0);
                return cal.getTimeInMillis();
            }
            else
            {
                return expirationDate;
            }
        }
}
