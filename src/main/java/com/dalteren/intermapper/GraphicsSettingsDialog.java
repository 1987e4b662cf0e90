/*
 * Modal dialog that wraps a GraphicsSettingsPane with Default, Cancel and OK buttons. The
 * constructor builds the layout and ends by showing the dialog, which runs the overridden show()
 * so the pane is filled with the current settings, packed and positioned before display. Because
 * the dialog is modal, the constructor returns only after it is hidden. Button clicks then drive
 * the pane's reset or apply.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.CDecorator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class GraphicsSettingsDialog extends JDialog implements ActionListener {
    private final JButton ok=new JButton("OK");
    private final JButton resetButton=new JButton("Default");
    private final GraphicsSettingsPane graphicsPane=new GraphicsSettingsPane( );
    public GraphicsSettingsDialog(Frame parent) {
      super(parent,"Graphics Settings",true);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      JPanel internalPanel=new JPanel(new BorderLayout(0,0));
      internalPanel.setBorder(BorderFactory.createEmptyBorder(12,18,14,18));
      internalPanel.add(graphicsPane,BorderLayout.CENTER);
      Box buttonContainer=Box.createHorizontalBox( );
      buttonContainer.add(resetButton);
      resetButton.addActionListener(this);
      buttonContainer.add(Box.createHorizontalStrut(16));
      buttonContainer.add(Box.createHorizontalGlue( ));
      JButton cancelButton=new JButton("Cancel");
      buttonContainer.add(cancelButton);
      cancelButton.addActionListener(this);
      buttonContainer.add(Box.createHorizontalStrut(8));
      buttonContainer.add(ok);
      internalPanel.add(buttonContainer,BorderLayout.SOUTH);
      setContentPane(internalPanel);
      ok.addActionListener(this);
      cancelButton.addActionListener(this);
      resetButton.addActionListener(this);
      getRootPane().setDefaultButton(ok);
      // Must stay last: showing goes through show(), which needs the pane and buttons already in
      // place to load values and pack.
      setVisible(true);
    }
    public void show() {
      graphicsPane.setCurrentValues();
      pack();
      CDecorator.setLocationRelativeTo(getOwner(),this);
      super.show();
    }
    public void actionPerformed(ActionEvent e) {
      Object source=e.getSource( );
      // Default only refills the pane with default values and leaves the dialog open; OK applies
      // and then closes, and any other source, the Cancel button, closes without applying.
      if(source==resetButton) graphicsPane.reset();
      else {
        if(source==ok) graphicsPane.apply();
        // else cancel
        setVisible(false);
        dispose( );
      }
    }

}
