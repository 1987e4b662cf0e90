/*
 * Holds plain text in which each insert or removal is first applied to a preview copy and passed
 * to the subclass's valid check. When validity is enforced, a rejected edit beeps and leaves the
 * document unchanged; otherwise edits go straight through. Replacement checks the removal, and
 * also the combined result when the removal alone fails. The nested verifier calls the same check
 * for a field's current text and caches the last answer.
 */
package com.dalteren.gui.swing;

import java.awt.Toolkit;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Objects;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public abstract class ValidatingDocument extends PlainDocument {
	
	/**
	 * When false, edits are not checked, but the verifier still uses valid.
	 */
	private final boolean enforceValidity;
	
	/**
	 * One shared instance, so its cache is shared by every document that returns it.
	 */
	public static final InputVerifier DEFAULT_VERIFIER = new DefaultInputVerifier();
	
	
	public ValidatingDocument() {
		
		this(true);
	}
	
	public ValidatingDocument(boolean enforceValidity) {
		
		this.enforceValidity = enforceValidity;
	}
	
	
	protected ValidatingDocument(AbstractDocument.Content c) {
		
		this(c, true);
	}
	
	protected ValidatingDocument(AbstractDocument.Content c, boolean enforceValidity) {
		
		super(c);
		
		this.enforceValidity = enforceValidity;
	}
	
	
	
	public final boolean isEnforceValidity() {
		return this.enforceValidity;
	}
	
	
	/**
	 * Subclasses may override this to supply a different verifier.
	 */
	public InputVerifier getInputVerifier() {
		
		return ValidatingDocument.DEFAULT_VERIFIER;
	}
	
	
	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		
		// A null or empty string is dropped without reaching the superclass.
		if (str != null && str.length() > 0) {
			
			if (this.enforceValidity && !this.valid(previewInsert(offs, str))) {
				
				Toolkit.getDefaultToolkit().beep();
			} else {
				
				insertStringImpl(offs, str, a);
			}
			
		}
		
	}
	
	/**
	 * Inserts without validation; it is final so subclasses can use it for edits they have already
	 * checked.
	 */
	protected final void insertStringImpl(int offs, String str, AttributeSet a) throws BadLocationException {
		
		super.insertString(offs, str, a);
	}
	
	
	public final void clear() {
		
		// Calls the superclass remove directly, so clearing works even when empty text would fail
		// valid.
		int length = getLength();
		if (length > 0) {
			try {
				
				super.remove(0, getLength());
			} catch (BadLocationException e) {
				
				throw new IllegalStateException("Offset zero is bad location", e);
			}
		}
	}
	
	
	@Override
	public void remove(int offs, int len) throws BadLocationException {
		
		// A zero or negative length is ignored.
		if (len > 0) {
			if (this.enforceValidity && !this.valid(previewRemove(offs, len))) {
				
				Toolkit.getDefaultToolkit().beep();
			} else {
				
				removeImpl(offs, len);
			}
		}
	}
	
	protected final void removeImpl(int offs, int len) throws BadLocationException {
		
		super.remove(offs, len);
	}
	
	/**
	 * A replacement is a removal then an insert. When the removal alone would leave invalid text,
	 * such as empty text, the replacement is checked as a whole, so the insert never goes ahead
	 * after its removal was rejected.
	 */
	@Override
	public void replace(int offs, int len, String str, AttributeSet a) throws BadLocationException {
		
		if (len > 0 && str != null && str.length() > 0 && this.enforceValidity && !this.valid(previewRemove(offs, len))) {
			
			// The preview removes the range and then inserts at the same offset, giving the text
			// the whole replacement would produce.
			if (!this.valid(new StringBuilder(previewRemove(offs, len)).insert(offs, str).toString())) {
				
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			removeImpl(offs, len);
			// With a length of zero the superclass only inserts, and that insert passes through
			// insertString's own check on the same resulting text.
			len = 0;
		}
		super.replace(offs, len, str, a);
	}
	
	
	
	protected String previewInsert(int offs, String str) throws BadLocationException {
		
		final int length = this.getLength();
		final StringBuilder buf = new StringBuilder(length + 2);
		
		// getText throws BadLocationException when offs is out of range, so a bad offset fails
		// before any change.
		buf.append(getText(0, offs)).append(str);
		if (offs < length) {
			buf.append(getText(offs, length - offs));
		}
		
		return new String(buf);
	}
	
	
	protected String previewRemove(int offs, int len) throws BadLocationException {
		
		StringBuilder buf = new StringBuilder(getText(0, getLength()));
		try {
			
			// Works on a copy; errors from delete are turned into BadLocationException by checking
			// which bound was broken.
			buf.delete(offs, offs + len);
		} catch (StringIndexOutOfBoundsException err) {
			if (offs < 0) {
				throw new BadLocationException("Offset less than zero.", offs);
			}
			if (offs > getLength()) {
				throw new BadLocationException("Offset greater than content length.", offs);
			}
			if (offs + len > getLength()) {
				throw new BadLocationException("Offset + length greater than content length.", len);
			}
		}
		return new String(buf);
	}
	
	
	
	
	/**
	 * Receives the whole candidate text after an edit, or the field's text from the verifier, and
	 * returns true to accept it.
	 */
	protected abstract boolean valid(String text);
	
	
	
	/**
	 * Remembers the last document, its text and the result. DEFAULT_VERIFIER is one instance, so
	 * every field using it shares this cache. The input must be a JTextComponent whose document is
	 * a ValidatingDocument.
	 */
	public static class DefaultInputVerifier extends InputVerifier {
		
		/**
		 * A weak reference keeps the cache from holding a discarded document in memory.
		 */
		private Reference<Object> lastDocument = new WeakReference<>(null);
		private String lastText = null;
		private Boolean lastStatus = null;
		
		
		@Override
		public boolean verify(JComponent input) {
			
			final JTextComponent textField = (JTextComponent) input;
			
			final String text = textField.getText();
			
			// re-validate only when the document or the text differs from the last check
			if (this.lastStatus == null || !Objects.equals(text, this.lastText) || textField.getDocument() != this.lastDocument.get()) {
				
				final ValidatingDocument document = (ValidatingDocument) textField.getDocument();
				
				boolean status = document.valid(text);
				
				this.lastDocument = new WeakReference<>(document);
				this.lastText = text;
				this.lastStatus = status;
			}
			
			return this.lastStatus;
		}
		
	}
	
	
}
