/*
 * Lets the user pick a sound file and play it as a test. Before opening the file dialog, it checks
 * that sound is supported and then that it is enabled in the preferences. Each failed check beeps,
 * shows a warning dialog and logs a warning. A file that fails to play is reported the same way,
 * naming the file.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.sound.SoundQueue;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Open a file dialog where the user can select a sound to test.
 */
public class SoundTestAction extends AbstractAction {


    // ============ Constructor ============
    public SoundTestAction() {
        super("sound-test");
    }


    // ============ Method ============
    @Override
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        Component parentComponent;
        // Dialogs are anchored to the component that fired the event, or to the debug frame when
        // the source is not a component, for example when the action is invoked programmatically.
        if (source instanceof Component) {
            parentComponent = (Component) source;
        } else {
            parentComponent = CDebug.getDebugFrame();
        }

        if (!MediaManager.isSoundSupported()) {
            Toolkit.getDefaultToolkit().beep();
            OptionDialogFactory.showMessageDialog(parentComponent,
                    GUIResources.getText("errors", "Sound is not supported on this machine."),
                    GUIResources.getText("errors", "Unable to play audio."),
                    GUIResources.getText("errors", "Sound Not Supported"),
                    JOptionPane.WARNING_MESSAGE);
            CDebug.warn("Sound", "Sound is not supported.");

        } else if (!MediaManager.getSound()) {
            Toolkit.getDefaultToolkit().beep();
            OptionDialogFactory.showMessageDialog(parentComponent,
                    GUIResources.getText("errors", "Sound is currently disabled."),
                    GUIResources.getText("errors", "Please turn sound on via the preferences."),
                    GUIResources.getText("errors", "Sound Disabled"),
                    JOptionPane.WARNING_MESSAGE);
            CDebug.warn("Sound", "Sound must be enabled in the preferences.");

        } else {
            // The file dialog needs a Frame owner, so the Frame containing the chosen component is
            // looked up.
            Frame parentFrame = JOptionPane.getFrameForComponent(parentComponent);
            IMJFileDialog chooser = WindowManager.getFileDialog(parentFrame);
            chooser.setTitle(GUIResources.getText("title", "Load Sound"));
            chooser.setMode(FileDialog.LOAD);
            // Browsing starts in the configured sound directory.
            chooser.setDirectory(MediaManager.getSoundPath());
            chooser.setVisible(true);
            String file = chooser.getFile();
            // A null file name means nothing was chosen, and nothing is played.
            if (file != null) {
                File soundFile = new File(chooser.getDirectory(), file);
                try {
                    CDebug.warn("Sound", "Testing " + soundFile);
                    // The path goes through toURI before toURL so that characters such as spaces
                    // are escaped properly in the URL.
                    SoundQueue.play(soundFile.toURI().toURL());
                } catch (Throwable t) {
                    String reason = GUIResources.getText("errors", "There was an error loading the sound file \"{0}\"");
                    OptionDialogFactory.showMessageDialog(parentComponent,
                            GUIResources.getText("errors", "Unable to test sound file."),
                            MessageFormat.format(reason, soundFile),
                            GUIResources.getText("errors", "Sound File Error"),
                            JOptionPane.WARNING_MESSAGE);
                    CDebug.warn("Sound", "Error loading sound file.", t);
                }
            }
        }
    }


}
