/*
 * Shows an image icon that is read from a local file and fetched through the media manager when
 * that file is missing. Construction calls checkFile, which either loads the file into a Swing
 * ImageIcon or asks the manager to download it with this object as the callback. When the download
 * reports success, handleKaliResponse runs checkFile again, and this time the file is loaded.
 * Until then, painting does nothing and both sizes are zero.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.image.BitMask;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliResponse;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;

public class GenericImageIcon extends GenericIcon {

    // **************************************************************************
    //								Instance Variables
    // **************************************************************************

    private ImageIcon icon;

    // **************************************************************************
    //								Constructors
    // **************************************************************************

    public GenericImageIcon(String name, MediaManager manager, String filepath) {
        super(name, manager, filepath);

        // Loading or downloading starts as soon as the object exists, so a missing file triggers a
        // download request from inside the constructor.
        checkFile();
    }

    // **************************************************************************
    // //
    // Public Methods
    // **************************************************************************

    public boolean isLoaded() {
        return icon != null;
    }

    public void dispose() {
        if (icon != null) {
            // Flushing frees the decoded image data, and clearing the field makes isLoaded false;
            // a later checkFile would read the file again.
            icon.getImage().flush();
            icon = null;
        }
    }

    // **************************************************************************
    // //
    // Icon Methods
    // **************************************************************************

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null)
            icon.paintIcon(c, g, x, y);
    }

    public int getIconWidth() {
        // Returning 0 before loading means layout code sees a zero-size icon rather than failing.
        if (icon != null)
            return icon.getIconWidth();
        else
            return 0;
    }

    public int getIconHeight() {
        if (icon != null)
            return icon.getIconHeight();
        else
            return 0;
    }

    // **************************************************************************
    // //
    // Kali Response Methods
    // **************************************************************************

    public void handleKaliResponse(KaliResponse response) {
        // This is the callback handed to manager.loadImage. A non-OK code goes to the shared error
        // handler, and no retry happens.
        int errorCode = response.getResponseCode();
        if (errorCode != KaliResponse.OK) {
            KaliDebug.handleError(response);
        } else if (new File(getFileName()).exists()) {
            // The file is checked again even on OK, because success alone does not prove the file
            // was written.
            checkFile();
        } else {
            CDebug.error("Icon", "There was an error while trying to download "
                    + getName()
                    + " and the local file was not created.");
        }
    }

    // **************************************************************************
    // //
    // Protected Methods
    // **************************************************************************

    protected void checkFile() {
        File file = new File(getFileName());

        if (!file.exists()) {
            // The download completes later through handleKaliResponse, which calls back into
            // checkFile.
            downloadFile();
        } else {
            if (file.exists()) {
                try {
                    loadFile(file);
                } catch (IOException e) {
                    CDebug.error("Icon",
                            "Exception while checking local icon cache: "
                            + e.getMessage());
                }
            } else {
                CDebug.error("Icon", "There was an error while trying to download "
                        + getName()
                        + " and the local file was not created.");
            }
        }
    }

    protected void downloadFile() {
        manager.loadImage(getName(), getFileName(), this);
    }

    /** Runs on the icon loader thread: loads the file, or asks for it when it is missing. */
    protected void loadImpl() {
        checkFile();
    }

    protected BitMask createBitMask() {
        // The field is copied to a local first, so a dispose on another thread between the check
        // and the use cannot turn it null.
        ImageIcon current = icon;
        return current != null ? new BitMask(current.getImage(), getIconWidth(), getIconHeight()) : null;
    }

    protected void loadFile(File file) throws IOException {
        CDebug.debug("Icon", "LOAD ICON FROM DISK: " + file);
        // The icon name becomes the ImageIcon description.
        icon = new ImageIcon(file.getPath(), getName());
        CDebug.debug("Icon", "ICON LOADED: " + getName());
    }
}
