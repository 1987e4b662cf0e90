/*
 * Holds the form fields, key type and result of one trial key request, and defines the string
 * commands that the pane and dialog exchange as action events. Text fields start empty rather than
 * null, and the result object is created once and reset in place between requests. Client or
 * server type comes from the two int constants and is fixed when the object is built.
 */
package com.dalteren.intermapper.trialkey;

import com.dalteren.gui.GUIResources;

public class WebTrialLicenseInfo {

  public static final int CLIENT_TRIAL_LICENSE = 0;
  public static final int SERVER_TRIAL_LICENSE = 1;

  // Result codes of a trial key request.
  public static final int ERRCODE_OK = 0;
  /**
   * Negative codes mark failures; ERRCODE_EXPIRED pairs with LICENSE_EXPIRED_TEXT.
   */
  public static final int ERRCODE_UNKNOWN = -1;
  public static final int ERRCODE_EXPIRED = -2;

  public static final String TRIAL_REQUEST_SENT = "webtrial_request_sent";
  public static final String TRIAL_REQUEST_SUCCESS = "webtrial_request_success";
  public static final String TRIAL_REQUEST_CANCEL = "webtrial_request_cancel";
  public static final String TRIAL_REQUEST_FAILED = "webtrial_request_failed";
  public static final String TRIAL_REQUEST_EXPIRED = "webtrial_request_expired";
  public static final String TRIAL_REGISTER_LICENSE = "webtrial_register_license";
  public static final String TRIAL_REQUEST_COPY = "webtrial_copy_license";

  /**
   * Looked up through GUIResources once, when the class is loaded.
   */
  public static final String LICENSE_EXPIRED_TEXT =
      GUIResources.getText("errors",
          "This computer has already completed a trial license. If you need more time, please contact"
              + " sales@trialkeys.example"
              + " to request another key.");

  String userName;
  String companyName;
  String email;
  String country;
  String phoneNumber;
  String referredBy;
  String hardwareId;
  /**
   * Final, so resetResult clears this same object instead of replacing it, and the getters always
   * read the current request.
   */
  final WebKeyResult keyResult;
  int keyType;
  boolean freeVersion;

  public WebTrialLicenseInfo(final int keyType, final boolean freeVersion) {
    this.keyType = keyType;
    this.freeVersion = freeVersion;
    userName = "";
    companyName = "";
    email = "";
    phoneNumber = "";
    country = "";
    referredBy = "";
    hardwareId = "";
    keyResult = new WebKeyResult();
  }

  public String getUserName() {
    return userName;
  }

  public void resetResult() {
    keyResult.reset();
  }

  public String getHardwareId() {
    return hardwareId;
  }

  public void setHardwareId(String hardwareId) {
    this.hardwareId = hardwareId;
  }

  public int getErrorCode() {
    return keyResult.errorCode;
  }

  public String getErrorMessage() {
    return keyResult.errorMessage;
  }

  public String getLicenseKey() {
    return keyResult.returnedLicenseKey;
  }

  /**
   * Stores the key in the result object, where getLicenseKey and the dialog's registration path
   * read it.
   */
  public void setLicenseKey(String s) {
    keyResult.returnedLicenseKey = s;
  }

  public int getClientOrServerType() {
    return keyType;
  }

  public boolean isFreeVersion() {
    return freeVersion;
  }

  public boolean isClientLicenseType() {
    return keyType == CLIENT_TRIAL_LICENSE;
  }

  public boolean isServerLicenseType() {
    return keyType == SERVER_TRIAL_LICENSE;
  }

  /**
   * Depends only on the hardware id; the other fields do not count.
   */
  public boolean isEmpty() {
    return (hardwareId == null || hardwareId.isEmpty());
  }
}
