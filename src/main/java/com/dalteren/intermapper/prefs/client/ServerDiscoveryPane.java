/*
 * Builds a preferences pane with a header, a description naming the application, and one checkbox
 * that turns LAN server discovery on or off. The checkbox starts from ServiceLocator's current
 * enabled state. The choice reaches ServiceLocator only when applyChanges runs, so ticking the box
 * alone changes nothing.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.AppInfo;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.slp.ServiceLocator;

import java.text.MessageFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ServerDiscoveryPane extends ClientPreferencePane {
    private final JCheckBox enableDiscovery = new JCheckBox(GUIResources.getText("button", "Discover InterMapper Servers on the LAN"));

    public ServerDiscoveryPane() {
        JLabel subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label",
                "Local InterMapper Server Discovery"));

        final String txt = GUIResources
                .getText(
                        "label",
                        "{0} can locate InterMapper servers on the Local Area Network.  These servers will be displayed in the Map List.");
        // MessageFormat replaces the {0} placeholder in the looked-up text with the application
        // name.
        final LabelPane descriptiveText = new LabelPane(MessageFormat.format(
                txt, new Object[] { AppInfo.getAppName() }));

        // Two columns, the second growing to fill the width; the row constraints put an unrelated
        // gap after the header row.
        MigLayout layout = new MigLayout("", "[][grow,fill]", "[]unrel[][]");
        setLayout(layout);
        setBorder(null);

        add(subheading, "span,growx");
        add(descriptiveText, "gapleft para,span,growx");
        add(enableDiscovery, "gapleft para*2");

        enableDiscovery.setSelected(ServiceLocator.isEnabled());
        enableDiscovery.setToolTipText(GUIResources.getText("tooltip",
        "Select to locate servers on the LAN"));
    }

    @Override
    public void applyChanges() {
        ServiceLocator.setEnabled(enableDiscovery.isSelected());
    }

    @Override
    public String getName() {
        // Returns a fixed lower-case key rather than localized text.
        return "serverdiscovery";
    }

}
