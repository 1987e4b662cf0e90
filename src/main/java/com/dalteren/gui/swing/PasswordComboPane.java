package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.util.StringUtils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * This is a combination of a password field and a toggle button to show plain and concealed text.
 * 
 */
public class PasswordComboPane extends JPanel implements ActionListener {
	/**
	 * If this mask is set, the plain text is shown.
	 */
	public static byte SHOW_PLAIN_TEXT = 1;

	/**
	 * If this mask is set, the concealed text is shown.
	 */
	public static byte SHOW_CONCEALED_TEXT = 2;

	/**
	 * If the text input is always shown as plain text.
	 */
	public static byte SHOW_ALWAYS_PLAIN = 3;

	/**
	 * A card holder containing the text field and password field.
	 */
	private final JPanel cardHolder;

	/**
	 * The card layout of the card holder.
	 */
	private final CardLayout cardLayout;

	/**
	 * The toggle button.
	 */
	private final GenericToggleButton toggleBtn;

	/**
	 * The password field.
	 */
	private final JPasswordField passwordField;

	/**
	 * Plain text field.
	 */
	private JTextField plainTextField = null;

	/**
	 * Plain text icon.
	 */
	private final static Icon PLAINTEXT_ICON = CUtils.getImageIcon( "/com/dalteren/resource/lock-open14x14.png" );
	/**
	 * Plain text icon when button disabled.
	 */
	private final static Icon PLAINTEXT_ICON_DISABLED = new ImageIcon(
			GrayFilter.createDisabledImage( ((ImageIcon) PLAINTEXT_ICON).getImage() ) );

	/**
	 * Password text icon.
	 */
	private final static Icon PASSWORDTEXT_ICON = CUtils.getImageIcon( "/com/dalteren/resource/lock_closed14x14.png" );
	/**
	 * Password text icon in disabled state.
	 */
	private final static Icon PASSWORDTEXT_ICON_DISABLED = new ImageIcon(
			GrayFilter.createDisabledImage( ((ImageIcon) PASSWORDTEXT_ICON).getImage() ) );

	/**
	 * Tool tip for showing plain text
	 */
	private final static String SHOW_PLAINTEXT_TOOLTIP = GUIResources.getText( "tooltip", "Click to show plain text." );

	/**
	 * Tool tip for hiding plain text
	 */
	private final static String SHOW_PASSWORD_TOOLTIP = GUIResources.getText( "tooltip",
			"Click to hide password text." );

	/**
	 * Plain text string.
	 */
	private final static String PLAIN_TEXT = "plaintext";

	/**
	 * Password text string.
	 */
	private final static String PASSWORD_TEXT = "passwordtext";

	/**
	 * Text with width of the minimum password length.
	 */
	private static final String PASSWORD_TEXT_MIN = "wwwwwwww";

	/**
	 * No margin.
	 */
	private final static Insets ZERO_INSETS = new Insets( 0, 0, 0, 0 );

	/**
	 * The current showing text component.
	 */
	private JTextComponent currentShowingText = null;

	/**
	 * Size of the toggle button.
	 */
	private final Dimension btnSize;

	/**
	 * The error label
	 */
	private final JLabel errorLabel = new JLabel();

	/**
	 * The vertical size.
	 */
	private final int errorLableHeight;

	private int errorLabelMinWidth = -1;

	/**
	 * The component to display the text
	 */
	private final JComponent diplayComponent;

	private CGenericDialog.InputChecker passwordChecker = null;

	/**
	 * Create with default value.
	 * <p>
	 * You should need to call {@link #createDependencies} after created.
	 * 
	 * @param initialTextState The initial state, either {@link #SHOW_ALWAYS_PLAIN},
	 *                         {@link #SHOW_CONCEALED_TEXT},or {@link #SHOW_PLAIN_TEXT}
	 */
	public PasswordComboPane( byte initialTextState ) {
		this( null, null, "", initialTextState );
	}

	/**
	 * Create with default value.
	 * <p>
	 * You should need to call {@link #createDependencies} after created.
	 * 
	 * @param txtField The text field, the current text will be set as initial value of the object.
	 */
	public PasswordComboPane( JTextField txtField ) {
		// A JPasswordField becomes the concealed password field. Any other field becomes the
		// always-plain field and keeps its current text.
		this( txtField instanceof JPasswordField ? (JPasswordField) txtField : null,
				txtField instanceof JPasswordField ? null : txtField, null,
				txtField instanceof JPasswordField ? SHOW_CONCEALED_TEXT : SHOW_ALWAYS_PLAIN );
	}

