package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericPopupMenu;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.SerialModemParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.LocalizableString;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A class for editing the various paging services and subscribers.
 *
 * @see ModemPageSettings
 */
@SuppressWarnings("serial")
public class ModemPageSettingsDialog extends CGenericDialog implements
        MouseListener, ActionListener, FocusListener, ListSelectionListener,
        ListDataListener {

	//---------------------------------------------------------
	// Static Class Data
	//---------------------------------------------------------
	
	public static final Icon ICON_SERVICE = CUtils.getImageIcon("/com/dalteren/resource/modem_service.gif");
    public static final Icon ICON_SUBSCRIBER = CUtils.getImageIcon("/com/dalteren/resource/modem_subscriber.gif");
    
    /**
     * Compared against stored device IDs by its unlocalized value "None", ignoring case, while the
     * combo shows the localized text.
     */
    protected static final LocalizableString NONE = new LocalizableString("None", GUIResources.getText("label", "None"));
    
    /**
     * Menu text for the bits popup. "-" is a separator and a leading "(" marks a disabled heading
     * (see buildPopup). The two leading spaces belong to the item text: checkMenuItem matches "
     * 7" exactly, while handleBitsPopup trims before parsing.
     */
    protected static final String[] MODEM_BITS = {
    	"(Data Bits", "  7", "  8",
    	"-", "(Stop Bits", "  1", "  2",
    	"-", "(Parity", "  None", "  Even", "  Odd", "  Mark", "  Space",
    };
    
    /**
     * Each rate must stay in the form "<number> Baud" so handleSpeedPopup can parse it; for
     * example, "2400 Baud" gives 2400. The last entry must remain the "Any Speed" item: it does
     * not match and so sets baud 0, and updateSpeedPopup checks the last element whenever baud is
     * 0.
     */
    protected static final String[] MODEM_SPEEDS = {
    	"300 Baud", "1200 Baud", "2400 Baud", "4800 Baud", "9600 Baud",
    	"-", GUIResources.getText("label", "Any Speed"),
    };
    
    //---------------------------------------------------------
    // Member data
    //---------------------------------------------------------
    
    protected final JPopupMenu bitsPopup = new GenericPopupMenu();
    protected final JPopupMenu speedPopup = new GenericPopupMenu();
    
    protected final JTabbedPane tabPane = new JTabbedPane();
    
    protected final JPanel servicePane = new CGenericPanel(null);
    protected final JPanel subscriberPane = new CGenericPanel(null);
    
    protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));
    protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
    
    	// services list
    protected final DefaultListModel	serviceListModel = new DefaultListModel();
    protected final JList				serviceList = new JList(serviceListModel);
    protected final JTextField			serviceName = new GenericTextField(15);
    protected final JTextField			servicePhone = new GenericTextField(15);
    protected final JTextField			servicePassword = new GenericTextField(15);
    protected final JComboBox			serviceModemPort = new MinimumSizeComboBox();
    protected final JButton				serviceModemBits = new JButton(GUIResources.getText("button", "Bits"));
    protected final JButton				serviceModemSpeed = new JButton(GUIResources.getText("button", "Speed"));
    protected final JTextField			serviceModemInit = new GenericTextField(15);
    /**
     * Retries range from 0 to 10 with default 2, and the interval from 0 to 300 with default 10.
     * loadServicePane resets to the same defaults when no service is loaded.
     */
    protected final JSpinner			modemRetries = getSpinner(2, 0, 10, 1);
    protected final JSpinner			modemRetryInterval = getSpinner(10, 0, 300, 1);
    
    // subscribers list
    protected final DefaultListModel	subscriberListModel = new DefaultListModel();
    protected final JList				subscriberList = new JList(subscriberListModel);
    protected final JTextField			subscriberName = new GenericTextField(15);
    /**
     * Built on serviceListModel, so the combo shows the same services in the same order as the
     * services list.
     */
    protected final JComboBox			subscriberService = new JComboBox(new ListComboBoxModel(serviceListModel));
    protected final JTextField			subscriberPagerID = new GenericTextField(15);
    
    // saved components
    protected final JLabel subscriberLabel = new JLabel();
    protected final JLabel serviceLabel = new JLabel();
    
    protected JButton serviceAdd;
    protected JButton serviceRemove;
    protected JButton subscriberAdd;
    protected JButton subscriberRemove;
    
    // The settings given by the caller, updated when the user presses OK
    protected ModemPageSettings originalSettings;
    // The settings we are editing
    protected ModemPageSettings settings;
    
    protected ModemPageSettings.Service selectedService;
    protected ModemPageSettings.Subscriber selectedSubscriber;
    
    /**
     * Starts true, so any dismissal other than OK reports a cancel.
     */
    protected boolean cancelled = true;
    
    /**
     * The popup last shown by mousePressed, used to toggle it on the next press.
     */
    protected JPopupMenu currentPopup;
    
    protected IMConnection connection;
    
    //---------------------------------------------------------
    // Constructors
    //---------------------------------------------------------
    
    /**
     * Creates a new dialog for editing modem paging settings.
     *
     * @param	owner	the owner frame.
     * @param	settings	the modem page settings.
     */
    public ModemPageSettingsDialog(Frame owner, ModemPageSettings settings,
    		IMConnection connection) {
        super(owner, GUIResources.getText("title", "Modem Pager Settings"), true);
        init(settings, connection);
    }
    
    /**
     * Creates a new dialog for editing modem paging settings.
     *
     * @param	owner	the owner dialog.
     * @param	settings	the modem page settings.
     */
    public ModemPageSettingsDialog(Dialog owner, ModemPageSettings settings,
    		IMConnection connection) {
        super(owner, GUIResources.getText("title", "Modem Pager Settings"), true);
        init(settings, connection);
    }
    
    /**
     * Initializes the dialog.
     */
    protected void init(ModemPageSettings pageSettings,
    		IMConnection connection) {
        // initialize members
        settings = pageSettings;
        this.connection = connection;
        
        // build the UI.
        setModality(DOCUMENT_MODAL, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        
        // The panes must be built first. They create the add and remove buttons used by the
        // listener setup below, and they set the texts of the two labels whose sizes are matched
        // next.
        buildServicePane();
        buildSubscriberPane();
        
        // make both labels the same size so that they line up
        Dimension size = subscriberLabel.getPreferredSize();
        int width = size.width;
        size = serviceLabel.getPreferredSize();
        if (size.width < width) {
            size.width = width;
        }
        
        serviceLabel.setPreferredSize(size);
        serviceLabel.setMinimumSize(size);
        
        subscriberLabel.setPreferredSize(size);
        subscriberLabel.setMinimumSize(size);
        
        buildBitsPopup();
        buildSpeedPopup();
        
        // Tab order matters: checkSubscriberPaneEnabled addresses the subscribers tab as index 1
        // and the services tab as 0. Both tabs must exist before checkSubscriberPaneEnabled first
        // runs, which is when the settings are loaded.
        tabPane.add(GUIResources.getText("label", "Paging Services"), servicePane);
        tabPane.add(GUIResources.getText("label", "Paging Subscribers"), subscriberPane);

        JPanel contentPane = new CGenericPanel(new BorderLayout(0, 7));
        setContentPane(contentPane);
        contentPane.setBorder(BorderFactory.createEmptyBorder(7,10,7,10));
        contentPane.add(tabPane, BorderLayout.CENTER);
        Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
        layoutConfirmationButtons(buttonPanel, ok, cancel);
        contentPane.add(buttonPanel, BorderLayout.PAGE_END);
        getRootPane().setDefaultButton(ok);
        
        // add ourselves as a listener
        // list selection listeners
        serviceList.addListSelectionListener(this);
        subscriberList.addListSelectionListener(this);
        
        // list button listeners
        serviceAdd.addActionListener(this);
        serviceRemove.addActionListener(this);
        subscriberAdd.addActionListener(this);
        
        // subscriber service listener
        subscriberService.getModel().addListDataListener(this);
        
        subscriberRemove.addActionListener(this);
        
        // confirmation button listeners
        ok.addActionListener(this);
        cancel.addActionListener(this);
        
        // modem port combo box
        serviceModemPort.addActionListener(this);
        
        // assume the Escape button will always cancel
        initCancelButton(cancel);
        
        // set the settings data.
        setModemPageSettings(pageSettings);
        checkSubscriberPaneEnabled();
        
        // need to know if anything modem related is clicked
        serviceModemBits.addMouseListener(this);
        serviceModemSpeed.addMouseListener(this);
        
        // need to know if focus goes away to save data
        serviceName.addFocusListener(this);
        subscriberName.addFocusListener(this);
        
        // request the list of modem ports from the server
        refresh();
        
        pack();
    }
    
    /* (non-Javadoc)
     * @see java.awt.Component#getMinimumSize()
     */
    public Dimension getMinimumSize() {
        // The dialog cannot be made smaller than its packed size.
        return getPreferredSize();
    }
    
    /* (non-Javadoc)
     * @see java.awt.Window#dispose()
     */
    public void dispose() {
    	// release references to avoid memory leaks
    	serviceList.removeListSelectionListener(this);
    	subscriberList.removeListSelectionListener(this);
    	
    	settings = null;
    	connection = null;
    	
    	serviceListModel.clear();
    	subscriberListModel.clear();
    	
        super.dispose();
    }
    
    /**
     * Returns <CODE>true</CODE> if the user cancelled the dialog. This method
     * should be invoked once the dialog is dismissed. <CODE>true</CODE> is
     * returned if the user clicked <STRONG>Cancel</STRONG> or clicked the dialog
     * close gadget<IMG SRC="{@docRoot}/com/dalteren/resource/close.gif">.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Changes the modem page settings. The original settings are changed
     * when the user presses the <STRONG>OK</STRONG> button, so the caller
     * should be careful not to change the object in the meantime.
     */
    public void setModemPageSettings(ModemPageSettings s) {
        originalSettings = s;
        // just incase, copy the settings so that the original is not changed
        // if the caller still holds a reference to the original object.
        settings = new ModemPageSettings(s);
            // load the services
        serviceListModel.clear();
        Iterator<ModemPageSettings.Service> itr = settings.serviceIterator();
        while (itr.hasNext()) {
            serviceListModel.addElement(itr.next());
        }
        
            // load the subscribers
        subscriberListModel.clear();
        Iterator<ModemPageSettings.Subscriber> itr2 = settings.subscriberIterator();
        while (itr2.hasNext()) {
            subscriberListModel.addElement(itr2.next());
        }
        
        // Selecting row 0 fires valueChanged, which loads the first service or subscriber into its
        // pane. With an empty list, the pane stays disabled.
        if (serviceListModel.size() > 0) {
            serviceList.setSelectedIndex(0);
        }
        if (subscriberListModel.size() > 0) {
            subscriberList.setSelectedIndex(0);
        }
    }

	/**
	 * Changes the list of available serial devices to the given list.
	 */
	public void setSerialModemDevices( List<?> modemList) {
		// remove the listener to avoid events
		boolean wasEnabled = serviceModemPort.isEnabled();
		serviceModemPort.removeActionListener(this);
		serviceModemPort.removeAllItems();
		
		List<Object> list = new ArrayList<Object>(20);
		// Index 0 is never a port: it holds the "No modem found." text when the server lists
		// nothing, and otherwise NONE followed by a separator. saveServicePane and
		// updateModemInitString treat index 0 as no port.
		if (modemList == null || modemList.isEmpty()) {
			list.add(GUIResources.getText("label", "No modem found."));
			
			// italicize
    		Font f = serviceModemPort.getFont();
    		if ((f.getStyle() & Font.ITALIC) == 0) {
        		f = f.deriveFont(Font.ITALIC);
        		serviceModemPort.setFont(f);
    		}
		} else {
			list.add(NONE);
			list.add(GenericComboBoxModel.SEPARATOR);
			
			for (Iterator<?> itr = modemList.iterator(); itr.hasNext(); ) {
				list.add(itr.next());
			}
			
			// put in normal font
    		Font f = serviceModemPort.getFont();
    		if (f.getStyle() != Font.PLAIN) {
        		f = f.deriveFont(Font.PLAIN);
        		serviceModemPort.setFont(f);
    		}
		}
		
		ComboBoxModel model = new GenericComboBoxModel(list);
		serviceModemPort.setModel(model);
		
		// Restores the enabled state captured before the model swap. That state follows whether a
		// service is loaded.
		serviceModemPort.setEnabled(wasEnabled);
		
		// reselect the validated model ID
		if (selectedService != null) {
			Object deviceID = selectedService.getDeviceID();
			// Stored IDs are matched to the NONE entry by its unlocalized value, ignoring case, so
			// a saved "none" selects it.
			if (NONE.getValue().equalsIgnoreCase(deviceID.toString())) {
				deviceID = NONE;
			}
			model.setSelectedItem(deviceID);
		}
		
		// add the listener back again
		serviceModemPort.addActionListener(this);
	}
    
    public void refresh() {
    	// Set a wait cursor to indicate that more information is on the way.
    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The listener is constructed, and so registers its tag parser on the connection, before
		// getProperty sends the request. SerialModemListener clears the wait cursor on every
		// response, whatever the code.
		connection.getProperty("serialmodemdevices", new SerialModemListener(this, connection), false);
    }
    
    //---------------------------------------------------------
    // Event Handling
    //---------------------------------------------------------
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        
        if (src == serviceAdd) {
            doAddService();
        } else if (src == serviceRemove) {
            doRemoveService();
        } else if (src == subscriberAdd) {
            doAddSubscriber();
        } else if (src == subscriberRemove) {
            doRemoveSubscriber();
        } else if (src == ok) {
            doEndDialog(true);
        } else if (src == cancel) {
            doEndDialog(false);
        } else if (src == serviceModemPort) {
            handleModemPort();
        } else if (src instanceof JCheckBoxMenuItem){
        	// this is either the bits or the speed 
        	
        	JCheckBoxMenuItem item = (JCheckBoxMenuItem) src;
        	// Both popups share this listener, so their items are told apart by which popup
        	// contains them.
        	if (bitsPopup.getComponentIndex(item) >= 0) {
        		handleBitsPopup(item);
        	} else if (speedPopup.getComponentIndex(item) >= 0) {
        		handleSpeedPopup(item);
        	}
        }
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    public void focusGained(FocusEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    public void focusLost(FocusEvent e) {
        // Temporary focus loss, such as switching windows, does not save. Saving with keepSelected
        // keeps the edited entry selected even if its new name moves it in the list.
        if (!e.isTemporary()) {
            if (e.getSource() == serviceName) {
                // the user moved away from the service name field.
                saveServicePane(true);
            } else if (e.getSource() == subscriberName) {
                // the user moved away from the subscriber name field.
                saveSubscriberPane(true);
            }
        }
    }


    /* (non-Javadoc)
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            if (e.getSource() == serviceList) {
                // the user changed the selected service
                ModemPageSettings.Service svc = (ModemPageSettings.Service)serviceList.getSelectedValue();
                saveServicePane(false);
                loadServicePane(svc);
            } else if (e.getSource() == subscriberList) {
                // the user changed the selected subscriber
                ModemPageSettings.Subscriber sub = (ModemPageSettings.Subscriber)subscriberList.getSelectedValue();
                saveSubscriberPane(false);
                loadSubscriberPane(sub);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {
    	Component source = (Component) e.getSource();
    	
    	// Presses on a disabled button are ignored, so no popup opens while no service is loaded.
    	if (source.isEnabled()) {
	    	// Pressing the same button while its popup is open closes it without reopening it. A
	    	// popup that is already hidden counts as no popup, so the next press opens it again.
	    	JPopupMenu oldPopup = currentPopup;
	    	if (oldPopup != null) {
	    		if (oldPopup.isVisible()) {
	    			oldPopup.setVisible(false);
	    		} else {
	    			oldPopup = null;
	    		}
	    	}
	    	
	    	if (source == serviceModemBits) {
	    		currentPopup = bitsPopup;
	    		updateBitsPopup();
	    	} else if (source == serviceModemSpeed) {
	    		currentPopup = speedPopup;
	    		updateSpeedPopup();
	    	}
	    	
	    	if (oldPopup == currentPopup) {
	    		// the old popup won't be visible
	    		currentPopup = null;
	    	} else if (currentPopup != null) {
		    	// The popup is placed just below the pressed button, in screen coordinates.
		    	Dimension d = source.getSize();
		    	Point p = source.getLocationOnScreen();
		    	p.translate(0, d.height);

		    	currentPopup.setInvoker(servicePane);
		    	currentPopup.setLocation(p.x, p.y);
			
		    	currentPopup.setVisible(true);
	    	}
    	}
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e) {
    }

    /* (non-Javadoc)
     * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
     */
    public void intervalAdded(ListDataEvent e) {
    	// The service combo is enabled once it holds two or more services. With one, it keeps
    	// whatever state enableSubscriberPane gave it.
    	checkSubscriberPaneEnabled();
    	// enable the subscriber combo box if there's more than one choice
    	if (subscriberService.getItemCount() >= 2) {
    		subscriberService.setEnabled(true);
    	}
    }

    /* (non-Javadoc)
     * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
     */
    public void intervalRemoved(ListDataEvent e) {
    	checkSubscriberPaneEnabled();
    	
    	// grey the subscriber combo box if there's no choices.
    	int numServices = subscriberService.getItemCount();
    	if (numServices == 0) {
    		// a service was removed and it is the only one left.
    		subscriberService.setSelectedIndex(-1);
    		subscriberService.setEnabled(false);
    	} else {
    		ModemPageSettings.Service service = (ModemPageSettings.Service)subscriberService.getSelectedItem();
    		if (service != null && settings.indexOfService(service) < 0) {
    			// the selected service doesn't exist in the settings so assume the
    			// list selection was removed.
    			subscriberService.setSelectedIndex(0);
    		}
    		// check that all subscribers have a service that exists. If the service
    		// that they were using was deleted then assign them to the default service
    		// (first one in the list)
    		checkSubscribersServices();
    	}
    }
    
    /**
     * Ensures that the all subscribers have a service in the current settings.
     * If a subscriber has no service, or it is a deleted service, it is assigned
     * the default, the first service on the list.
     */
    protected void checkSubscribersServices() {
    	// grab the default service
		ModemPageSettings.Service defaultService;
		// With no services, subscribers keep their current service even if it has been removed.
		if (serviceListModel.getSize() > 0) {
			defaultService = settings.nthService(0);
		} else {
			// no services so default can't be used
			defaultService = null;
		}
		if (defaultService != null) {
			// go through each subscriber and check if their service is still
			// in the list of available services. If not then reset their service
			// to the default one.
			for (Iterator<ModemPageSettings.Subscriber> itr = settings.subscriberIterator(); itr.hasNext(); ) {
				ModemPageSettings.Subscriber subscriber = itr.next();
				ModemPageSettings.Service service = subscriber.getService();
				if (service == null || settings.indexOfService(service) < 0) {
					subscriber.setService(defaultService);
				}
			}
		}
    }

    /* (non-Javadoc)
     * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
     */
    public void contentsChanged(ListDataEvent e) {
    	checkSubscriberPaneEnabled();
    }
    
    /**
     * Enables the subscriber tab if there's at least one service or subscriber.
     */
    protected void checkSubscriberPaneEnabled() {
    	// Subscribers can only be added while a service exists. The tab stays enabled as long as
    	// subscribers remain, so they can still be edited or removed.
    	boolean hasService = subscriberService.getItemCount() > 0;
    	tabPane.setEnabledAt(1, hasService || subscriberListModel.getSize() > 0);
    	
    	// if the subscriber pane is not enabled, display the service pane
    	if (! tabPane.isEnabledAt(1)) {
    		tabPane.setSelectedIndex(0);
    	}
    	
    	subscriberAdd.setEnabled(hasService);
    }
    
    //---------------------------------------------------------
    // Implementation
    //---------------------------------------------------------
    
    protected void buildServicePane() {
        GroupLayout layout = new GroupLayout(servicePane);
        servicePane.setLayout(layout);
        
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        
        // build the components
        Dimension prefSize = new Dimension(120, 140);
        JScrollPane scroller = new GenericScrollPane(serviceList, 
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setPreferredSize(prefSize);
        scroller.setMinimumSize(prefSize);
        
        // we need a panel to put the buttons in otherwise things don't
        // line up nicely if the scrollpane is too small vertically to
        // show all the components in the list.
        Box scrollerPane = new Box(BoxLayout.PAGE_AXIS);
        scrollerPane.add(scroller);
        
        serviceLabel.setText(GUIResources.getText("label", "Available Services:"));
        
        JLabel serviceNameLabel = new JLabel(GUIResources.getText("label", "Name:"));
        serviceNameLabel.setLabelFor(serviceName);
        
        JLabel servicePhoneLabel = new JLabel(GUIResources.getText("label", "Telephone:"));
        servicePhoneLabel.setLabelFor(servicePhone);
        
        JLabel servicePasswordLabel = new JLabel(GUIResources.getText("label", "Password:"));
        servicePasswordLabel.setLabelFor(servicePassword);
        
        JLabel serviceModemPortLabel = new JLabel(GUIResources.getText("label", "Modem Port:"));
        serviceModemPortLabel.setLabelFor(serviceModemPort);

        JLabel serviceModemLabel = new JLabel(GUIResources.getText("label", "Connection:"));
        serviceModemLabel.setLabelFor(serviceModemBits);
        
        JLabel serviceModemInitLabel = new JLabel(GUIResources.getText("label", "Init String:"));
        serviceModemInitLabel.setLabelFor(serviceModemInit);
        
        JLabel serviceRetriesLabel = new JLabel(GUIResources.getText("label", "Retries:"));
        serviceRetriesLabel.setLabelFor(modemRetries);

        JLabel serviceRetryIntervalLabel = new JLabel(GUIResources.getText("label", "Retry Interval:"));
        serviceRetryIntervalLabel.setLabelFor(modemRetryInterval);
        
        // add/remove buttons
        ListToolBar listToolbar = new ListToolBar(5);
        serviceAdd = listToolbar.addButton(IconFactory.getAddIcon());
        serviceRemove = listToolbar.addButton(IconFactory.getDeleteIcon());
        listToolbar.addFiller();
        listToolbar.useAttachedBorder(scroller);
        scrollerPane.add(listToolbar);
        
        // filler labels
        JLabel emptyLabel = new JLabel();
        JLabel retryIntervalPrefix = new JLabel();
        JLabel retryIntervalSuffix = new JLabel();
        
        layout.setHorizontalGroup(layout.createSequentialGroup()
    		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
				.addComponent(serviceLabel)
				.addComponent(scrollerPane))
    		.addGap(16)  // separate left and right hand sides
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
				.addComponent(serviceNameLabel)
				.addComponent(servicePhoneLabel)
				.addComponent(servicePasswordLabel)
				.addComponent(serviceModemPortLabel)
				.addComponent(serviceModemLabel)
				.addComponent(serviceModemInitLabel)
				.addComponent(serviceRetriesLabel))
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, true)
				.addComponent(serviceName)
				.addComponent(servicePhone)
				.addComponent(servicePassword)
				.addComponent(serviceModemPort)
				.addGroup(layout.createSequentialGroup()
					.addComponent(serviceModemBits)
					.addComponent(serviceModemSpeed))
				.addComponent(serviceModemInit)
				.addGroup(layout.createSequentialGroup()
					.addComponent(modemRetries)
					.addComponent(emptyLabel)
					.addComponent(serviceRetryIntervalLabel)
					.addComponent(modemRetryInterval)
					.addGap(0)
					.addComponent(retryIntervalPrefix)
					.addGap(0)
					.addComponent(retryIntervalSuffix))));
    		
        layout.setVerticalGroup(layout.createSequentialGroup()
			.addComponent(serviceLabel)
			.addGroup(layout.createParallelGroup()
				.addComponent(scrollerPane)
				.addGroup(layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(serviceNameLabel)
						.addComponent(serviceName))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(servicePhoneLabel)
						.addComponent(servicePhone))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(servicePasswordLabel)
						.addComponent(servicePassword))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(serviceModemPortLabel)
						.addComponent(serviceModemPort))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(serviceModemLabel)
						.addComponent(serviceModemBits)
						.addComponent(serviceModemSpeed))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(serviceModemInitLabel)
						.addComponent(serviceModemInit))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(serviceRetriesLabel)
						.addComponent(modemRetries)
						.addComponent(emptyLabel)
						.addComponent(serviceRetryIntervalLabel)
						.addComponent(modemRetryInterval)
						.addComponent(retryIntervalPrefix)
						.addComponent(retryIntervalSuffix)))));
		
		// honor visibility so that the labels will align when AutoLayout is used.
		layout.setHonorsVisibility(retryIntervalPrefix, true);
		layout.setHonorsVisibility(retryIntervalSuffix, true);
		
		// the speed and bits buttons are exactly the same size
		layout.linkSize(new Component[]{serviceModemBits, serviceModemSpeed});
		
		// on OS X, the buttons need to look like component and JButtons usually have this as false.
		serviceModemBits.setContentAreaFilled(!CUtils.isMac);
		serviceModemSpeed.setContentAreaFilled(!CUtils.isMac);
		
		modemRetryInterval.addChangeListener(new RetryIntervalListener(modemRetryInterval, retryIntervalPrefix, retryIntervalSuffix));
		
		// use GenericComboBox's built-in support for separators.
		((GenericComboBox)serviceModemPort).setUseSeparator(true);
		// The combo starts with only NONE until the server's device list arrives through
		// setSerialModemDevices.
		serviceModemPort.addItem(NONE);

		// monospace init string to make it easier to read.
		Font initFont = serviceModemInit.getFont();
		serviceModemInit.setFont(new Font("Monospaced", Font.PLAIN, initFont.getSize()));
        
		// Other default settings
        servicePane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serviceList.setCellRenderer(new IconListCellRenderer(ICON_SERVICE));
        // The pane starts disabled; loading a service enables it.
        enableServicePane(false);
        // Icon opacity fix
        servicePane.setOpaque(false);
        serviceAdd.setOpaque(false);
        serviceRemove.setOpaque(false);
        if (CUtils.isMac) {
        	String type;
            if (CUtils.isMac_10_5) {
            	type = "square";
			} else {
				type = "toolbar";
			}
            
            serviceModemBits.putClientProperty("JButton.buttonType", type);
            serviceModemSpeed.putClientProperty("JButton.buttonType", type);
            // Mac OS X needs the opaque flag set explicitly
            serviceModemBits.setOpaque(false);
            serviceModemSpeed.setOpaque(false);
            // only opaque controls that have been customized work in a light
            // weight panels that utilize setOpaque(false).
            serviceModemPort.setOpaque(false);
            modemRetries.setOpaque(false);
            modemRetryInterval.setOpaque(false);
        }
        
        // tooltips
        serviceAdd.setToolTipText(GUIResources.getText("tooltip", "Add new service"));
        serviceRemove.setToolTipText(GUIResources.getText("tooltip", "Remove service"));
        serviceName.setToolTipText(GUIResources.getText("tooltip", "Enter service name"));
        servicePhone.setToolTipText(GUIResources.getText("tooltip", "Enter service phone number"));
        servicePassword.setToolTipText(GUIResources.getText("tooltip", "Enter service password"));
        serviceModemPort.setToolTipText(GUIResources.getText("tooltip", "Choose modem port"));
        serviceModemBits.setToolTipText(GUIResources.getText("tooltip", "Choose communication format"));
        serviceModemSpeed.setToolTipText(GUIResources.getText("tooltip", "Choose modem baud rate"));
        serviceModemInit.setToolTipText(GUIResources.getText("tooltip", "Enter modem initialization string"));
        modemRetries.setToolTipText(GUIResources.getText("tooltip", "Choose number of connection attempts"));
        modemRetryInterval.setToolTipText(GUIResources.getText("tooltip", "Choose time to wait between connection attempts"));
        
    }
    
    protected void buildSubscriberPane() {
        GroupLayout layout = new GroupLayout(subscriberPane);
        subscriberPane.setLayout(layout);
        
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        
        // build the components
        Dimension prefSize = new Dimension(120, 140);
        JScrollPane scroller = new GenericScrollPane(subscriberList, 
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setPreferredSize(prefSize);
        scroller.setMinimumSize(prefSize);
        
        // we need a panel to put the buttons in otherwise things don't
        // line up nicely if the scrollpane is too small vertically to
        // show all the components in the list.
        Box scrollerPane = new Box(BoxLayout.PAGE_AXIS);
        scrollerPane.add(scroller);
        
        subscriberLabel.setText(GUIResources.getText("label", "Available Subscribers:"));
        
        JLabel subscriberNameLabel = new JLabel(GUIResources.getText("label", "Name:"));
        subscriberNameLabel.setLabelFor(subscriberName);
        
        JLabel subscriberServiceLabel = new JLabel(GUIResources.getText("label", "Service:"));
        subscriberServiceLabel.setLabelFor(subscriberService);
        
        JLabel subscriberPagerIDLabel = new JLabel(GUIResources.getText("label", "Pager ID:"));
        subscriberPagerIDLabel.setLabelFor(subscriberPagerID);
        
        // add/remove buttons
        ListToolBar listToolbar = new ListToolBar(5);
        subscriberAdd = listToolbar.addButton(IconFactory.getAddIcon());
        subscriberRemove = listToolbar.addButton(IconFactory.getDeleteIcon());
        listToolbar.addFiller();
        listToolbar.useAttachedBorder(scroller);
        scrollerPane.add(listToolbar);

        layout.setHorizontalGroup(layout.createSequentialGroup()
    		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
				.addComponent(subscriberLabel)
				.addComponent(scrollerPane))
    		.addGap(16)  // separate left and right hand sides
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
				.addComponent(subscriberNameLabel)
				.addComponent(subscriberServiceLabel)
				.addComponent(subscriberPagerIDLabel))
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, true)
				.addComponent(subscriberName)
				.addComponent(subscriberService)
				.addComponent(subscriberPagerID)));
    		
        layout.setVerticalGroup(layout.createSequentialGroup()
			.addComponent(subscriberLabel)
			.addGroup(layout.createParallelGroup()
				.addComponent(scrollerPane)
				.addGroup(layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(subscriberNameLabel)
						.addComponent(subscriberName))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(subscriberServiceLabel)
						.addComponent(subscriberService))
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
						.addComponent(subscriberPagerIDLabel)
						.addComponent(subscriberPagerID)))));
		
		subscriberPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        subscriberList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        subscriberList.setCellRenderer(new IconListCellRenderer(ICON_SUBSCRIBER));
        enableSubscriberPane(false);
        subscriberPane.setOpaque(false);
        
        if (CUtils.isMac) {
        	// Mac OS X needs the opaque flag set explicitly
        	subscriberService.setOpaque(false);
        }
        
        // tooltips
        subscriberAdd.setToolTipText(GUIResources.getText("tooltip", "Add new subscriber"));
        subscriberRemove.setToolTipText(GUIResources.getText("tooltip", "Remove selected subscriber"));
        subscriberName.setToolTipText(GUIResources.getText("tooltip", "Enter user name"));
        subscriberService.setToolTipText(GUIResources.getText("tooltip", "Choose service"));
        subscriberPagerID.setToolTipText(GUIResources.getText("tooltip", "Enter pager ID"));
    }
    
    protected void buildBitsPopup() {
        buildPopup(bitsPopup, MODEM_BITS);
    }
    
    protected void buildSpeedPopup() {
        buildPopup(speedPopup, MODEM_SPEEDS);
    }
    
    // "-" adds a separator, a leading "(" adds a disabled heading,
    // anything else becomes a check box item.
    protected void buildPopup(JPopupMenu popup, String[] items) {
    	if (popup instanceof GenericPopupMenu) {
    		((GenericPopupMenu)popup).setDisposeOnRemoval(false);
    	}
    	
    	for (int i = 0; i < items.length; i++) {
    		String s = items[i];
    		if (s.equals("-")) {
    			popup.addSeparator();
    		} else if (s.startsWith("(")) {
    			JMenuItem mi = popup.add(s.substring(1));
    			mi.setEnabled(false);
    		} else {
    			JCheckBoxMenuItem item = new JCheckBoxMenuItem(s);
        	    item.addActionListener(this);
        		popup.add(item);
    		}
    	}
        popup.setLightWeightPopupEnabled(false);
    }
    
    //---------------------------------------------------------
    // Service methods
    //---------------------------------------------------------

    public String getServiceName() {
        return serviceName.getText();
    }
    
    
    protected void loadServicePane(ModemPageSettings.Service svc) {
        if (svc != null) {
            enableServicePane(true);
            serviceName.setText(svc.getName());
            servicePhone.setText(svc.getPhone());
            servicePassword.setText(svc.getPassword());
            serviceModemInit.setText(svc.getModemInit());
            modemRetries.setValue(svc.getRetries());
            modemRetryInterval.setValue(svc.getRetryInterval());

            // An empty device ID selects the first entry, NONE or the "No modem found." text.
            if (svc.getDeviceID().length() > 0) {
            	Object deviceID = svc.getDeviceID();
            	// select the correct modem ID.
    			if (NONE.getValue().equalsIgnoreCase(deviceID.toString())) {
    				deviceID = NONE;
    			}
    			
	            serviceModemPort.setSelectedItem(deviceID);
            } else {
	            serviceModemPort.setSelectedIndex(0);
            }
            
            // select the name so that the user doesn't need to click on the
            // field before typing in a new name.
            serviceName.grabFocus();
            serviceName.selectAll();
        } else {
            serviceName.setText("");
            servicePhone.setText("");
            servicePassword.setText("");
            serviceModemInit.setText("");
            modemRetries.setValue(new Integer(2));
            modemRetryInterval.setValue(new Integer(10));
            
            enableServicePane(false);
        }
        // selectedService is assigned only after the fields are filled. Callers clear it first
        // through saveServicePane(false), so an action event from setSelectedItem on the port
        // combo finds no service in handleModemPort and cannot overwrite this service's device ID
        // or init string.
        selectedService = svc;
    }
    
    protected void saveServicePane(boolean keepSelected) {
        if (selectedService != null) {
        	// the selectedService variable must be used later on...
            ModemPageSettings.Service svc = selectedService;
            // With keepSelected false, the pane is detached from the service before the list is
            // touched, so the caller can load another one.
            if (! keepSelected) {
                selectedService = null;
            }
            svc.setName(serviceName.getText());
            svc.setPhone(servicePhone.getText());
            svc.setPassword(servicePassword.getText());
            svc.setModemInit(serviceModemInit.getText());
            svc.setRetries(((Number)modemRetries.getValue()).intValue());
            svc.setRetryInterval(((Number)modemRetryInterval.getValue()).intValue());
            
            // Index 0 is NONE or the "No modem found." text, so the device ID is only written here
            // for later entries. Choosing NONE is stored by handleModemPort instead.
            if (serviceModemPort.getSelectedIndex() > 0) {
            	// the combo box must have something to the right of the separator
            	Object modemport = serviceModemPort.getSelectedItem();
				if (modemport instanceof LocalizableString) {
					modemport = ((LocalizableString) modemport).getValue();
				}
				svc.setDeviceID(modemport.toString());
            }
            
            // update the list 
            int idx = settings.updateService(svc);
            // A non-negative index from updateService is used as the service's row. The selection
            // listener is detached meanwhile so the replacement is not handled as a user selection
            // and saved again.
            if (idx >= 0) {
                // replace at the new index, preserving the selection.
                // temporarily remove the listener so that trying to restore the
                // selected value by update event is not catched by this dialog
                serviceList.removeListSelectionListener(this);
                int oldIdx = serviceListModel.indexOf(svc);
                if (oldIdx >= 0 && oldIdx != idx) {
                    // move the existing entry rather than overwriting another row
                    serviceListModel.remove(oldIdx);
                    serviceListModel.insertElementAt(svc, idx);
                } else {
                    serviceListModel.set(idx, svc);
                }
                if (keepSelected) {
                    serviceList.setSelectedIndex(idx);
                }
                // re-add the listener back in so that selections will be processed.
	            serviceList.addListSelectionListener(this);
            } else {
                // change the value in place
                idx = settings.indexOfService(svc);
                serviceListModel.set(idx, svc);
            }
        }
    }
    
    /**
     * The remove button obeys one rule: the last service cannot be removed while any subscriber
     * exists. With 1 service and 2 subscribers it is disabled; with 2 services it is enabled.
     */
    protected void enableServicePane(boolean enable) {
        serviceName.setEnabled(enable);
        servicePhone.setEnabled(enable);
        servicePassword.setEnabled(enable);
        serviceModemPort.setEnabled(enable);
        serviceModemBits.setEnabled(enable);
        serviceModemSpeed.setEnabled(enable);
        serviceModemInit.setEnabled(enable);
        modemRetries.setEnabled(enable);
        modemRetryInterval.setEnabled(enable);
        
        // cant delete the last service if there's been a subscriber.
        serviceRemove.setEnabled(enable && (serviceListModel.getSize() > 1 || subscriberListModel.getSize() == 0));
    }
    
    
    //---------------------------------------------------------
    // Subscriber methods
    //---------------------------------------------------------
    
    protected void loadSubscriberPane(ModemPageSettings.Subscriber sub) {
        if (sub != null) {
            enableSubscriberPane(true);
            subscriberName.setText(sub.getName());
            subscriberPagerID.setText(sub.getPagerID());
            int idx = settings.indexOfService(sub.getService());
            // the subscriber's service may not be found, for example if the
            // saved settings have been changed by another user.
            if (idx < 0) {
            	// Any negative index becomes -1, which clears the combo's selection rather than
            	// showing a wrong service.
            	idx = -1;
            }
            
            subscriberService.setSelectedIndex(idx);
            
            // select the name so that the user doesn't need to click on the
            // field before typing in a new name.
            subscriberName.grabFocus();
            subscriberName.selectAll();
        } else {
            subscriberName.setText("");
            subscriberPagerID.setText("");
        	// setSelectedIndex(0) throws on an empty combo, hence the count check.
        	if (subscriberService.getItemCount() > 0) {
        		subscriberService.setSelectedIndex(0);
        	}
        	
        	enableSubscriberPane(false);
        }
        selectedSubscriber = sub;
    }
    
    protected void saveSubscriberPane(boolean keepSelected) {
        if (selectedSubscriber != null) {
            ModemPageSettings.Subscriber sub = selectedSubscriber;
            if (! keepSelected) {
                selectedSubscriber = null;
            }
            
            boolean nameChanged = sub.setName(subscriberName.getText());
            sub.setPagerID(subscriberPagerID.getText());
            
        	ModemPageSettings.Service svc = null;
        	int idx = subscriberService.getSelectedIndex();
        	// The combo lists serviceListModel, whose order is taken to match settings, so its
        	// index maps straight to nthService. With nothing selected, a null service is stored;
        	// doEndDialog replaces it on OK.
        	if (idx >=  0) {
        		svc = settings.nthService(idx);
        	}
        	sub.setService(svc);
        	
        	// only update the settings and the list UI if the name has changed.
        	// this will avoid constantly shuffling the list item out from under
        	// the cursor while changing the selection when the name isn't changed.
        	if (nameChanged && settings != null) {
	            // update the list data
	            idx = settings.updateSubscriber(sub);
	            if (idx >= 0) {
	                // temporarily remove the listener so that trying to restore the
	                // selected value by update event is not catched by this dialog
	            	subscriberList.removeListSelectionListener(this);
		            // Removing and reinserting moves the existing entry rather than adding a
		            // second copy.
		            subscriberListModel.removeElement(sub);
		            subscriberListModel.insertElementAt(sub, idx);
		            if (keepSelected) {
		                subscriberList.setSelectedIndex(idx);
		            }
		            // re-add the listener back in so that selections will be processed.
		            subscriberList.addListSelectionListener(this);
	            } else {
                    idx = settings.indexOfSubscriber(sub);
                    subscriberListModel.set(idx, sub);
	            }
        	}
        }
    }
    
    protected void enableSubscriberPane(boolean enable) {
        subscriberName.setEnabled(enable);
        subscriberService.setEnabled(enable);
        subscriberPagerID.setEnabled(enable);
        subscriberRemove.setEnabled(enable);
    }

    
    //---------------------------------------------------------
    
    /**
     * Adds a new ModemPageService.
     */
    protected void doAddService() {
        ModemPageSettings.Service svc = settings.addService(uniqueServiceName());
        
        // The settings decide the new service's position. Selecting it fires valueChanged, which
        // saves the previous service and loads this one; handleModemPort then stores the shown
        // port and fills the init string.
        int idx = settings.indexOfService(svc);
        serviceListModel.insertElementAt(svc, idx);
        serviceList.setSelectedIndex(idx);
        
        // populate the init string for the new service.
        handleModemPort();
    }
    
    /**
     * Removes the current ModemPageService.
     */
    protected void doRemoveService() {
        if (selectedService != null) {
            ModemPageSettings.Service svc = selectedService;
            // Cleared before removal so that the selection change caused by removeElement does not
            // save the pane fields into the removed service.
            selectedService = null;
            
            settings.removeService(svc);
            serviceListModel.removeElement(svc);
        }
    }
    
    /**
     * Adds a new ModemPageUser.
     */
    protected void doAddSubscriber() {
        ModemPageSettings.Subscriber sub = settings.addSubscriber(uniqueSubscriberName());
        // The settings decide the position. Selecting the row loads the new subscriber into the
        // pane after saving the previous one.
        int idx = settings.indexOfSubscriber(sub);
        subscriberListModel.insertElementAt(sub, idx);
        subscriberList.setSelectedIndex(idx);
        
        // The subscriber count just changed, so the service remove rule from enableServicePane
        // is recomputed.
        serviceRemove.setEnabled(serviceName.isEnabled() && (serviceListModel.getSize() > 1 || subscriberListModel.getSize() == 0));
    }
    
    /**
     * Removes the current ModemPageUser.
     */
    protected void doRemoveSubscriber() {
        if (selectedSubscriber != null) {
            ModemPageSettings.Subscriber sub = selectedSubscriber;
            // Cleared first for the same reason as in doRemoveService: the selection event from
            // removeElement must not save into the removed subscriber.
            selectedSubscriber = null;
            settings.removeSubscriber(sub);
            subscriberListModel.removeElement(sub);
            
            // The subscriber count just changed, so the service remove rule from enableServicePane
            // is recomputed. serviceName's enabled state stands for whether a service is loaded.
            serviceRemove.setEnabled(serviceName.isEnabled() && (serviceListModel.getSize() > 1 || subscriberListModel.getSize() == 0));
      
        }
    }


    /**
     * Ends the current dialog, saving the new UI information if
     * <STRONG>fSuccess</STRONG> is true.
     */
    protected void doEndDialog(boolean fSuccess) {
        // Only OK writes back. Both panes are saved first so edits still in the fields are kept,
        // and subscribers are reassigned before the copy into the caller's object. Cancel and the
        // close gadget leave originalSettings untouched.
        if (fSuccess) {
            // the user pressed the OK button. Save the data.
            saveServicePane(false);
            saveSubscriberPane(false);
        	
            // make sure all subscribers have a service and it is a currently
            // defined one.
            checkSubscribersServices();
            
            // copy back the data into the object that the dialog user knows
            // about, not the local copy of it.
            originalSettings.copySettings(settings);
            cancelled = false;
        }

        setVisible(false);
        dispose();
    }
    
    /**
     * Called when the port combo fires an action, and after a service is added. Nothing happens
     * while no service is selected.
     */
    protected void handleModemPort() {
        if (selectedService != null) {
    		// This must run before the device ID is stored. updateModemInitString compares the
    		// newly selected port with the service's current ID; storing first would make them
    		// equal, and the default init string would never be filled in.
    		updateModemInitString();

    		// if the modem port was changed set the service's modem as well.
    		Object modem = serviceModemPort.getSelectedItem();
			// A LocalizableString such as NONE is stored by its unlocalized value, so choosing
			// NONE saves "None" whatever the display language.
			if (modem instanceof LocalizableString) {
				modem = ((LocalizableString) modem).getValue();
			}
			selectedService.setDeviceID(modem.toString());
        }
    }
    
    protected void updateModemInitString() {
    	// Only a port after the first entry gets a default init string, and only when it differs
    	// from the service's current ID, so reselecting the same port keeps the user's own string.
    	// For the first entry, the init string is cleared.
    	if (serviceModemPort.getSelectedIndex() > 0) {
			// warning: be sure to use the toString() version of the selected 
			// item because it can be a LocalizableString
    		Object modem = serviceModemPort.getSelectedItem();
			if (modem instanceof LocalizableString) {
				modem = ((LocalizableString) modem).getValue();
			}
			String str = modem.toString();
			if (! str.equals(selectedService.getDeviceID())) {
				// set the default init string
				String defaultInit = settings.getDefaultModemInit(str);
				serviceModemInit.setText(defaultInit);
			}
		} else {
			serviceModemInit.setText("");
		}
    }
    
    
    /**
     * Any data bits other than 7 show as 8, and any stop bits other than 1 show as 2. A parity
     * that matches none of the five names leaves no parity item checked.
     */
    protected void updateBitsPopup() {
		uncheckAllMenuItems(bitsPopup);
    	if (selectedService.getDataBits() == 7) {
    		checkMenuItem(bitsPopup, "  7", true);
    	} else {
    		// 8 is default
    		checkMenuItem(bitsPopup, "  8", true);
    	}

    	if (selectedService.getStopBits() == 1) {
    		checkMenuItem(bitsPopup, "  1", true);
    	} else {
    		// 2 is default
    		checkMenuItem(bitsPopup, "  2", true);
    	}
    	
    	String parity = selectedService.getParity();
    	if (parity.equalsIgnoreCase("none")) {
    		checkMenuItem(bitsPopup, "  None", true);
    	} else if (parity.equalsIgnoreCase("even")) {
    		checkMenuItem(bitsPopup, "  Even", true);
    	} else if (parity.equalsIgnoreCase("odd")) {
    		checkMenuItem(bitsPopup, "  Odd", true);
    	} else if (parity.equalsIgnoreCase("mark")) {
    		checkMenuItem(bitsPopup, "  Mark", true);
    	} else if (parity.equalsIgnoreCase("space")) {
    		checkMenuItem(bitsPopup, "  Space", true);
    	}
    }
    
    protected void handleBitsPopup(JCheckBoxMenuItem item) {
    	String str = item.getText().trim();
    	try {
    		int bits = Integer.parseInt(str);
    		// The stop bit items are 1 and 2 and the data bit items are 7 and 8, so 7 separates
    		// them. Any text that is not a number is taken as parity and stored in lower case.
    		if (bits < 7) {
    			// only stop bits are less than 7
        		selectedService.setStopBits(bits);
    		} else {
        		selectedService.setDataBits(bits);
    		}
    	} catch (NumberFormatException nan) {
    		// assume the parity
    		selectedService.setParity(str.toLowerCase());
    	}
    }
    
    protected void updateSpeedPopup() {
    	uncheckAllMenuItems(speedPopup);

    	int speed = selectedService.getBaud();
    	String item;
    	if (speed == 0) {
    		item = MODEM_SPEEDS[MODEM_SPEEDS.length - 1];
    	} else {
    		// Builds the same text the menu items carry, e.g. 9600 becomes "9600 Baud". A baud
    		// value with no matching item leaves nothing checked.
    		item = speed + " Baud";
    	}
    	checkMenuItem(speedPopup, item, true);
    }
    
    protected void handleSpeedPopup(JCheckBoxMenuItem item) {
    	String str = item.getText();
    	int speed = 0;
    	// The whole text must match, ignoring case. Anything else, including the "Any Speed" item,
    	// yields 0. A number too large for an int also falls back to 0.
    	Matcher regex = Pattern.compile("(?i)([0-9]+) Baud").matcher(str);
    	if (regex.matches()) {
    		try {
    			speed = Integer.parseInt(regex.group(1));
    		} catch (NumberFormatException err) {
    			speed = 0;
    		}
    	}
		selectedService.setBaud(speed);
    }

    protected void uncheckAllMenuItems(JPopupMenu menu) {
    	for (int i = 0; i < menu.getComponentCount(); i++) {
    		JComponent item = (JComponent)menu.getComponent(i);
    		if (item instanceof JCheckBoxMenuItem) {
    			((JCheckBoxMenuItem)item).setSelected(false);
    		}
    	}
    }
    
    protected void checkMenuItem(JPopupMenu menu, String value, boolean fCheck) {
    	for (int i = 0; i < menu.getComponentCount(); i++) {
    		JComponent item = (JComponent)menu.getComponent(i);
    		if (item instanceof JCheckBoxMenuItem) {
    			JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) item;
    			// Stops at the first item whose text equals value exactly, leading spaces
    			// included.
    			if (menuItem.getText().equals(value)) {
					menuItem.setSelected(fCheck);
    				// nothing left to do
    				return;
    			}
    		}
    	}
    }
    
    //---------------------------------------------------------
    // Utility methods
    //---------------------------------------------------------
    
    private String uniqueSubscriberName() {
        // first check with a non-unique name. If the name could not be found
        // use it, otherwise add a counter piece unto it.
        String name = GUIResources.getText("label", "New User");
        if (settings.findSubscriberByName(name) != null) {
            // use a counter.
            final String pattern = GUIResources.getText("label", "New User {0,number,####}");
            int count = 1;
            do {
                // Counts up from 1 until a free name is found: with "New User" and "New User 1"
                // taken, this yields "New User 2". The #### pattern formats without grouping
                // separators.
                name = MessageFormat.format(pattern, new Object[] {new Integer(count++)});
            } while (settings.findSubscriberByName(name) != null);
        }
        
        return name;
    }
    
    private String uniqueServiceName() {
        String name = GUIResources.getText("label", "New Service");
        if (settings.findServiceByName(name) != null) {
            // use a counter.
            final String pattern = GUIResources.getText("label", "New Service {0,number,####}");
            int count = 1;
            // Same numbering as uniqueSubscriberName: with "New Service" taken, the first free
            // name among "New Service 1", "New Service 2" and so on is used.
            do {
                name = MessageFormat.format(pattern, new Object[] {new Integer(count++)});
            } while (settings.findServiceByName(name) != null);
        }
        return name;
    }
    
    
	// helper method to instantiate a JSpinner that has a baseline
	static protected JSpinner getSpinner(int value, int min, int max, int stepSize) {
		SpinnerModel spinnerModel = new SpinnerNumberModel(value, min, max, stepSize);
		JSpinner spinner = new JSpinner(spinnerModel);
		// The spinner has no size yet, so the baseline is asked at 0 by 0. A negative result means
		// no baseline, but the BASELINE-aligned rows of the service pane need one; in that case a
		// subclass that asks its editor is used.
		int baseline = spinner.getBaseline(spinner.getWidth(), spinner.getHeight());
		if (baseline < 0) {
			// the JSpinner has no baseline, so use one that asks its editor
			spinner = new JSpinnerWithBaseline(spinnerModel);
		}
		return spinner;
	}
	
	static protected class JSpinnerWithBaseline extends JSpinner {
		JSpinnerWithBaseline(SpinnerModel model) {
			super(model);
		}
		public int getBaseline(int width, int height) {
            int baseline = super.getBaseline(width, height);
			if (baseline < 0) {
				baseline = getEditor().getBaseline(width, height); 
			}
			
			return baseline;
		}
	}
	
	// class to assign an icon to the list
	static protected class IconListCellRenderer extends DefaultListCellRenderer {
		private final Icon icon;
		
		IconListCellRenderer(Icon icon) {
			this.icon = icon;
		}
		
        /**
         * Changes the icon of the label.
         */
		public Component getListCellRendererComponent( 
	                                       JList list,
	                                       Object value,
	                                       int index,
	                                       boolean isSelected,
	                                       boolean cellHasFocus) {
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Every row shows the same icon; the text comes from the default renderer.
			label.setIcon(icon);
			return label;
		}
	}
	
	// a combo box whose minimum width is always 50 pixels.
	static protected class MinimumSizeComboBox extends GenericComboBox {
		public Dimension getMinimumSize() {
			Dimension size = super.getMinimumSize();
			// The width is fixed at 50 so long port names do not raise the minimum; the height is
			// kept.
			size.width = 50;
			return size;
		}
	}
	
	// this class makes sure the labels next to the modem retry spinner are
	// laid out properly and can be blank depending on the localization.
	static protected class RetryIntervalListener implements ChangeListener {
		// these labels are meant to fill up another component so they need
		// to be visible in order for the layout to figure it all out.
		private final JLabel prefix;
		private final JLabel suffix;
		
		RetryIntervalListener(JSpinner spinner, JLabel prefixLabel, JLabel suffixLabel) {
			prefix = prefixLabel;
			suffix = suffixLabel;
			// Runs once here so the labels match the initial value before any change event.
			setLabelText(spinner);
		}
		
		// ChangeListener interface
		public void stateChanged(ChangeEvent e) {
			Object source = e.getSource();
			if (source instanceof JSpinner) {
				setLabelText((JSpinner)source);
			}
		}
		
		private void setLabelText(JSpinner spinner) {
			Object value = spinner.getValue();
			if (value instanceof Number) {
				// the pattern is either the singular or the plural one. 
				int numSeconds = ((Number)value).intValue();
				// getPlural picks the singular or plural pattern from the spinner's value.
				String pattern = GUIResources.getPlural("label", numSeconds, 
					"{0,number,integer} second", "{0,number,integer} seconds");
					
				// split the pattern around the {0} argument with substring
				// instead of using the MessageFormat formatter.
				int breakIndex = pattern.indexOf('{', 0);
				String pre, post;
				if (breakIndex < 0) {
					// no {0} arg, something's wrong, assume the whole thing is suffix
					pre = null;
					post = pattern;
				} else {
					pre = pattern.substring(0, breakIndex);
					breakIndex = pattern.indexOf('}', breakIndex);
					if (breakIndex < 0 || breakIndex >= pattern.length()) {
						// no closing}, something's up, assume nothing for suffix
						post = null;
					} else {
						post = pattern.substring(breakIndex + 1);
					}
				}
				prefix.setText(pre);
				prefix.setVisible(pre != null && pre.trim().length() > 0);
				
				suffix.setText(post);
				suffix.setVisible(post != null && post.trim().length() > 0);
			}
		}
	}//end of RetryIntervalListener inner class

	// set the list of modems with the new list that was received from the server.
	static protected class SerialModemListener implements KaliEventListener {
		// This is assumed to be the only dialog that has sent this request to
		// the server, so all of the serialmodemdevices responses will get received
		// by this dialog.  If two copies of this dialog are up, it might cause
		// confusion anyway, because the settings are global to the server.
		private final ModemPageSettingsDialog dialog;
		
		// Also, remember the connection to be able to remove the tagparser.
		private final IMConnection connection;

		SerialModemListener(ModemPageSettingsDialog d, IMConnection conn) {
			dialog = d;
			connection = conn;

			// The XML is parsed by the tag parser set on the connection, keyed
			// by the tag type, and the object is passed back to the listener.
			connection.setTagParser("serialmodemdevices", new SerialModemParser());
		}
		
		public void handleKaliResponse(KaliResponse evt) {
			// Remove the tag parser on the connection so that it doesn't 
			// accumulate tag parsers.
			connection.removeTagParser("serialmodemdevices");

			// if the dialog was canceled don't do anything.
			if (dialog.isShowing()) {
				int responseCode = evt.getResponseCode();
				// Only 200 carries the device list, and its value is cast to List.
				boolean okResponse = responseCode == KaliResponse.OK;
				if (! okResponse) {
				    // MessageFormat pattern to display (if applicable)
				    String status = null;
				    String reason = null;
				    String title = null;
	                // Codes 401, 404, 405 and 408 fall through to share the status and reason of
	                // 406 and 500. Each case sets a title only if none is set yet, so 401 keeps
	                // "Access Denied" and 406 gets "Modem Port Error". The reason is the response
	                // value cast to String.
	                switch (responseCode) {
	                case KaliResponse.UNDEFINED:
	                    status = GUIResources.getText("errors", "Unable to get the modem port settings for this InterMapper server.");
	                    reason = GUIResources.getText("errors", "Modem port settings are not implemented in this version of the InterMapper server.");
	                    title = GUIResources.getText("errors", "Unimplemented Feature");
	                    break;
	                case KaliResponse.UNAUTHORIZED:
	                case KaliResponse.NOT_FOUND:
	                case KaliResponse.UNKNOWN_USER:
	                case 408:
	                    title = GUIResources.getText("errors", "Access Denied");
	                    // fall through
	                case KaliResponse.BAD_PARAMETER:
	                	if (title == null) {
	                		title = GUIResources.getText("errors", "Modem Port Error");
	                	}
	                case KaliResponse.SERVER_ERROR:
	                	if (title == null) {
	                		title = GUIResources.getText("errors", "Server Error");
	                	}
	                    status = GUIResources.getText("errors", "Unable to get modem port settings.");
	                    reason = (String)evt.getValue();
	                    break;
	                case KaliResponse.UNIMPLEMENTED:
	                    // connection error
	                    // Simply ignore it and leave the combobox empty instead
	                    // of interrupting the flow with an error dialog.
	                    break;
	                // Other codes leave status null, so only KaliDebug reports them and no dialog
	                // is shown here.
	                default:
		        		// use the error handler to display a generic message.
		        		KaliDebug.handleError(evt);
	                }

	                if (status != null) {
	                	// Only show the error if there is actually a status to 
	                	// display. With the 599 error, there's no UI.
	                	// Let the parent window handle the message.
	                	OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(dialog), status, reason, title, JOptionPane.ERROR_MESSAGE);
	                }
				} else {
					// we've got a fresh and hot new services list
					dialog.setSerialModemDevices((List<?>)evt.getValue());
				}
			}
			
			// set the cursor back to the default
			dialog.setCursor(null);
		}

		public void handleKaliUpdate(KaliUpdate update) {
			// ignore
		}
	}//end of SerialModemListener inner class

}
