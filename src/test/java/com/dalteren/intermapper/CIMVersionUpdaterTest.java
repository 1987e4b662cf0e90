package com.dalteren.intermapper;

import static com.dalteren.intermapper.ServerWindowsTest.find;
import static com.dalteren.intermapper.ServerWindowsTest.onEdt;
import static com.dalteren.intermapper.ServerWindowsTest.waitFor;
import static com.dalteren.intermapper.ServerWindowsTest.window;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.gui.swing.IMMLPane;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/** The start-up question of an unlicensed client: whether to request a trial licence. */
class CIMVersionUpdaterTest {

	@Test
	void trialQuestionAsksAboutATrialLicence() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Thread asking = new Thread(CIMVersionUpdater::askUserWantsTrialLicense);
		asking.start();
		Window q = waitFor(() -> window(w -> w instanceof JDialog && "Trial license".equals(((JDialog) w).getTitle())));
		assertNotNull(q);
		String text = onEdt(() -> ((IMMLPane) find(q, c -> c instanceof IMMLPane)).getText());
		assertTrue(text.contains("trial license"), text);
		assertFalse(text.contains("check for updates"), text);
		assertNull(onEdt(() -> find(q, c -> c instanceof JCheckBox)));
		onEdt(() -> { ((AbstractButton) find(q, c -> c instanceof AbstractButton && "No".equals(((AbstractButton) c).getText()))).doClick(); return null; });
		asking.join(10000);
		assertFalse(asking.isAlive());
	}
}