	/**
	 * Create with default value.
	 * <p>
	 * You should need to call {@link #createDependencies} after created.
	 * 
	 * @param passField        The password field.
	 * @param initialTextState The initial state, either {@link #SHOW_ALWAYS_PLAIN},
	 *                         {@link #SHOW_CONCEALED_TEXT}, or {@link #SHOW_PLAIN_TEXT}
	 */
	public PasswordComboPane( JPasswordField passField, byte initialTextState ) {
		this( passField, null, null, initialTextState );
	}

	/**
	 * Create with default value.
	 * <p>
	 * You should need to call {@link #createDependencies} after created.
	 * 
	 * @param passField        The password field.
	 * @param initialText      The initial text of both the password fiedl and plain text field.
	 * @param initialTextState The initial state, either {@link #SHOW_ALWAYS_PLAIN},
	 *                         {@link #SHOW_CONCEALED_TEXT}, or {@link #SHOW_PLAIN_TEXT}
	 */
	public PasswordComboPane( JPasswordField passField, String initialText, byte initialTextState ) {
		this( passField, null, initialText, initialTextState );
	}

	/**
	 * Create a password combo pane with initial password field, start text and whether or not to show plain text.
	 * 
	 * @param passField
	 * @param txtField
	 * @param initialText
	 * @param initialTextState
	 */
	private
			PasswordComboPane( JPasswordField passField, JTextField txtField, String initialText, byte initialTextState ) {
		// A null initialText keeps a supplied field's current text. New fields start with "".
		final String text = initialText == null ? "" : initialText;
		if ( txtField == null )
			plainTextField = new JTextField( text );
		else {
			plainTextField = txtField;
			if ( initialText != null )
				plainTextField.setText( text );
		}

		// Always-plain mode has no card holder, password field or toggle button. The plain field
		// is added directly.
		if ( initialTextState != SHOW_ALWAYS_PLAIN ) {
			cardHolder = new JPanel();
			cardLayout = new CardLayout();
			cardHolder.setLayout( cardLayout );
			diplayComponent = cardHolder;
		}
		else {
			cardHolder = null;
			cardLayout = null;
			diplayComponent = plainTextField;
		}

		if ( initialTextState != SHOW_ALWAYS_PLAIN ) {
			if ( passField == null )
				passwordField = new PassivePasswordField( text );
			else {
				passwordField = passField;
				if ( initialText != null )
					passwordField.setText( text );
			}
		}
		else
			passwordField = null;

		// Both fields edit one shared Document, so typing in either view changes the same text.
		// That is why toggling usually finds sameText true and copies nothing.
		if ( passwordField != null && plainTextField != null ) {
			final Document doc = passwordField.getDocument();
			if ( doc != null )
				plainTextField.setDocument( doc );
		}

		final Font labelFont = errorLabel.getFont();
		// The error font is 2 points smaller but never below 9. For example, 12 gives 10 and 10
		// gives 9.
		final Font smallFont = labelFont.deriveFont( Math.max( 9, labelFont.getSize2D() - 2f ) );
		errorLabel.setFont( smallFont );
		// The height of "ABC" plus 2 pixels fixes the error row height used by every layout and
		// size method.
		errorLableHeight = GraphicsUtilities.getTextHeight( "ABC", smallFont ) + 2;
		errorLabel.setVerticalTextPosition( SwingConstants.TOP );
		errorLabel.setForeground( Color.RED );

		if ( cardHolder != null ) {
			cardHolder.add( plainTextField, PLAIN_TEXT );
			cardHolder.add( passwordField, PASSWORD_TEXT );
		}

		if ( initialTextState != SHOW_ALWAYS_PLAIN ) {
			toggleBtn = new GenericToggleButton( null, PASSWORDTEXT_ICON );
			toggleBtn.setDisabledIcon( PASSWORDTEXT_ICON_DISABLED );
			toggleBtn.setSelectedIcon( PLAINTEXT_ICON );
			toggleBtn.setDisabledSelectedIcon( PLAINTEXT_ICON_DISABLED );
			// The pressed icon is fixed to the unselected icon at construction time.
			toggleBtn.setPressedIcon( toggleBtn.getIcon() );
			toggleBtn.setFocusable( false );
			toggleBtn.setPaintStyle( 1, 1 );
			toggleBtn.addActionListener( this );
		}
		else
			toggleBtn = null;

		// SHOW_ALWAYS_PLAIN (3) has the SHOW_PLAIN_TEXT bit set, so it always lands in this
		// branch, where cardLayout and toggleBtn are null. The else branch is reached only by
		// states without that bit, which are never SHOW_ALWAYS_PLAIN, so the card holder and
		// toggle button exist there.
		if ( ( initialTextState & SHOW_PLAIN_TEXT ) == SHOW_PLAIN_TEXT ) {
			if ( cardLayout != null ) {
				cardLayout.show( cardHolder, PLAIN_TEXT );
				toggleBtn.setSelected( true );
				toggleBtn.setToolTipText( SHOW_PASSWORD_TOOLTIP );
			}
			currentShowingText = plainTextField;
		}
		else {
			cardLayout.show( cardHolder, PASSWORD_TEXT );
			toggleBtn.setSelected( false );
			toggleBtn.setToolTipText( SHOW_PLAINTEXT_TOOLTIP );
			currentShowingText = passwordField;
		}

		if ( toggleBtn != null ) {
			btnSize = toggleBtn.getPreferredSize();

			// The minimum card width is the width of eight 'w's in the field font, with the button
			// height.
			final int textWidth = GraphicsUtilities.getTextWidth( PASSWORD_TEXT_MIN, plainTextField.getFont() );
			final Dimension dmMin = new Dimension( textWidth, btnSize.height );
			cardHolder.setMinimumSize( dmMin );
		}
		else {
			final GenericToggleButton tmpBtn = new GenericToggleButton( null, PASSWORDTEXT_ICON );
			tmpBtn.setPaintStyle( 1, 1 );
			btnSize = tmpBtn.getPreferredSize();
			// Always-plain mode keeps the button height from a throwaway button, so its row height
			// matches toggling panes. A zero width lets the text field span the whole width in
			// setBounds.
			btnSize.width = 0;
		}
		// A null layout means children are placed only by the setBounds and setSize overrides.
		setLayout( null );

		add( diplayComponent );
		if ( toggleBtn != null )
			add( toggleBtn );
		add( errorLabel );
	}

