/*
 * Callback that receives each KaliEdit when that edit is fired.
 */
package com.dalteren.kali;

public interface KaliEditListener {
    void editFired(KaliEdit edit);
}
