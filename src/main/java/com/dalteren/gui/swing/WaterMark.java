/*
 * Overlays hint text on a text component as a transparent, non-editable child. It is shown only
 * while the component lacks focus, its document is empty and the hint is not empty. It listens to
 * the host for focus, resize, document swaps and enabled changes. It moves its document listener
 * whenever the host's document is replaced, and it copies the host's font, insets and a faded
 * foreground so the hint lines up with typed text.
 */
package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class WaterMark extends JTextArea implements FocusListener, DocumentListener, ComponentListener, PropertyChangeListener {
	
	
	
	/**
	 * The host field the watermark is added to and listens on.
	 */
	private JTextComponent component;
	/**
	 * The document currently listened to, kept separately so the listener can be taken off the old
	 * document after a swap.
	 */
	private Document document;
	public WaterMark() {
		
		this(null, null);
	}
	
	public WaterMark(final JTextComponent comp) {
		
		this(comp, null);
	}
	
	public WaterMark(final JTextComponent comp, final String hint) {
		
		// The hint becomes this area's own text, which checkVisible reads back.
		super(hint);
		
		this.setOpaque(false);
		this.setBackground(null);
		this.setEditable(false);
		this.setCursor(null);
		
		this.setTextField(comp);
	}
	
	
	
	public void setTextField(final JTextComponent comp) {
		
		// Setting the same component does nothing. Otherwise the old host loses its listeners and
		// this child, and is repainted to erase the hint.
		if (this.component != comp) {
			
			Document newDocument = null;
			if (this.component != null) {
				
				this.component.removeFocusListener(this);
				this.component.removeComponentListener(this);
				this.component.removePropertyChangeListener("document", this);
				this.component.removePropertyChangeListener("enabled", this);
				this.component.remove(this);
				this.component.repaint();
			}
			
			this.component = comp;
			
			if (this.component != null) {
				
				Color fg = this.component.getForeground();
				if (fg != null) {
					// int red, int green, int blue, int alpha
					fg = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 0x80);
					this.setForeground(fg);
					
					this.setDisabledTextColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), fg.getAlpha() / 2));
				}
				
				this.setFont(this.component.getFont());
				
				final Insets insets = this.component.getInsets();
				// An empty border matching the host's insets places the hint where typed text
				// would start.
				this.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
				
				this.component.addFocusListener(this);
				this.component.addComponentListener(this);
				this.component.addPropertyChangeListener("document", this);
				this.component.addPropertyChangeListener("enabled", this);
				
				newDocument = this.component.getDocument();
				
				// Added as a child so it paints over the host's content.
				this.component.add(this);
				
				this.setEnabled(this.component.isEnabled());
			}
			
			// Passing null when detached stops listening to the old document.
			this.setFieldDocument(newDocument);
			
		}
		
	}
	
	@Override
	public void setUI(TextUI ui) {
		
		super.setUI(ui);
		
		// the watermark never handles input events itself
		this.disableEvents(Long.MAX_VALUE);
		
	}
	
	@Override
	public void validate() {
		
		if (this.component != null) {
			
			// Keeps the overlay the same size as the host.
			this.setSize(this.component.getSize());
		}
		
		super.validate();
	}
	
	
	/**
	 * Listener registrations are silently discarded.
	 */
	@Override
	public void addMouseListener(final MouseListener m) {}
	
	@Override
	public void addMouseMotionListener(final MouseMotionListener m) {}
	
	@Override
	public void addMouseWheelListener(final MouseWheelListener m) {}
	
	@Override
	public void addKeyListener(final KeyListener m) {}
	
	@Override
	public void addInputMethodListener(final InputMethodListener m) {}
	
	@Override
	public void addCaretListener(final CaretListener m) {}
	
	
	
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		
		// assume Document isn't changed if any other property is changed
		if ("document".equalsIgnoreCase(evt.getPropertyName())) {
			
			final Object newValue = evt.getNewValue();
			// Any other new value is ignored.
			if (newValue == null || newValue instanceof Document) {
				
				this.setFieldDocument((Document) newValue);
			}
		} else {
			
			// The only other registered property is enabled, which is mirrored from the host.
			this.setEnabled(this.component.isEnabled());
		}
		
	}
	
	
	@Override
	public void focusGained(final FocusEvent e) {
		// Focus gain hides the hint and focus loss can show it again.
		this.checkVisible();
	}
	
	@Override
	public void focusLost(final FocusEvent e) {
		this.checkVisible();
	}
	
	@Override
	public void changedUpdate(final DocumentEvent e) {
		this.checkVisible();
	}
	
	@Override
	public void insertUpdate(final DocumentEvent e) {
		this.checkVisible();
	}
	
	@Override
	public void removeUpdate(final DocumentEvent e) {
		this.checkVisible();
	}
	
	
	@Override
	public void componentHidden(final ComponentEvent e) {}
	
	@Override
	public void componentMoved(final ComponentEvent e) {}
	
	/**
	 * Resizing rechecks visibility, which also resizes the overlay to the host.
	 */
	@Override
	public void componentResized(final ComponentEvent e) {
		this.checkVisible();
	}
	
	@Override
	public void componentShown(final ComponentEvent e) {}
	
	
	/**
	 * Does nothing if the document is unchanged; otherwise the listener moves to the new document
	 * and visibility is rechecked.
	 */
	private void setFieldDocument(final Document doc) {
		
		if (this.document != doc) {
			
			if (this.document != null) {
				this.document.removeDocumentListener(this);
			}
			
			this.document = doc;
			
			if (this.document != null) {
				this.document.addDocumentListener(this);
			}
			
			this.checkVisible();
		}
	}
	
	
	private void checkVisible() {
		
		if (this.component != null) {
			
			this.setSize(this.component.getSize());
			
			final String hint = this.getText();
			
			// A null document counts as empty.
			this.setVisible(!this.component.isFocusOwner() && (this.document == null || this.document.getLength() <= 0) && hint != null && hint.length() > 0);
		}
	}
	
	
}