	public void setPasswordMaxLength( final int reqMaxLen ) {
		int maxLen = reqMaxLen;
		if ( maxLen < 8 )
			maxLen = 8;
		// The builder starts with one 'w' and appends maxLen more. For example, reqMaxLen 5 is
		// raised to 8, giving 9 'w's measured in the field font.
		final StringBuilder b = new StringBuilder( "w" );
		for ( int k = 0; k < maxLen; k++ )
			b.append( 'w' );

		final int textWidth = GraphicsUtilities.getTextWidth( b.toString(), plainTextField.getFont() );
		final Dimension dmMin = new Dimension( textWidth, btnSize.height );
		diplayComponent.setMinimumSize( dmMin );
	}

	@Override
	public final Insets getInsets() {
		// setBounds places children from 0,0, so any inset would be ignored anyway.
		return ZERO_INSETS;
	}

	@Override
	public final void setBounds( int x, int y, int width, int height ) {
		super.setBounds( x, y, width, height );
		// The button is pinned to the right edge. For example, width 100 and button width 16 give
		// iconX 84, so the text area is 84 wide. The text area's height leaves room for the error
		// label plus a 1-pixel gap.
		final int iconX = width - btnSize.width;
		if ( toggleBtn != null )
			toggleBtn.setBounds( iconX, 0, btnSize.width, btnSize.height );
		// The text area is not resized when the pane is no wider than the button, which would
		// leave it zero or negative width.
		if ( width > btnSize.width )
			diplayComponent.setBounds( 0, 0, iconX, height - errorLableHeight - 1 );
		errorLabel.setBounds( 0, height - errorLableHeight, width, errorLableHeight );
	}

	@Override
	public final void setSize( final Dimension dmSize ) {
		super.setSize( dmSize );
		if ( dmSize.width > btnSize.width )
			diplayComponent.setSize( dmSize.width - btnSize.width, dmSize.height - errorLableHeight - 1 );
		errorLabel.setSize( dmSize.width, errorLableHeight );
	}

	@Override
	public final void setSize( final int width, final int height ) {
		super.setSize( width, height );
		if ( width > btnSize.width )
			diplayComponent.setSize( width - btnSize.width, height - errorLableHeight - 1 );
		errorLabel.setSize( width, errorLableHeight );
	}

	@Override
	public final Dimension getMaximumSize() {
		final Dimension dmSize = super.getMaximumSize();
		// The height is fixed to one button row plus the error row, so layouts never stretch the
		// pane vertically.
		dmSize.height = btnSize.height + errorLableHeight;
		return dmSize;
	}

