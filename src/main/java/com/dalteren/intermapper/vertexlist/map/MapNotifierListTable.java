package com.dalteren.intermapper.vertexlist.map;

import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceNotifierListTable;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliEventUpdater;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;
import java.util.Collections;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public final class MapNotifierListTable extends DeviceNotifierListTable
	{
		public MapNotifierListTable(CIMDocPanel panel)
			{
				super(panel.getServer());
				mapPanel = panel;
				// Installs a disabled, empty model until a real map is set.
				setMap(null, null);
				addComponentListener(new ComponentAdapter()
				{
					public void componentShown(ComponentEvent e)
						{
							// Registration is triggered both on show and on being added to a
							// hierarchy; register() ignores repeats.
							register();
						}
				});
				addAncestorListener(new AncestorListener()
				{

					public void ancestorRemoved(AncestorEvent event)
						{
						}

					public void ancestorMoved(AncestorEvent event)
						{
						}

					public void ancestorAdded(AncestorEvent event)
						{
							register();
						}
				});
			}

		/**
		 * Sets the device list model of the given map on this table, and requests the default notify list
		 * from the server the first time a map is set.
		 */
		public void setMap(Object mapID, IMConnection server)
			{
				// The table is enabled only with a map ID and a connected server.
				setEnabled((mapID != null) && (server != null) && (server.isConnected()));
				TreeTableModel model = getTreeTableModel();
				if (model instanceof DefaultListTreeTableModel)
					{
						((DefaultListTreeTableModel) model).setListModel(MapDeviceListFactory.addDeviceListModel(mapID, server));
					}
				else
					{
						// This path installs a new default model; the map's list model is not
						// attached on this call.
						setModel(createDefaultTreeTableModel());
					}
				// Requested at most once per table. Calls with a null map ID, as from dispose, do
				// not use up the request.
				if (!calledGetDefaultNotifiers && (mapPanel != null) && (mapID != null) && (server != null))
					{
						calledGetDefaultNotifiers = true;
						server.getAttribute(mapID, null, "defaultnotifylist", null);
					}
			}

		/**
		 * Returns the ID of the panel's map, or <code>null</code> if there is no map.
		 */
		public Object getID()
			{
				Map m = mapPanel.getMap();
				// Comes from the panel's current map, not from the ID last passed to setMap.
				return (m != null) ? m.getID() : null;
			}

		public void dispose()
			{
				// Listeners come off while the panel's map is still reachable, then the model is
				// detached before the superclass disposes.
				deregister();
				setMap(null, null);
				super.dispose();
			}

		/**
		 * Only passes the notifier ID on when the panel has an enabled map with an ID.
		 *
		 * @param notifierID the ID of the notifier to add to the list
		 */
		public void setNotifierID(Object notifierID)
			{
				Map map = mapPanel.getMap();
				if (map != null && map.isEnabled() && getID() != null)
					{
						super.setNotifierID(notifierID);
					}
			}

		protected boolean isMapEditable(Object mapID)
			{
				boolean isEditable = false;
				if (mapID != null)
					{
						Map map = mapPanel.getMap();
						if (map != null)
							{
								Object ourID = map.getID();
								// Only the panel's own map counts as editable; null IDs never
								// match.
								isEditable = (ourID != null && ourID.equals(mapID));
							}
					}
				return isEditable;
			}

		private class UpdateListener implements KaliEventUpdater
			{

				/**
				 * Handles <code>KaliUpdate</code>s received from IMConnections.
				 */
				public void handleKaliUpdate(KaliUpdate update)
					{
						if (update.getType() == KaliUpdate.ATTRIBUTE_CHANGE)
							{
								String attribute = update.getAttributes().get("attribute");
								if (NOTIFYLIST_ATTRIBUTE.equals(attribute))
									{
										String device = update.getAttributes().get("device");
										// A null or empty device refreshes every vertex of the
										// map.
										synchronize(device);
									}
								else if (NOTIFYLIST_RESET.equals(attribute))
									{
										String device = null;
										String type = null;
										String t = update.getAttributes().get("device");
										// The reset type is forwarded only when the "device"
										// attribute is exactly "device". The refresh always covers
										// all vertices.
										type = (t != null && t.equals("device")) ? t : null;
										synchronize(device);
										if (type != null)
											{
												mapPanel.onResetNotifyListToDefault(type);
											}
									}
							}
					}

				public void register()
					{
						Map m = mapPanel.getMap();
						if (m != null)
							{
								// Listener keys are the attribute name plus "_device", and
								// deregister removes the same keys.
								m.addAttributeListener(NOTIFYLIST_ATTRIBUTE + "_device", this);
								m.addAttributeListener(NOTIFYLIST_RESET + "_device", this);
							}
					}

				public void deregister()
					{
						Map m = mapPanel.getMap();
						if (m != null)
							{
								m.removeAttributeListener(NOTIFYLIST_ATTRIBUTE + "_device");
								m.removeAttributeListener(NOTIFYLIST_RESET + "_device");
							}
					}

				/**
				 * Requests the notify lists of the specified device from the server and repaints the
				 * table on success. If the passed device is <code>null</code> or empty, then
				 * all devices in the map are queried.
				 *
				 * @param device the ID of the device to update or <code>null</code>
				 *               if all devices in map should update their server information
				 */
				private void synchronize(String device)
					{
						String attributeToQuery = NOTIFYLIST_ATTRIBUTE + "_device";
						Map m = mapPanel.getMap();
						// Requires the panel to have a map; m is dereferenced without a null
						// check.
						Collection<Object> targets = ((device == null) || (device.isEmpty())) ? m.getAllVertices() : Collections.singletonList((Object) device);
						connection.getAttribute(m.getID(), targets, NOTIFYLIST_ATTRIBUTE + "_device", new KaliEventResponder()
						{
							public final void handleKaliResponse(KaliResponse evt)
								{
									int responseCode = evt.getResponseCode();
									// Failed responses are ignored without repainting.
									if (responseCode == KaliResponse.OK)
										{ // success
											repaint();
										}
								}
						});
					}

			}

		private final UpdateListener updateListener = new UpdateListener();
		/**
		 * Guards register and deregister so the listeners are added and removed only once per
		 * transition.
		 */
		private boolean registered = false;
		private final CIMDocPanel mapPanel;

		/**
		 * Set once the default notify list has been requested from the server, so it is only requested once.
		 */
		private boolean calledGetDefaultNotifiers = false;

		private static final String NOTIFYLIST_ATTRIBUTE = "notifylist";

		private static final String NOTIFYLIST_RESET = "notifylist_reset";

		private void register()
			{
				if (!registered)
					{
						registered = true;
						updateListener.register();
					}

			}

		private void deregister()
			{
				if (registered)
					{
						registered = false;
						updateListener.deregister();
					}
			}

	}
