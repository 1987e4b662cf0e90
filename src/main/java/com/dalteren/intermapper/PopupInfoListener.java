/*
 * Callbacks that deliver new popup content and close the popup.
 */
package com.dalteren.intermapper;

import com.dalteren.intermapper.xml.PopupInfo;

public interface PopupInfoListener {
    public void updatePopupInfo(PopupInfo popupInfo);
    public void closePopupInfo();
}