	@Override
	public final Dimension getMinimumSize() {
		final Dimension dmSize = super.getMinimumSize();
		final Dimension dmCard = diplayComponent.getMinimumSize();
		if ( dmSize.height < PASSWORDTEXT_ICON.getIconHeight() )
			dmSize.height = PASSWORDTEXT_ICON.getIconHeight();
		dmSize.height += errorLableHeight;
		// The minimum width is the display's minimum width, a 1-pixel gap, and the button width.
		dmSize.width = dmCard.width + 1 + btnSize.width;
		// Computed once and cached. The width uses the unformatted PASSWORD_TOO_LONG template plus
		// half the button width, so the pane stays wide enough for that message.
		if ( errorLabelMinWidth < 0 )
			errorLabelMinWidth = btnSize.width / 2
					+ GraphicsUtilities.getTextWidth( PASSWORD_TOO_LONG, errorLabel.getFont() );
		if ( dmSize.width < errorLabelMinWidth )
			dmSize.width = errorLabelMinWidth;
		return dmSize;
	}

	@Override
	public final Dimension getPreferredSize() {
		final Dimension dmSize = super.getPreferredSize();
		final Dimension dmCard = diplayComponent.getPreferredSize();
		// The +1 matches the gap left below the text area in setBounds.
		dmSize.height = btnSize.height + errorLableHeight + 1;
		dmSize.width = dmCard.width + 1 + btnSize.width;
		if ( errorLabelMinWidth < 0 )
			errorLabelMinWidth = btnSize.width / 2
					+ GraphicsUtilities.getTextWidth( PASSWORD_TOO_LONG, errorLabel.getFont() );
		if ( dmSize.width < errorLabelMinWidth )
			dmSize.width = errorLabelMinWidth;
		return dmSize;
	}

	public final JPasswordField getPasswordField() {
		return passwordField;
	}

	@Override
	public final boolean isVisible() {
		// Visibility is reported from the text fields, not from the panel's own flag.
		return plainTextField.isVisible() || ( passwordField != null && passwordField.isVisible() );
	}

	@Override
	public final void setVisible( boolean b ) {
		// Only the shown text component follows b. The error label is hidden on hide but not
		// re-shown on show.
		super.setVisible( b );
		if ( currentShowingText != null )
			currentShowingText.setVisible( b );
		if ( !b )
			errorLabel.setVisible( false );
	}

	@Override
	public final boolean isEnabled() {
		return plainTextField.isEnabled() || ( passwordField != null && passwordField.isEnabled() );
	}

	@Override
	public final void setEnabled( boolean enable ) {
		super.setEnabled( enable );
		plainTextField.setEnabled( enable );
		if ( passwordField != null )
			passwordField.setEnabled( enable );
		if ( toggleBtn != null )
			toggleBtn.setEnabled( enable );
		// Re-syncs the error label so it is visible exactly when it holds text.
		final String text = errorLabel.getText();
		final boolean showError = ( text != null && text.length() > 0 );
		if ( errorLabel.isVisible() != showError )
			errorLabel.setVisible( showError );
		errorLabel.setEnabled( enable );
	}

	public final void setText( String text ) {
		final String t = text != null ? text : "";
		if ( passwordField != null )
			passwordField.setText( t );
		plainTextField.setText( t );
	}

	public final String getText() {
		// Returns null only before a component is shown. Both views normally share one document.
		return ( currentShowingText != null ) ? currentShowingText.getText() : null;
	}

	/**
	 * Checks if the text component is part of the password pack.
	 * 
	 * @param comp The text component to be checked.
	 * @return {@code true} if it is part of the password package; false otherwise.
	 */
	boolean isTexCompoentOf( final JComponent comp ) {
		return comp == passwordField || comp == plainTextField;
	}

	/**
	 * Get the value of the plain text field. <B><I>Note: </I></B><FONT COLOR=RED>This method should be used carefully
	 * since it might leave the password to be discovered by a memory sniffer!</FONT> If possible, try to use the
	 * password field instead via {@link #getPasswordField}.
	 */
	public final String getPlainTextFieldValue() {
		// Falls back to the shown component, then to the password characters, when the plain field
		// reads empty.
		String localText = plainTextField.getText();
		if ( localText.isEmpty() && currentShowingText != null ) {
			localText = currentShowingText.getText();
			if ( localText.isEmpty() && passwordField != null ) {
				final char[] pass = passwordField.getPassword();
				if ( pass != null && pass.length > 0 )
					localText = new String( pass );
			}
		}
		return localText;

	}

