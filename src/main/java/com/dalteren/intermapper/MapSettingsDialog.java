package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.OnDemandSettingsWindow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

public class MapSettingsDialog extends OnDemandSettingsWindow
{
	protected Map map;
	protected PropertyChangeListener editListener;

	public MapSettingsDialog(final Component c, final Map map)
    {
		// Throws NullPointerException if map is null.
		super(JOptionPane.getFrameForComponent(c), null, map.getServer(), null);

		final String title = GUIResources.getText("title", "Map Settings: {0}");
		this.setTitle(MessageFormat.format(title, map.getName()));

		this.map = map;

		this.editListener = new EditLockListener(super.ok);
		// Removed again in dispose, so the map does not keep a closed dialog alive.
		this.map.addPropertyChangeListener("editor", this.editListener);

		this.setModality(DOCUMENT_MODAL, false);

		this.initWindow();

		this.setResizable(false);

		// The window was just made non-resizable, so this packs unless init changes that. Width is
		// then raised to at least 780 and the packed height is kept.
		if (!this.init( Preferences.userRoot().node("/com/dalteren/remote/" + getKey()) ) || !this.isResizable()) {
			this.pack();

			final Dimension size = this.getSize();
			if (size.width < 780)
				this.setSize(780, size.height);
		}

		WindowPositioner.setLocationRelativeTo(this.getParent(), this);

		// OK is usable only while the map is enabled and this client is editing it.
		super.ok.setEnabled(this.map.isEnabled() && this.map.isEditing());

		this.setVisible(true);
	}

	@Override
	public void dispose()
	{
		super.dispose();

		if (this.map != null) {
			this.map.removePropertyChangeListener("editor", this.editListener);
			this.map = null;
		}
	}

	/*
	 * ON-DEMAND
	 */

	@Override
  public String getKey() { return "windows/mapsettings"; }

	/**
	 * Saves the state of this dialog.
	 *
	 * @param prefs the node in which to save everything
	 */
	@Override
	public void save(Preferences prefs)
    {
    /* Save the timestamp. */
		WindowPositioner.storeTimestamp(prefs);

		/* Save the panes. */
		savePanes(prefs);
	}

	/*
	 * Preferences View Management
	 */

	/**
	 * Returns the classpath-relative path of the resource list.
	 * This class has its own file.
	 */
	@Override
	protected String getPaneListResourcePath () {
		return "com/dalteren/resource/mapsettings";
	}

	/**
	 * Creates the pane named <tt>paneName</tt> using paneClass's
	 * single-argument constructor which accepts the current Map.
	 */
	@Override
	protected Component createPane (String paneName, Class<?> paneClass)
			throws NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException {

		// Each listed pane class needs a public constructor taking a Map. Otherwise
		// NoSuchMethodException is thrown.
		return (Component) paneClass.getConstructor(
				com.dalteren.intermapper.Map.class ).newInstance(this.map);
	}

	/**
	 * Called when a pane is shown. Does nothing.
	 */
	@Override
	protected void showingPref (Component comp)
	{
	}

	/*
	 * Listens for changes of the map editor: updates the OK button to
	 * whether the map is still being edited and closes the dialog.
	 */
	private class EditLockListener implements PropertyChangeListener, Runnable
	{
		private final AbstractButton button;

		EditLockListener(final AbstractButton ab) {
			this.button = ab;
		}

		@Override
		public void propertyChange(final PropertyChangeEvent e)
		{
			// Ignores editor changes once the dialog is hidden, disconnected or disposed.
			final IMConnection server = getConnection();
			if (isVisible()
				&& server != null
				&& server.isConnected()
				&& MapSettingsDialog.this.map != null) {

				if (EventQueue.isDispatchThread()) {
					run();
				} else {
					try {
						// Blocks the caller until the dialog has reacted. If that fails or is
						// interrupted, it is queued instead while the dialog is still shown.
						EventQueue.invokeAndWait(this);
					} catch (Throwable err) {
						if (isVisible()) EventQueue.invokeLater(this);
					}
				}
			}
		}

		@Override
		public void run()
		{
			final IMConnection server = getConnection();
			// Checked again because the state may change before the event thread runs this.
			if (isVisible()
				&& server != null
				&& server.isConnected()
				&& MapSettingsDialog.this.map != null
				&& MapSettingsDialog.this.map.isEnabled()) {

				if (!MapSettingsDialog.this.map.isEditing()) {
					String status = GUIResources.getText("errors", "You are no longer editing {0}.");
					OptionDialogFactory.showMessageDialog(MapSettingsDialog.this,
							MessageFormat.format(status, MapSettingsDialog.this.map.getName()),
							GUIResources.getText("errors", "You must be editing the map in order to change these settings."),
							GUIResources.getText("errors", "Map Settings"),
							JOptionPane.WARNING_MESSAGE);
				}

				this.button.setEnabled(MapSettingsDialog.this.map.isEditing());

				/* Close the dialog. */
				MapSettingsDialog.this.cancel.doClick();
			}
		}
	}

}
