/*
 * Captures the screen holding a component as a PNG temporary file and hands that file to CDebug
 * for submission. A static check at class load records whether any ImageIO writer handles the
 * "png" suffix. When none does, createInstance returns null and getScreenshot shows an error
 * dialog instead of capturing. The action holds its component weakly and falls back to the active
 * window when that reference is empty. getScreenshot shows its own error dialogs and returns null
 * on any failure.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.OptionDialogFactory;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.RepaintManager;

public class SubmitScreenshotAction
    extends
        AbstractAction
{

    public static final String IMAGE_EXTENSION = "png";
    /**
     * True when at least one ImageIO writer is registered for the "png" suffix; it is computed
     * once and never changes.
     */
    public static final boolean CAN_WRITE_IMAGE;
    static
    {
        boolean PNG_writable = false;
        final Iterator<?> itr = ImageIO.getImageWritersBySuffix(IMAGE_EXTENSION);
        if (itr != null && itr.hasNext())
        {
            PNG_writable = true;
        }
        CAN_WRITE_IMAGE = PNG_writable;
    }
    /**
     * A weak reference, so a window that has been closed can still be collected while this action
     * exists.
     */
    private final Reference<Component> component;
    
    private SubmitScreenshotAction(final Component c)
    {
        super("submit-screenshot");
        component = new WeakReference<Component>(c);
    }

    @Override
    public void actionPerformed(final ActionEvent evt)
    {
        // May be null once collected; getScreenshot then uses the active window.
        final Component c = component.get();
        final File file = getScreenshot(c); 
        if(file != null) {
         CDebug.submitScreenShot(GUIResources.getText("title", "Screenshot"), file);   
        }
    }
    
    public static File getScreenshot(Component c) {
        File file = null;
        if(CAN_WRITE_IMAGE) {
                //default screenshot taken from the active window
            try
            {
                if (c == null)
                {
                    c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                }
                final Rectangle screenbounds = WindowPositioner.getScreenBounds(c);
                // The repaint step runs only on the event-dispatch thread. Restoring
                // wasDoubleBuffered leaves the manager's setting as it was before.
                if(EventQueue.isDispatchThread()) {
                    //Flush pending repaints without double buffering before capturing.
                    final RepaintManager painter = RepaintManager.currentManager(c);
                    final boolean wasDoubleBuffered = painter.isDoubleBufferingEnabled();
                    painter.setDoubleBufferingEnabled(false);
                    
                    painter.paintDirtyRegions();
                    
                    painter.setDoubleBufferingEnabled(wasDoubleBuffered);
                }
                
                if(c != null) {
                    // Flushes the toolkit's pending drawing so the pixels are on screen before
                    // Robot reads them.
                    c.getToolkit().sync();
                } else {
                    Toolkit.getDefaultToolkit().sync();
                }
                // The capture covers the full bounds of the screen that holds the component, not
                // just the component.
                final RenderedImage image = new Robot().createScreenCapture(screenbounds);
                CDebug.info("Screenshot", "Screenshot taken for screen containing component " + c);
                final File f  = File.createTempFile("screen", "." + IMAGE_EXTENSION);
                // The temporary file is deleted when the JVM exits, so a submitted file stays on
                // disk only for the life of the session.
                f.deleteOnExit();
                ImageIO.write(image, IMAGE_EXTENSION, f);
                // Set only after the write finishes, so any failure above leaves the result null.
                file = f;
            }
            catch (final IOException ioerr)
            {
                OptionDialogFactory.showMessageDialog(GUIResources.getText("errors",
                        "Could not save screenshot in a temporary file."), ioerr.getMessage(), GUIResources.getText(
                        "errors", "File I/O Error"), 0);
            }
            catch (Throwable t)
            {
                CDebug.warn("Screenshot","Error occurred while creating screenshot.",t);
                OptionDialogFactory.showMessageDialog(GUIResources.getText("errors",
                        "Could not submit screenshot."), t.getMessage(),
                        GUIResources.getText("errors", "Screenshot Error"), 0);
            }
        } else {
            String reason = GUIResources.getText("errors", "This Java VM is unable to write ''{0}'' image files.");
            // The doubled quotes are MessageFormat's escape for one literal quote, giving
            // "...write 'png' image files."
            reason = MessageFormat.format(reason, IMAGE_EXTENSION);
            OptionDialogFactory.showMessageDialog(GUIResources.getText("errors",
                    "Cannot create a screenshot."), reason,
                    GUIResources.getText("errors","Unable to Create Screenshot"), 0);
        }
        return file;
    }
    
    /**
     * Returns null when PNG cannot be written, so callers must check the result before using it.
     */
    public static SubmitScreenshotAction createInstance(final Component c) {
        SubmitScreenshotAction instance;
        if(CAN_WRITE_IMAGE) {
            instance=  new SubmitScreenshotAction(c);
        } else {
            instance = null;
        }
        return instance;
    }
    
}