	/**
	 * Compare a string with a char array.
	 * 
	 * @param textValue The string.
	 * @param chars     The char array.
	 * @return {@code true} if they represent the same text; {@code false} otherwise.
	 */
	private static boolean sameText( final String textValue, final char[] chars ) {
		// When either side is null, the result is true only for a null string with a null or empty
		// array. For example, (null, new char[0]) gives true, but ("", null) gives false.
		if ( textValue == null || chars == null ) {
			return textValue == null && ( chars == null || chars.length == 0 );
		}
		else {
			if ( textValue.length() != chars.length )
				return false;
			for ( int k = 0; k < chars.length; k++ ) {
				if ( chars[ k ] != textValue.charAt( k ) )
					return false;
			}
			return true;
		}
	}

	@Override
	public final void actionPerformed( final ActionEvent e ) {
		if ( currentShowingText == null )
			return;

		// Focus is read before the card switch, because the field that had it is about to be
		// hidden. The toggle button is not focusable, so a click leaves focus in the field.
		boolean wasFocussed = currentShowingText.hasFocus();

		final JToggleButton tBtn = (JToggleButton) e.getSource();
		if ( tBtn.isSelected() ) {
			if ( currentShowingText == passwordField ) {
				final char[] pass = passwordField.getPassword();
				final String plainText = plainTextField.getText();
				// Copies only when the texts differ, so an unchanged text causes no document edit.
				if ( !sameText( plainText, pass ) ) {
					final String passText = ( pass != null && pass.length > 0 ) ? new String( pass ) : "";
					plainTextField.setText( passText );
				}
				else {
					System.out.println( "Text not changed [1]" );
				}
				currentShowingText = plainTextField;
			}
			if ( toggleBtn != null ) {
				toggleBtn.setToolTipText( SHOW_PASSWORD_TOOLTIP );
				cardLayout.show( cardHolder, PLAIN_TEXT );
			}
		}
		else {
			if ( currentShowingText == plainTextField && passwordField != null ) {
				final char[] pass = passwordField.getPassword();
				final String plainText = plainTextField.getText();
				if ( !sameText( plainText, pass ) ) {
					passwordField.setText( plainText );
				}
				else {
					System.out.println( "Text not changed [2]" );
				}
				currentShowingText = passwordField;
			}
			if ( toggleBtn != null ) {
				toggleBtn.setToolTipText( SHOW_PLAINTEXT_TOOLTIP );
				cardLayout.show( cardHolder, PASSWORD_TEXT );
			}
		}

		// Hands focus to the newly shown field, but only if the previous field had it.
		if ( wasFocussed )
			currentShowingText.requestFocus();
	}

	/**
	 * Call this method to void the checking of the password, for exampling by the checker.
	 * 
	 * If a password is valid but the validation is done by a more complicated algorithm and a third party, the checker
	 * does not necessary invove the validation and should set this flag to {@code true} if it succeeded the validation
	 * and to {@code false} when the validation fails.
	 * 
	 * @param skipping {@code true} to skip the checking until the flag is reset.; {@code false} otherwise.
	 */
	public void skipSkipPasswordCheck( boolean skipping ) {
		if ( passwordChecker != null && passwordChecker instanceof PasswordChecker ) {
			final PasswordChecker realPassChecker = (PasswordChecker) passwordChecker;
			realPassChecker.setSkipChecking( skipping );
		}
	}

	/**
	 * Create dependencies between the pssword and other components. This is a convinient routine to connect password
	 * verifier with other components.
	 * 
	 * @param button     The OK button; can be {@code null}.
	 * @param passChecker The password verifier.
	 * @return The password verifier.
	 */
	public final CGenericDialog.TextInputVerifier createDependencies( final AbstractButton button,
			final CGenericDialog.InputChecker passChecker,
			final boolean noHide,
			final boolean noInitCheckIfEmpty ) {
		// Set the plain text field to use the password field, the document only.
		if ( passwordField != null && plainTextField != null ) {
			final Document docPass = passwordField.getDocument();
			final Document docPlain = plainTextField.getDocument();
			// Shares the document again in case a caller replaced either field's document after
			// construction. getText and the checker rely on both views holding the same text.
			if ( docPlain == null || docPlain != docPass )
				plainTextField.setDocument( docPass );
		}

		CGenericDialog.TextInputVerifier txtVerifier = null;
		InputVerifier ivf = null;
		if ( passwordField != null ) {
			ivf = passwordField.getInputVerifier();
			// An existing verifier is kept and used for the initial check. A PasswordVerifier is
			// installed only when none is set.
			if ( ivf == null ) {
				ivf = new PasswordVerifier( this, passChecker );
				passwordField.setInputVerifier( ivf );
			}
			txtVerifier = CGenericDialog.createDependencies( passwordField, button, errorLabel, passChecker, noHide,
					noInitCheckIfEmpty );
		}
		else if ( plainTextField != null ) {
			ivf = plainTextField.getInputVerifier();
			if ( ivf == null ) {
				ivf = new PasswordVerifier( this, passChecker );
				plainTextField.setInputVerifier( ivf );
			}
			txtVerifier = CGenericDialog.createDependencies( plainTextField, button, errorLabel, passChecker, noHide,
					noInitCheckIfEmpty );
		}
		passwordChecker = passChecker;
		// Passing plainTextField works in both modes because isTexCompoentOf recognises it. The
		// checked text therefore comes from the field currently shown.
		if ( !noInitCheckIfEmpty && ivf != null )
			ivf.verify( plainTextField );
		if ( passChecker instanceof PasswordChecker ) {
			final PasswordChecker localPassChecker = (PasswordChecker) passChecker;
			localPassChecker.setOwningErrorLabel( errorLabel );
		}
		return txtVerifier;
	}

	/**
	 * Create a {@link CGenericDialog.InputChecker} for checking general password entry fields.
	 * 
	 * @param allowEmpty      {@code true} if an empty string can be reported correct.
	 * @param originalPass    The password to be verified against.
	 * @param initialMessage The initial message. If it is {@code null} or empty, a default message will be used. <br>
	 *                        The initial message can be a hint to where the password from. Since the password can be
	 *                        empty if the user can use a auto login address and the such.
	 * @return The checker.
	 */
	public CGenericDialog.InputChecker
			createStdPasswordChecker( final boolean allowEmpty, String originalPass, String initialMessage ) {
		// The constructor takes the maximum first: 128 maximum, 12 minimum.
		final PasswordChecker passChecker = new PasswordChecker( 128, 12, allowEmpty, originalPass, false,
				initialMessage );
		passChecker.setOwningErrorLabel( errorLabel );
		return passChecker;
	}

	/**
	 * Create a {@link CGenericDialog.InputChecker} for checking general password entry fields.
	 * 
	 * @param minPassLen          The minimum length of the password.
	 * @param maxPassLen          The maximum length of the password.
	 * @param allowEmpty          {@code true} if an empty string can be reported correct.
	 * @param originalPass        The original password.
	 * @param allowDuplicate      {@code true} if the entered password can be the same as the orginal password (for
	 *                             example change password).
	 * @param initialMessage      The initial message. If it is {@code null} or empty, a default message will be used.
	 *                             <br>
	 *                             The initial message can be a hint to where the password from. Since the password can
	 *                             be empty if the user can use a auto login address and the such.
	 * @see PasswordChecker#PasswordChecker(int, int, boolean, String, boolean, String)
	 */
	public CGenericDialog.InputChecker createPasswordChecker( final int minPassLen,
			final int maxPassLen,
			final boolean allowEmpty,
			String originalPass,
			final boolean allowDuplicate,
			String initialMessage ) {
		final PasswordChecker passChecker = new PasswordChecker( maxPassLen,
				minPassLen, allowEmpty, originalPass, allowDuplicate,
				initialMessage );
		passChecker.setOwningErrorLabel( errorLabel );
		return passChecker;
	}

	/**
	 * Create the input checker to check the origin password.
	 * 
	 * @param originalPass    The original password.
	 * @param initialMessage The initial message. If it is {@code null} or empty, a default message will be used. <br>
	 *                        The initial message can be a hint to where the password from. Since the original password
	 *                        can be empty if the user can use a auto login address and the such.
	 * 
	 */
	public CGenericDialog.InputChecker createOldPasswordChecker( String originalPass, String initialMessage ) {
		final PasswordChecker passChecker = new OldPasswordChecker( originalPass, initialMessage );
		passChecker.setOwningErrorLabel( errorLabel );
		return passChecker;
	}

	private final static String PASSWORD_OR_AUTO_LOGIN_REQUIRED;
	static {
		PASSWORD_OR_AUTO_LOGIN_REQUIRED = GUIResources.getText( "errors", "Password or auto-login address required" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final static String PASSWORD_ALL_SPACES;
	static {
		PASSWORD_ALL_SPACES = GUIResources.getText( "errors", "Password cannot be all spaces" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final static String PASSWORD_TOO_LONG;
	static {
		PASSWORD_TOO_LONG = GUIResources.getText( "errors", "Password cannot be longer than {0} characters, got {1}" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final static String PASSWORD_TOO_SHORT;
	static {
		PASSWORD_TOO_SHORT = GUIResources.getText( "errors", "Password must be longer than {0} characters, got {1}" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final static String PASSWORD_NOT_MATCH;
	static {
		PASSWORD_NOT_MATCH = GUIResources.getText( "errors", "Password does not match" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final static String DUPLICATE_PASSWORD;
	static {
		DUPLICATE_PASSWORD = GUIResources.getText( "errors", "Duplicate password, choose a different one" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * This is the default password checker. It does not relly on the old password to do the checking
	 *
	 */
	private static class PasswordChecker implements CGenericDialog.InputChecker {
		protected final boolean emptyPassAllowed;

		protected final boolean duplicatePassAllowed;

		/**
		 * The maximum number of character allowed for the checker.
		 */
		protected final int maxPassLen;

		/**
		 * The minimum number of character allowed for the checker.
		 */
		protected final int minPassLen;

		/**
		 * Original password. The password to be verified against.
		 */
		protected final String originalPass;

		/**
		 * Message of the initial return value if the input is empty and empty string is not allowed.
		 * <p>
		 * The initial message can be a hint to where the password from. Since the password can be empty if the user can
		 * use a auto login address and the such.
		 */
		protected final String initialMessage;

		/**
		 * Whether or not to skip the password checking. If a password is valid but the checking is done by a more
		 * complicated algorithm and the checker does not necessary invove the checking.
		 */
		protected boolean skippingChecking = false;

		protected String lastCheckedStr = null;

		protected String lastResult = null;

		public PasswordChecker( int maxLen, int minLen, boolean allowEmpty, String origPass, boolean allowDuplicate,
				String initMsg ) {
			maxPassLen = maxLen;
			minPassLen = minLen;
			emptyPassAllowed = allowEmpty;
			originalPass = origPass;
			duplicatePassAllowed = allowDuplicate;
			// A null or empty message falls back to the auto-login hint.
			initialMessage = ( initMsg == null || initMsg.length() <= 0 ) ? PASSWORD_OR_AUTO_LOGIN_REQUIRED : initMsg;
		}

		protected PasswordChecker( String origPass, boolean allowDuplicate, String initMsg ) {
			// Limits of 0 would make checkNonEmptyText reject every non-empty text as too long.
			// Only OldPasswordChecker uses this constructor, and its checkInput never calls
			// checkNonEmptyText.
			maxPassLen = 0;
			minPassLen = 0;
			originalPass = origPass;
			// With no original password, an empty entry is acceptable.
			emptyPassAllowed = ( origPass == null || origPass.isEmpty() );
			duplicatePassAllowed = allowDuplicate;
			initialMessage = ( initMsg == null || initMsg.length() <= 0 ) ? PASSWORD_OR_AUTO_LOGIN_REQUIRED : initMsg;
		}

		/**
		 * Call this method to disable the checking of the password, for exampling by the checker.
		 * 
		 * If a password is valid but the validation is done by a more complicated algorithm and a third party, the
		 * checker does not necessary invove the validation and should set this flag if {@code true} if it succeeded the
		 * validation and {@code false} when the validation fails.
		 * 
		 * @param skipping {@code true} to skip the checking until the flag is reset.; {@code false} otherwise.
		 */
		public void setSkipChecking( boolean skipping ) {
			skippingChecking = skipping;
		}

		boolean isSkipping() {
			return skippingChecking;
		}

		private String checkNonEmptyText( String text ) {
			final int len = text.length();
			String result = null;
			if ( len > maxPassLen )
				result = MessageFormat.format( PASSWORD_TOO_LONG, maxPassLen, len );
			else if ( len < minPassLen )
				result = MessageFormat.format( PASSWORD_TOO_SHORT, minPassLen, len );
			else if ( originalPass != null &&
					originalPass.equals( text ) &&
					duplicatePassAllowed == false )
				result = DUPLICATE_PASSWORD;
			// This is overwritten by checkInput with the raw content.
			lastCheckedStr = text;
			lastResult = result;
			return result;
		}

		private JLabel owningErrorLabel = null;

		void setOwningErrorLabel( final JLabel errorComp ) {
			owningErrorLabel = errorComp;
		}

		protected void checkErrorLabel( final String result ) {
			if ( owningErrorLabel != null ) {
				final boolean showError = ( result != null );
				if ( owningErrorLabel.isVisible() != showError )
					owningErrorLabel.setVisible( showError );

				if ( owningErrorLabel.isVisible() && result != null ) {
					final String curText = owningErrorLabel.getText();
					if ( !result.equals( curText ) )
						owningErrorLabel.setText( result );
				}
			}
		}

		@Override
		public String checkInput( String content ) {
			if ( skippingChecking ) {
				checkErrorLabel( null );
				return null;
			}

			// A repeat of the last checked string, matched by identity or equals, reuses the
			// cached result and still refreshes the error label.
			if ( content == lastCheckedStr ||
					( lastCheckedStr != null && lastCheckedStr.equals( content ) ) ) {
				checkErrorLabel( lastResult );

				return lastResult;
			}

			String result = null;

			// Null or empty input yields initialMessage. Input made only of whitespace yields
			// PASSWORD_ALL_SPACES. Both yield no error when empty passwords are allowed.
			if ( content == null || content.isBlank() ) {
				final int len = content != null ? content.length() : 0;
				if ( !emptyPassAllowed )
					result = ( len == 0 ) ? initialMessage : PASSWORD_ALL_SPACES;
			}
			else
			// Now reduce white spaces in center by one single white space.
			if ( content.indexOf( ' ' ) >= 0 ) {
				final String recuded = StringUtils.combineWhiteSpaces( content );
				result = checkNonEmptyText( recuded );
			}
			else
				result = checkNonEmptyText( content );

			// checkNonEmptyText stores the whitespace-reduced text. This overwrites it with the
			// raw content so the cache is keyed on what the caller passes in. Without it, the next
			// identical call would miss the cache.
			lastCheckedStr = content;
			lastResult = result;

			checkErrorLabel( lastResult );

			return result;
		}
	}

	/**
	 * A password checker that verifies the input against the old password.
	 *
	 */
	private static class OldPasswordChecker extends PasswordChecker {
		public OldPasswordChecker( String oldPass, String initMessage ) {
			// Duplicates are allowed because matching the original is the goal here. A null or
			// empty message becomes PASSWORD_NOT_MATCH before reaching super, so the auto-login
			// default is never used by this class.
			super( oldPass, true, ( initMessage == null || initMessage.length() <= 0 ) ? PASSWORD_NOT_MATCH : initMessage );
		}

		@Override
		public String checkInput( final String content ) {
			if ( skippingChecking ) {
				checkErrorLabel( null );
				return null;
			}

			if ( content == lastCheckedStr ||
					( lastCheckedStr != null && lastCheckedStr.equals( content ) ) ) {
				checkErrorLabel( lastResult );
				return lastResult;
			}

			// Empty input passes only when the original password is null or empty. Otherwise the
			// input must equal the original exactly: no whitespace reduction and no length limits.
			final int len = content == null ? 0 : content.length();
			String result = null;
			if ( len == 0 ) {
				if ( originalPass != null && originalPass.length() > 0 )
					result = initialMessage;
			}
			else if ( originalPass == null || originalPass.equals( content ) == false )
				result = PASSWORD_NOT_MATCH;
			lastCheckedStr = content;
			lastResult = result;

			checkErrorLabel( lastResult );

			return result;
		}
	}

	/**
	 * An InputVerifer for the plain text field.
	 * 
	 */
	public static class PasswordVerifier extends InputVerifier {
		final CGenericDialog.InputChecker ichecker;

		final PasswordComboPane passwordCombo;

		public PasswordVerifier( PasswordComboPane passCombo, CGenericDialog.InputChecker checker ) {
			passwordCombo = passCombo;
			ichecker = checker;
		}

		private boolean isSkipChecking() {
			if ( ichecker != null && ichecker instanceof PasswordChecker ) {
				final PasswordChecker realPassChecker = (PasswordChecker) ichecker;
				return realPassChecker.isSkipping();
			}
			return false;
		}

		@Override
		public final boolean shouldYieldFocus( JComponent input ) {
			// The focus is always released, even if the text is not valid yet.
			return true;
		}

		@Override
		public final boolean verify( JComponent input ) {
			if ( isSkipChecking() )
				return true;

			boolean result = true;

			if ( input instanceof JTextComponent ) {
				String content;

				final JTextComponent textField = (JTextComponent) input;
				// For this pane's own fields, the text comes from whichever view is shown, and a
				// disabled pane always verifies as valid.
				if ( passwordCombo != null && passwordCombo.isTexCompoentOf( textField ) ) {
					if ( !passwordCombo.isEnabled() )
						return true;
					content = passwordCombo.getText();
				}
				else {
					content = textField.getText();
				}

				final String errorStr = ichecker.checkInput( content );
				result = ( errorStr == null );
			}
			return result;
		}
	}
}
