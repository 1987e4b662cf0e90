/*
 * Builds and shows JOptionPane dialogs whose message is a bold status line with an optional
 * smaller reason line, written as IMML escape text and shown in a StatusPaneBase component made by
 * reflection from the shared static CLAZZ. Public show* methods take a status and reason, or a
 * ready message, and funnel through overloads that fill in defaults. They reach showDialog, which
 * calls showDialogNowImpl directly on the event dispatch thread and otherwise queues a
 * JOptionPaneDisplayer runnable through WindowManager. getOptionNow instead waits on an
 * OptionGetter and returns the chosen option. showDialogNowImpl alone calls JOptionPane: it turns
 * MessageObject text into a component, attaches resizing, hyperlink and keystroke handling, then
 * removes the hyperlink listener when the dialog returns.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.IMMLContentPaneSizeListener;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.intermapper.action.URLHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;


/**
 * <p>A convenient way to put up a message component with javax.swing.JOptionPane.
 *
 */
public final class OptionDialogFactory
{
	private static final boolean		USE_JFX			= false;
	/**
	 * Class used when no other component class is chosen or constructible; it must have a public
	 * constructor taking one boolean and must implement StatusPaneBase, because every creator
	 * casts the new instance to StatusPaneBase.
	 */
	private static final Class<? extends JComponent>	FALLBACK_CLAZZ		= com.dalteren.gui.swing.IMMLPane.class;

	/**
	 * Simple class name that updateJFXClass joins to the jfx package path to form a fully
	 * qualified class name.
	 */
	private static final String		JFX_CLAZZ_BASE_NAME	= "JfxOptionPane";
	/**
	 * Any class whose simple name starts with this prefix counts as the JFX variant; such
	 * components skip the label colours and the preferred-size step when message components are
	 * configured.
	 */
	private static final String		JFX_PREFIX		= "Jfx";

	/**
	 * Component class instantiated for message components; the static initializer sets it, and
	 * createMessageComponent switches it to FALLBACK_CLAZZ for all later calls when a JFX class
	 * cannot be constructed.
	 */
	@SuppressWarnings({ "ConstantConditions", "unchecked" })
	private static  Class<? extends JComponent>		CLAZZ			;

	/**
	 * Runs once at class load so CLAZZ is non-null before any factory method reads it.
	 */
	static
	{
		updateJFXClass();
	}

	/**
	 * CLAZZ takes candidate when it is non-null and FALLBACK_CLAZZ otherwise; candidate is still
	 * null at the assignment, so CLAZZ becomes FALLBACK_CLAZZ.
	 */
	private static void updateJFXClass()
	{
		final String jfxPackagePath	= "com.dalteren.gui.jfx.";
		final String className		= jfxPackagePath + JFX_CLAZZ_BASE_NAME;
		Class<? extends JComponent> candidate = null;

		// ------------------------
		// use default if not
		// ------------------------
		CLAZZ = candidate != null ? candidate : FALLBACK_CLAZZ;
	}

	/**
	 * Holds only static members and nested types, so no instances are needed.
	 */
	private OptionDialogFactory()
	{
	}


	/**
	 * Null-safe test on the simple name, for example JfxOptionPane gives true and IMMLPane gives
	 * false.
	 */
	private static boolean clazzIsJfx( final Class<?> clazz	)
	{
		return clazz != null && clazz.getSimpleName()
									 .startsWith( JFX_PREFIX )
				;
	}


	/**
	 * Applies the prefix test to the runtime class; a null object gives false.
	 */
	private static boolean objectIsJfx( final Object obj	)
	{
		return obj != null && clazzIsJfx( obj.getClass() );
	}


	/**
	 * Reflects the current CLAZZ, so the answer can change from true to false once a failed
	 * construction has switched CLAZZ to the fallback.
	 */
	public static boolean hasJfxOptionPane()
	{
		return clazzIsJfx(	CLAZZ	);
	}


	/**
	 * The MessageObject is left unformatted here; showDialogNowImpl recognizes it later and builds
	 * a component from its toString text.
	 */
	public static Object constructMessage(	final String	status	,
											final String	reason
										 )
	{
		return new MessageObject( status, reason );
	}


	/**
	 * Creates a dialog component to pass to JOptionPane.show*Dialog
	 *
	 * @deprecated Better to construct {@link MessageObject} and pass that to JOptionPane.show*Dialog
	 */
	@Deprecated
	public static Component constructMessageComponent(	final String	status	,
														final String	reason
													)
	{
		// Builds the component at once on the calling thread from the formatted text and the
		// current CLAZZ; the result is null when the pane cannot be constructed.
		return createMessageComponent(	constructMessage( status
														, reason
														)
										.toString()
									 , CLAZZ
									 );
	}


	/**
	 * Just like {@link #constructMessageComponent(String, String)} but
	 * always uses an {@link IMMLPane} instead of possibly using the JFX comp.
	 */
	private static JComponent createMessageComponentIMML( final String message	)
	{
		// The boolean passed to the one-argument constructor; creators here always pass true.
		final boolean wrap	= true;
		JComponent comp		= null;
		StatusPaneBase pane = null;
		try
		{
			// Reflection failures are swallowed, leaving pane null so the method returns null.
			final Constructor<? extends JComponent> constructor = FALLBACK_CLAZZ.getConstructor( Boolean.TYPE );
			pane = (StatusPaneBase) constructor.newInstance( wrap );
		}
		catch (Exception ignored)
		{
		}

		if (pane != null)	{
			try	{
			    comp = pane.getComponent();

				// Label colours and a transparent background make the pane match the option pane
				// around it.
				comp.setBackground	(	UIManager.getColor( "Label.background"	)	);
				comp.setForeground	(	UIManager.getColor( "Label.foreground"	)	);
				comp.setOpaque		(	false										);

				// A 4-pixel top inset separates the text from the top of the message area.
				comp.setCursor		(	null										);	//  no opaque component to pass mouse events
				comp.setBorder( BorderFactory.createEmptyBorder( 4, 0, 0, 0 ) );

				boolean	display		=	true;
				String	title		=	null;
				// A null title and display set to true are passed along with the message as a char
				// array.
				pane.setImmlText(	message.toCharArray()	,
									title					,
									display
								);


				// wrap the text to a fixed width so the dialog gets a sensible size
				if (pane instanceof StyledTextPane) {
					// A StyledTextPane is sized by wrapping its text at width 400; other panes
					// take their preferred size.
					comp.setSize(((StyledTextPane) pane).wrapToWidth(400) );
				}
				else {
		                comp.setSize(pane.getPreferredSize());
				}
			}
			catch (Exception e)	{
				// ASSERT with false reports the exception; comp may already be set and is returned
				// as configured up to the failing step.
				CDebug.ASSERT(	"OptionDialogFactory"											,
								false																						,
								"Reflection error in createMessageComponent_IMML(): " + e
							);
			}
		}
		return comp;
	}


	private static Component createMessageComponent(	final String									message	,
														final Class<? extends JComponent>	clazz
												   )
	{
		// Same pipeline as createMessageComponentIMML, but with a caller-chosen class and a
		// JFX-aware fallback.
		final boolean wrap	= true;
		JComponent comp		= null;
		StatusPaneBase pane = null;
		try
		{
			final Constructor<? extends JComponent> constructor = clazz.getConstructor( Boolean.TYPE );
			pane = (StatusPaneBase) constructor.newInstance( wrap );
		}
		catch (Exception ignored)
		{
		}

		// Only a JFX class gets a second attempt: the fallback is built and CLAZZ is switched
		// globally, so later calls skip the class that failed.
		if (pane == null && clazzIsJfx( clazz )) {
			try	{
				final Constructor<? extends JComponent> constructor = FALLBACK_CLAZZ.getConstructor( Boolean.TYPE );
				pane	= (StatusPaneBase) constructor.newInstance( wrap );
				CLAZZ	= FALLBACK_CLAZZ;
			}
			catch (Exception ignored)	{
			}
		}

		if (pane != null)	{
			try	{
			    comp = pane.getComponent();

			    // The JFX decision is made from the runtime class of the returned component, not
			    // from clazz.
			    final boolean isJfx = objectIsJfx( comp )	;
			    if (!isJfx)	{
					comp.setBackground	(	UIManager.getColor( "Label.background"	)	);
					comp.setForeground	(	UIManager.getColor( "Label.foreground"	)	);
					comp.setOpaque		(	false										);
			    }
				comp.setCursor		(	null										);	//  no opaque component to pass mouse events
				comp.setBorder( BorderFactory.createEmptyBorder( 4, 0, 0, 0 ) );

				boolean	display		=	true;
				String	title		=	null;
				pane.setImmlText(	message.toCharArray()	,
									title					,
									display
								);


				// wrap the text to a fixed width so the dialog gets a sensible size
				if (pane instanceof StyledTextPane) {
				    final StyledTextPane	p	=	(StyledTextPane) pane;
					comp.setSize(p.wrapToWidth(400) );
				}

				if (!isJfx) {
                	comp.setSize(pane.getPreferredSize());
				}
			}
			catch (Exception e)	{
				CDebug.ASSERT(	"OptionDialogFactory"											,
								false																						,
								"Reflection error in createMessageComponent(): " + e
							);
				// A JFX component that failed during configuration is disposed and replaced by an
				// IMMLPane component built from the same text; CLAZZ is left unchanged on this
				// path.
				if ( objectIsJfx( comp ) )	{
					pane.dispose();
					comp = createMessageComponentIMML( message );
				}
			}
		}
		return comp;
	}


	/**
	 * Applies the same styling, text and sizing steps as createMessageComponent to a
	 * caller-supplied pane instead of constructing one; a null pane does nothing.
	 */
	private static void fillMessageComponent(	final String				message	,
												final StatusPaneBase	pane
											)
	{
		final boolean wrap	= true;
		JComponent comp		= null;

		if (pane != null)	{
			try	{
			    comp = pane.getComponent();

			    final boolean isJfx = objectIsJfx( comp )	;
				if (!isJfx)	{
					comp.setBackground	(	UIManager.getColor( "Label.background"	)	);
					comp.setForeground	(	UIManager.getColor( "Label.foreground"	)	);
					comp.setOpaque		(	false										);
				}
				comp.setCursor		(	null										);	//  no opaque component to pass mouse events
				comp.setBorder( BorderFactory.createEmptyBorder( 4, 0, 0, 0 ) );

				boolean	display		=	true;
				String	title		=	null;
				pane.setImmlText(	message.toCharArray()	,
									title					,
									display
								);


				// wrap the text to a fixed width so the dialog gets a sensible size
				if (pane instanceof StyledTextPane) {
				    final StyledTextPane	p	=	(StyledTextPane) pane;
					comp.setSize(p.wrapToWidth(400) );
				}

				if (!isJfx) {
                	comp.setSize(pane.getPreferredSize());
				}
			}
			catch (Exception e)	{
				// On failure the problem is reported, and a JFX pane is disposed.
				CDebug.ASSERT(	"OptionDialogFactory"											,
								false																						,
								"Reflection error in createMessageComponent(): " + e
							);
				if ( objectIsJfx( comp ) )	{
					pane.dispose();
					comp = createMessageComponentIMML( message );
				}
			}
		}
	}


	/**
	 * Creates a dialog component to pass to JOptionPane.show*Dialog
	 *
	 * @param message - message in a String with escape sequences for highlighting
	 */
	public static Component createMessageComponent( final String message	)
	{
		// Uses whatever CLAZZ holds at call time, so an earlier fallback switch carries over.
		return createMessageComponent(	message	,
										CLAZZ
									 );
	}


	/**
	 * With no parent, showDialogNowImpl later picks the active window as the owner.
	 */
	public static void showMessageDialog(	final String	status	,
											final String	reason	,
											final String	title	,
											final int		type
										)
	{
		showMessageDialog(	(Component) null	,
							status				,
							reason				,
							title				,
							type
						 );
	}


	public static void showMessageDialog(	final Component	parent	,
											final String	status	,
											final String	reason	,
											final String	title	,
											final int		type
										)
	{
		// DEFAULT_OPTION with no custom options; showOptionDialog fixes centering off, modality -1
		// and no sheet.
		showOptionDialog(	parent							,
							status							,
							reason							,
							title							,
							JOptionPane.DEFAULT_OPTION		,
							type							,
							null							,
							null
						);
	}


	public static void showMessageDialog(	final Component	parent			,
											final String	status			,
											final String	reason			,
											final String	title			,
											final int		type			,
											final int		modalityType	,
											final boolean sheet				)
	{
		// Keeps status and reason as strings; the string showDialog wraps them into a
		// MessageObject.
		showDialog(	parent								,
					status								,
					reason								,
					title								,
					JOptionPane.DEFAULT_OPTION			,
					type								,
					null								,
					null								,
					false								,
					modalityType						,
					sheet								);
	}



	public static void showMessageDialog(	final Component	parent			,
											final Component message			,
											final String	title			,
											final int		type			,
											final int		modalityType	,
											final boolean sheet				)
	{
		// A ready component is passed as is, with no custom pane to fill.
		showDialog(	parent							,
					message							,
					title							,
					JOptionPane.DEFAULT_OPTION		,
					type							,
					null							,
					null							,
					false							,
					modalityType					,
					sheet							,
					null
			);
	}


	private static void showOptionDialog(	final Component	parent			,
											final String	status			,
											final String	reason			,
											final String	title			,
											final int		optionType		,
											final int		type			,
											final Object[]	options			,
											final Object	initialValue
										)
	{
		// modalityType -1 means showDialogNowImpl adds no modality changer, so JOptionPane keeps
		// its default modality.
		showDialog(	parent			,
					status			,
					reason			,
					title			,
					optionType		,
					type			,
					options			,
					initialValue	,
					false			,
					-1				,
					false
			);
	}


	private static void showDialog(	final Component	parent			,
									final String 	status			,
									final String 	reason			,
									final String	title			,
									final int		optionType		,
									final int		type			,
									final Object[]	options			,
									final Object	initialValue	,
									final boolean	centerIfNoParent,
									final int		modalityType	,
									final boolean	asSheet
								)
	{
		// Wrapping into MessageObject defers building the component until showDialogNowImpl runs.
		showDialog(	parent									,
					constructMessage( status, reason )		,
					title									,
					optionType								,
					type									,
					options									,
					initialValue							,
					centerIfNoParent						,
					modalityType							,
					asSheet									,
					null
			);
	}


	/**
	 *
	 * @param parent
	 * @param message - a message object or component to show
	 * @param title
	 * @param type
	 */
	public static void showMessageDialog(	final Component	parent	,
											final Object 	message	,
											final String 	title	,
											final int		type
										)
	{
		// message may be a MessageObject, a Component or any other object JOptionPane accepts as a
		// message.
		showOptionDialog(	parent				,
							message				,
							title				,
							JOptionPane.DEFAULT_OPTION	,
							type				,
							null				,
							null				);
	}


	public static int getOptionNow(	final Component	parent			,
									final String	status			,
									final String	reason			,
									final String	title			,
									final int		optionType		,
									final int		type			,
									final Object[]	options			,
									final Object	initialValue	,
									final int		modalityType	,
									final boolean	asSheet
							)
	{
		// Defaults centerIfNoParent to false, so a missing parent is replaced by the active
		// window.
		return getOptionNow(	parent			,
								status			,
								reason			,
								title			,
								optionType		,
								type			,
								options			,
								initialValue	,
								false			,
								modalityType	,
								asSheet
					  );
	}


	public static int getOptionNow(	final Component	parent			,
									final String	status			,
									final String	reason			,
									final String	title			,
									final int		optionType		,
									final int		type			,
									final Object[]	options			,
									final Object	initialValue	,
									final boolean	centerIfNoParent,
									final int		modalityType	,
									final boolean	asSheet
							)
	{
		// Unlike the show* paths, this builds the component at once through
		// constructMessageComponent on the calling thread, before any thread check.
		return getOptionNow(	parent									,
								constructMessageComponent(	status, reason )	,
								title									,
								optionType								,
								type									,
								options									,
								initialValue							,
								centerIfNoParent						,
								modalityType							,
								asSheet
					  );
	}


	public static int getOptionNow(	final Component	parent			,
									final Object	message			,
									final String	title			,
									final int		optionType		,
									final int		type			,
									final Object[]	options			,
									final Object	initialValue	,
									final int		modalityType	,
									final boolean	asSheet		)
	{
		// Defaults centerIfNoParent to false.
		return getOptionNow(	parent			,
								message			,
								title			,
								optionType		,
								type			,
								options			,
								initialValue	,
								false			,
								modalityType	,
								asSheet			);
	}


	/**
	 * Returns JOptionPane's result: an index into options, or a JOptionPane constant when options
	 * is null. On the event dispatch thread it shows the dialog directly. Otherwise an
	 * OptionGetter holding all arguments goes to WindowManager.showModalDialogAndWait, and its
	 * result is read afterwards. That result stays -1 if run never assigned it. OptionGetter.run
	 * calls this method again, so the direct branch is taken only when that call is on the event
	 * dispatch thread.
	 */
	public static int getOptionNow(	final Component			parent				,
									final Object			message				,
									final String			title				,
									final int				optionType			,
									final int				type				,
									final Object[]			options				,
									final Object			initialValue		,
									final boolean			centerIfNoParent	,
									final int				modalityType		,
									final boolean			asSheet	)
	{
		final int		option;

		if (SwingUtilities.isEventDispatchThread() )
		{
			option	=	showDialogNowImpl(	parent			,
											message			,
											title			,
											optionType		,
											type			,
											options			,
											initialValue	,
											centerIfNoParent,
											modalityType	,
											asSheet			,
											null
								);
		}
		else
		{
			final OptionGetter		displayer			=	new OptionGetter(	parent				,
																				message				,
																				title				,
																				optionType			,
																				type				,
																				options				,
																				initialValue		,
																				centerIfNoParent	,
																				modalityType		,
																				asSheet				);

			WindowManager.showModalDialogAndWait(  displayer );
			option	=	displayer.getResult();
		}
		return option;
	}


	/**
	 * Same defaults as the string overload, with no custom pane.
	 */
	private static void showOptionDialog(	final Component	parent			,
											final Object	message			,
											final String	title			,
											final int		optionType		,
											final int		type			,
											final Object[]	options			,
											final Object	initialValue
									)
	{
		showDialog(	parent			,
					message			,
					title			,
					optionType		,
					type			,
					options			,
					initialValue	,
					false			,
					-1				,
					false			,
					null);
	}


	private static void showDialog(	final Component					parent				,
									final Object					message				,
									final String					title				,
									final int						optionType			,
									final int						type				,
									final Object[]					options				,
									final Object					initialValue		,
									final boolean					centerIfNoParent	,
									final int						modalityType		,
									final boolean					asSheet				,
									final StatusPaneBase	custPane			)
	{
		// Thread dispatch: shown at once on the event dispatch thread, queued through
		// showDialogLater otherwise.
		if (SwingUtilities.isEventDispatchThread() )
		{
			showDialogNowImpl(	parent				,
								message				,
								title				,
								optionType			,
								type				,
								options				,
								initialValue		,
								centerIfNoParent	,
								modalityType		,
								asSheet				,
								custPane			);
		}
		else
		{
			showDialogLater(	parent				,
								message				,
								title				,
								optionType			,
								type				,
								options				,
								initialValue		,
								centerIfNoParent	,
								modalityType		,
								asSheet				);
		}
	}


	/**
	 * Parentless form; defaults are filled in by the overloads below.
	 */
	public static void showMessageDialogLater(	final String	status	,
												final String	reason	,
												final String	title	,
												final int		type
											)
	{
		showMessageDialogLater( 	(Component) null	,
									status				,
									reason				,
									title				,
									type
						);
	}


	/**
	 * The displayer stores both the supplied pane and a MessageObject, so its run passes the pane
	 * along and showDialogNowImpl fills that pane instead of creating one. The parent is null,
	 * modality -1 and no sheet.
	 */
	public static void showCustomMessageDialogLater(	final StatusPaneBase	msssagePane	,
													final String					status		,
													final String					reason		,
													final String					title		,
													final int						type
													)
	{
		final JOptionPaneDisplayer 	d = new JOptionPaneDisplayer( 	(Component) null	,
																	msssagePane			,
																	status				,
																	reason				,
																	title				,
																	type				,
																	-1					,
																	false
											);

		WindowManager.showModalDialogLater( d );
	}


	public static void showMessageDialogLater( 	final Component parent	,
												final String    status	,
												final String    reason	,
												final String    title	,
												final int       type
		)
	{
		// Defaults modality to -1 (no changer) and sheet to false.
		showMessageDialogLater( 	parent	,
									status	,
									reason	,
									title	,
									type	,
									-1		,
									false
					);
	}


	public static void showMessageDialogLater( 	final Component parent	,
												final String    status	,
												final String    reason	,
												final String    title	,
												final int       type	,
												final	Runnable	continuation
											  )
	{
		// Same defaults, passing the continuation through to WindowManager.
		showMessageDialogLater( 	parent	,
									status	,
									reason	,
									title	,
									type	,
									-1		,
									false	,
									continuation
					);
	}

	public static void showMessageDialogLater( 	final Component parent		,
												final String    status		,
												final String    reason		,
												final String    title		,
												final int       type		,
												final int		modalType	,
												final boolean sheet			)
	{
		// A null continuation reaches WindowManager.showModalDialogLater.
		showMessageDialogLater(	parent						,
								status						,
								reason						,
								title						,
								type						,
								modalType					,
								sheet						,
								null
				);
	}


	public static void showMessageDialogLater( 	final Component	parent		,
												final String    status		,
												final String    reason		,
												final String    title		,
												final int       type		,
												final int		modalType	,
												final boolean sheet			,
												final Runnable	continuation)
	{
		// message stays null in this displayer, so its run takes the status and reason path.
		final JOptionPaneDisplayer 	d = new JOptionPaneDisplayer( 	parent	,
																	status	,
																	reason	,
																	title	,
																	type	,
																	modalType,
																	sheet
												);
		WindowManager.showModalDialogLater( d, continuation );
	}


	/**
	 * Never shows directly; always queues a displayer through WindowManager.
	 */
	private static void showDialogLater(	final Component		parent			,
											final Object		message			,
											final String		title			,
											final int			optionType		,
											final int			type			,
											final Object[]		options			,
											final Object		initialValue	,
											final boolean		centerIfNoParent,
											final int			modalityType	,
											final boolean sheet			)
	{
		final JOptionPaneDisplayer 	d = new JOptionPaneDisplayer( 	parent			,
																	message			,
																	title			,
																	optionType		,
																	type			,
																	options			,
																	initialValue	,
																	centerIfNoParent,
																	modalityType	,
																	sheet
												);
		WindowManager.showModalDialogLater( d );
	}


	/**
	 * The single place that calls JOptionPane; every show and get path ends here.
	 */
	private static int showDialogNowImpl(	Component				comp			,
											Object					message			,
											final String			title			,
											final int				optionType		,
											final int				type			,
											final Object[]			options			,
											final Object			initialValue	,
											final boolean			centerIfNoParent,
											final int				modalityType	,
											final boolean			sheet			,
											final StatusPaneBase	custPane
									)
	{
		// Stays -1 when no dialog can be shown, for example in a headless environment.
		int 	optionChosen	= -1;

		// A MessageObject becomes a component from CLAZZ unless a custom pane is supplied, in
		// which case that pane is filled and becomes the message; other message types pass through
		// unchanged.
		if ( (message instanceof MessageObject) && (custPane == null) ) {
			message		=	createMessageComponent(	(	message.toString())	, CLAZZ);
		}
		else if ( (message instanceof MessageObject) && (custPane != null) ) {
			fillMessageComponent(	message.toString()	, custPane);
			message		=	custPane;
		}

        // The changer is built for any component message but only attached when modalityType is 0
        // or more, so -1 leaves modality unchanged.
        JOptionPaneModalityChanger    modalityChanger   = null;
        if (message instanceof Component) {
            modalityChanger = new JOptionPaneModalityChanger(modalityType, sheet, comp);
            if (modalityType >= 0)
                ((Component) message).addHierarchyListener(modalityChanger);

            // Only IMMLPane messages get the resizer, which refits the dialog window when the pane
            // reports a change.
            if (message instanceof IMMLPane) {
                ((StatusPaneBase) message).addChangeListener(new OptionDialogResizer());
            }
        }

		final boolean			gotHyperLinkListener;

		// Hyperlink handling is skipped for an IMMLPane with implicit URL links disabled; other
		// StatusPaneBase and JEditorPane messages always get the shared URL handler. The flag
		// records whether it must be removed afterwards.
		if (message instanceof IMMLPane)	{
			IMMLPane immlPane = (IMMLPane) message;
			if (!immlPane.implicitUrlHyperlinksAreDisabled()) {
				((StatusPaneBase) message).addHyperlinkListener( URLHandler.getHandler() );
				gotHyperLinkListener = true;
			}
			else
				gotHyperLinkListener = false;
		}
		else if (message instanceof StatusPaneBase)	{
			((StatusPaneBase) message).addHyperlinkListener(URLHandler.getHandler( ));
			gotHyperLinkListener = true;
		}
		else if (message instanceof JEditorPane)	{
			((JEditorPane) message).addHyperlinkListener( URLHandler.getHandler() );
			gotHyperLinkListener = true;
		}
		else	{
            gotHyperLinkListener = false;
		}

		// With no parent and no centering the active window becomes the owner, except that a
		// window of exactly class NoticeWindow is dropped; the exact-class test lets subclasses
		// through.
		if (comp == null && !centerIfNoParent) {
			comp = WindowManager.getActiveWindow( comp );
			if (comp != null && comp.getClass() == NoticeWindow.class) {
				comp = null;
			}
		}

		// WHEN_IN_FOCUSED_WINDOW bindings make the debug-window and bug-report keystrokes work
		// while the dialog has focus; three keystrokes each map to the action's name, which the
		// action map links back to the action.
		if (message instanceof JComponent) {
			InputMap inputMap	= ((JComponent) message).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap actionMap = ((JComponent) message).getActionMap();

			Action				action	= CGenericFrame.TOGGLE_DEBUG_WINDOW;
			Object				cmd		= action.getValue(Action.NAME);
			inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_1,	cmd);
			inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_2,	cmd);
			inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_3,	cmd);
			actionMap.put(cmd, action);

			action	= CGenericFrame.SUBMIT_BUG_ACTION;
			cmd		= action.getValue(Action.NAME);
			inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_1,	cmd);
			inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_2,	cmd);
			inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_3,	cmd);
			actionMap.put(cmd, action);
		}

        try {
            try {
				    optionChosen =	JOptionPane.showOptionDialog(	comp		,
													                message		,
													                title		,
													                optionType	,
													                type		,
													                null		,
													                options		,
													                initialValue
														);

            } catch (ClassCastException cce) {
                // On a ClassCastException the identical call is repeated once; a second
                // ClassCastException propagates to the caller.
                optionChosen =	JOptionPane.showOptionDialog(	comp		,
														        message		,
														        title		,
														        optionType	,
														        type		,
														        null		,
														        options		,
														        initialValue
													);
            }
        }
		catch (HeadlessException err)	{
			// In a headless environment the text of a text-component message is logged as a
			// warning instead of shown.
			if (message instanceof JTextComponent)
				CDebug.warn(null, ((JTextComponent) message).getText() )	;
		}
		// The else branch can only be reached by a JEditorPane, since the branches above set the
		// flag only for StatusPaneBase and JEditorPane messages.
		if (gotHyperLinkListener)
			if (message instanceof StatusPaneBase)	{
				((StatusPaneBase) message).removeHyperlinkListener(	URLHandler.getHandler() );
			}
			else	{
		    	((JEditorPane)message).removeHyperlinkListener(URLHandler.getHandler() );
			}

		return optionChosen;
	}

	/**
	 * Holds a status and an optional reason until a component is built, and turns them into IMML
	 * escape text.
	 */
	private static class MessageObject				{
		private		final	String						status	;
		private		final	String						reason	;

		private MessageObject(	final String	status	,
								final String	reason	)	{
			this.status	= status	;
			this.reason	= reason	;
		}

		@Override
		public	String			toString()	{
			final String	boldLabel		= "\\GB\\"	;
			final String	previousFont	= "\\P\\"	;

			// Capacity is the status length, or 4 when status is null (StringBuilder appends the
			// word null), plus the reason length and 100 spare for escapes; status Disk full with
			// a null reason gives 9 + 0 + 100 = 109.
			final StringBuilder		s				=
					new StringBuilder(	(	status != null ? status.length() : 4	) +
										(	reason != null ? reason.length() : 0	) +
										100
									 );

			s.append( boldLabel )
			 .append( status	 )
			 .append( previousFont );
			// A null or blank reason is omitted entirely; a reason of only spaces gives a single
			// bold status line.
			if (reason != null && !reason.isBlank())	{
				final String	downSize4		= "\\----\\";	// size 4 down to 3, relative
				final String	upSize3			= "\\+++\\";	// size 3 up to 4, relative

				// For status A and reason B the text is the bold marker, A, the previous-font
				// marker, a newline, the size-down marker, a newline, the size-up marker, then B.
				s.append( "\n" )
				 .append( downSize4 )
				 .append( "\n" )
				 .append( upSize3 )
				 .append( reason )
				 ;
			}

			return s.toString()	;
		}
	}


	/**
	 * Captures every dialog argument so a dialog can be shown later from a queued Runnable; a
	 * non-null message selects the Object path in run, a null one the status and reason path.
	 */
	protected static class JOptionPaneDisplayer implements Runnable	{
		protected		final	Component					parent			;
		protected		final	String						status			;
		protected		final	String						reason			;
		protected		final	String						title			;
		protected		final	int							optionType		;
		protected		final	int							type			;
		protected		final	Object[]					options			;
		protected		final	Object						initialValue	;
		protected		final	boolean						centerIfNoParent;
		protected		final	int							modalityType	;
		protected		final	boolean						asSheet			;
		/**
		 * Left non-final because the custom-pane constructor sets these after delegating to the
		 * full constructor.
		 */
		protected				Object						message			= null;
		protected				StatusPaneBase		customMessagePane     	= null;

		private JOptionPaneDisplayer(	final Component		parent			,
										final Object		message			,
										final String		status			,
										final String		reason			,
										final String		title			,
										final int			optionType		,
										final int			type			,
										final Object[] 		options			,
										final Object		initialValue	,
										final boolean		center			,
										final int			modalType		,
										final boolean		sheet			)
		{
			this.parent			= parent			;
			this.message		= message			;
			this.status			= status			;
			this.reason			= reason			;
			this.title			= title				;
			this.optionType		= optionType		;
			this.type			= type				;
			this.options		= options			;
			this.initialValue	= initialValue		;
			this.centerIfNoParent	= center		;
			this.modalityType	= modalType			;
			this.asSheet		= sheet				;
		}


		/**
		 * Holds a ready message; status and reason stay null.
		 */
		protected JOptionPaneDisplayer(	final Component		parent			,
										final Object		message			,
										final String		title			,
										final int			optionType		,
										final int			type			,
										final Object[] 		options			,
										final Object		initialValue	,
										final boolean		center			,
										final int			modalType		,
										final boolean		sheet			)
		{
			this(	parent			,
					message			,
					null			,
					null			,
					title			,
					optionType		,
					type			,
					options			,
					initialValue	,
					center			,
					modalType		,
					sheet);
		}


		protected JOptionPaneDisplayer(	final Component		parent			,
										final String		status			,
										final String		reason			,
										final String		title			,
										final int			type			,
										final int			modalType		,
										final boolean		sheet			)
		{
			// The initial value -1 matches no option.
			this(	parent			,
					null			,
					status			,
					reason			,
					title			,
					JOptionPane.DEFAULT_OPTION,
					type			,
					null			,
					Integer.valueOf( -1 ),
					false			,
					modalType		,
					sheet			);
		}


		/**
		 * Sets message to a MessageObject so run takes the Object path, the only one that passes
		 * customMessagePane on.
		 */
		protected JOptionPaneDisplayer(	final Component			parent			,
										final StatusPaneBase	messagePane		,
										final String			status			,
										final String			reason			,
										final String			title			,
										final int				type			,
										final int				modalType		,
										final boolean 			sheet			)
		{
			this(	parent								,
					null								,
					status								,
					reason								,
					title								,
					JOptionPane.DEFAULT_OPTION			,
					type								,
					null								,
					Integer.valueOf( -1 )				,
					false								,
					modalType							,
					sheet								);

		this.customMessagePane	=	messagePane;
		this.message			=	new MessageObject( status, reason );
}

		@Override
		public void	run()	{
			// The status and reason branch goes through the string showDialog, which builds a
			// MessageObject and passes no custom pane.
			if (message != null)	{
				showDialog(	parent				,
							message				,
							title				,
							optionType			,
							type				,
							options				,
							initialValue		,
							centerIfNoParent	,
							modalityType		,
							asSheet				,
							customMessagePane   );
			}
			else	{
				showDialog(	parent			,
							status			,
							reason			,
							title			,
							optionType		,
							type			,
							options			,
							initialValue	,
							centerIfNoParent,
							modalityType	,
							asSheet			);
			}
		}
	}


    /**
     * Runnable that records the dialog's return value so a thread waiting in
     * WindowManager.showModalDialogAndWait can read it afterwards.
     */
    final protected static class OptionGetter	extends JOptionPaneDisplayer	{
		private int result = -1; // -1 means canceled

		public OptionGetter(	final Component	parent			,
								final Object	message			,
								final String	title			,
								final int		optionType		,
								final int		type			,
								final Object[]	options			,
								final Object	initialValue	,
								final boolean	center			,
								final int		modalType		,
								final boolean	sheet			)	{
			super(	parent			,
					message			,
					title			,
					optionType		,
					type			,
					options			,
					initialValue	,
					center			,
					modalType		,
					sheet			);
		}

		@Override
		public final void run()	{
			// Re-enters getOptionNow with the stored arguments and keeps its return value.
			result = getOptionNow(	parent			,
									message			,
									title			,
									optionType		,
									type			,
									options			,
									initialValue	,
									centerIfNoParent,
									modalityType	,
									asSheet			);
		}

		public final int getResult() { return result; }
	}


    /**
     * Refits the dialog window to its preferred size whenever the message pane reports a change.
     */
    private static class OptionDialogResizer implements ChangeListener {

        private static Window getWindowForComponent(Component c) {
            // A Window is used directly; any other component is mapped to its ancestor window,
            // which is null when it has none.
            return c instanceof Window ? (Window) c : SwingUtilities.windowForComponent(c);
        }

        public final void stateChanged( final ChangeEvent e) {
            final Object source = e.getSource();

            if (source instanceof Component) {
                final Component c = (Component)source;
                // Changes from a component that is not yet showing are ignored, because there is
                // no window to resize.
                if (c.isShowing()) {
                    final Window w = getWindowForComponent(c);
                    if (w != null) {
                        // Resizing runs in a later event-dispatch task rather than inside the
                        // change notification.
                        SwingUtilities.invokeLater(	() ->    {
	                        final java.awt.Rectangle  r   =   w.getBounds() ;
	                        // Keeps the window's position and replaces only its size.
	                        r.setSize( w.getPreferredSize()	)               ;
	                        w.setBounds( r )                                ;
	                    } 	);
                    }
                }
            }
        }
    }


	/**
	 * JButton usable as a JOptionPane option: clicking stores the button itself as the enclosing
	 * option pane's value, and JOptionPane.showOptionDialog then returns that button's index in
	 * the options array.
	 */
	private static final class ButtonComponent extends JButton	{
		/**
		 * A null recipient, meaning no enclosing JOptionPane was found, is ignored.
		 */
		private final Function<JOptionPane, Void>	message	=
			( JOptionPane recipient ) ->	{
				if( recipient != null)	{
					recipient.setValue( ButtonComponent.this );
				}
				return null	;
			}										;


		private ButtonComponent( final String text	)	{
			super(text);
			// The click listener is registered in a later event-dispatch task, not during
			// construction.
			SwingUtilities.invokeLater(	() -> addActionListener( e -> message.apply( getOptionPane(	(Component) e.getSource() ) ) )	)	;
		}


		/**
		 * Walks up the parent chain from the clicked component until a JOptionPane is found,
		 * returning null when the chain ends first.
		 */
		private JOptionPane getOptionPane( Component c )	{
			JOptionPane result = null;

			do	{
	            if ( c instanceof JOptionPane )	{
	                result = (JOptionPane) c;
	            }
    	        else if ( c == null )	{
        	        return result;
            	}
				else	{
	                c = c.getParent();
    	        }
			}	while ( result == null )	;
			return result;
		}
	}


	/**
	 * Produces one ButtonComponent per string in the same order, for use as the options array; no
	 * strings give an empty array.
	 */
	public static final JButton[]	wrapJOptionStrings( final String ...options)	{
		final int		length	= options.length;
		final JButton	result	[] = new JButton[ length ];
		int				k		= 0;
		for ( String s : options) {
			result[k++] = new OptionDialogFactory.ButtonComponent(s);
		}
		return result;
	}

	/**
	 * Panel with an IMMLPane in the centre and a do-not-show-again check box below, acting as a
	 * StatusPaneBase by forwarding nearly all calls to the inner pane; getComponent returns the
	 * inner pane, so styling by the factory applies to that pane, not to the panel.
	 */
	public static class WarnWithSuppressPane extends JPanel implements ActionListener, StatusPaneBase {
		private IMMLPane immlPane = new IMMLPane();
		private final JCheckBox suppress = new JCheckBox( GUIResources.getText("button", "Do not show this message again"), false );
		private final String prefKey;

		public WarnWithSuppressPane( final String _prefKey)	{
			prefKey = _prefKey;
			init();
		}

		private void init()	{
			setLayout( new BorderLayout() );
			add( immlPane, BorderLayout.CENTER);
			add( suppress, BorderLayout.SOUTH);

			suppress.addActionListener(	this);
		}

		public void actionPerformed( final ActionEvent e ) {
			final Object source = e.getSource();

			if ( source == suppress ) {
				// Each toggle writes the check box's current state under prefKey.
				WindowManager.setUserSuppressed(prefKey, suppress.isSelected() );
			}
		}

		/**
		 * Mouse and property-change listeners go to the inner pane, where the text is shown.
		 */
		@Override
		public void addMouseListener(MouseListener listener) {
			immlPane.addMouseListener(listener);
		}

		@Override
		public void addMouseMotionListener(MouseMotionListener listner) {
			immlPane.addMouseMotionListener(listner);
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listner) {
			immlPane.addPropertyChangeListener(listner);
		}

		@Override
		public void addPropertyChangeListener(String propertyName , PropertyChangeListener listener) {
			immlPane.addPropertyChangeListener(propertyName, listener);
		}

		@Override
		public void removePropertyChangeListener(String propertyName , PropertyChangeListener listener) {
			immlPane.removePropertyChangeListener(propertyName, listener);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension dm = immlPane.getPreferredSize();

			// Adds 32 pixels of height for the check box row; an inner preferred size of 300 by
			// 120 gives 300 by 152.
			dm.height += 32;
			return dm;
		}

		@Override
		public JComponent getComponent() {
			return immlPane;
		}

		@Override
		public void addHyperlinkListener(HyperlinkListener listener) {
			immlPane.addHyperlinkListener(listener);
		}

		/**
		 * Registers nothing, so change listeners given to this panel receive no notifications.
		 */
		@Override
		public void addChangeListener(ChangeListener listener) {
		}

		@Override
		public void removeHyperlinkListener(HyperlinkListener listener) {
			immlPane.removeHyperlinkListener(listener);
		}

		/**
		 * Returns null, as getActionMap2 does.
		 */
		@Override
		public InputMap getInputMap2(int condition) {
			return null;
		}

		@Override
		public ActionMap getActionMap2() {
			return null;
		}

		@Override
		public Dimension getImageableSize() {
			// Includes the extra 32-pixel check box row.
			return getPreferredSize();
		}

		@Override
		public void SetContentPaneSizeListener(IMMLContentPaneSizeListener listener) {
		}

		@Override
		public void dispose() {
			immlPane.dispose();
		}

		@Override
		public void setImmlText(char[] txt, String title, boolean display) {
			immlPane.setImmlText(txt, title, display);
		}

		@Override
		public void setScrollableViewportBounds(Dimension dimension) {
			immlPane.setScrollableViewportBounds(dimension);
		}

		@Override
		public Dimension getScrollableViewportBounds() {
			Dimension dm = immlPane.getScrollableViewportBounds();
			// The viewport sizes add the same 32 pixels as getPreferredSize.
			dm.height += 32;
			return dm;
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			Dimension dm = immlPane.getPreferredScrollableViewportSize();
			dm.height += 32;
			return dm;
		}

		@Override
		public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction) {
			return immlPane.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect , int orientation, int direction) {
			return immlPane.getScrollableBlockIncrement(visibleRect, orientation, direction);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return immlPane.getScrollableTracksViewportWidth();
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return immlPane.getScrollableTracksViewportHeight();
		}


	}


	/**
	 * Manual demo that shows the dialog variants over a small frame.
	 */
	@SuppressWarnings( "HardCodedStringLiteral" )
	public static	final	class	Test	implements Runnable	{
		public	static	void	main( final String[] unused )	{
			// Starts the demo on the event dispatch thread, so the factory calls below take the
			// direct path.
			SwingUtilities.invokeLater( new Test() );
		}

		@Override
		public	void	run()	{
			final	JFrame			frame		= new JFrame(	"Test Frame"	);

			frame.setSize(	200, 200	);
			frame.setVisible(	true	);
			frame.setDefaultCloseOperation(	JFrame.EXIT_ON_CLOSE
										  );

			// Shows a default dialog, a document-modal one and a document-modal sheet in turn.
			OptionDialogFactory.showMessageDialog(	frame					,
													"Default message." 		,
													"Reason on second line."	,
													"OptionDialogFactory Test"	,
													JOptionPane.WARNING_MESSAGE	);
			OptionDialogFactory.showMessageDialog(	frame					,
													"Document Modal message."	,
													"Reason on second line."	,
													"OptionDialogFactory Test"	,
													JOptionPane.WARNING_MESSAGE	,
													CGenericDialog.DOCUMENT_MODAL	,
													false
									);
			OptionDialogFactory.showMessageDialog(	frame					,
													"Document Modal sheet."	,
													"Reason on second line."	,
													"OptionDialogFactory Test"	,
													JOptionPane.WARNING_MESSAGE	,
													CGenericDialog.DOCUMENT_MODAL	,
													true
									);

			//  JOptionPane thru JOptionPaneModalityChanger
			final Object						m1					=
					new MessageObject( "JOptionPane with JOptionPaneModalityChanger",
									   "Reason line 2"					);
			// Repeats by hand what showDialogNowImpl does: build the component from the
			// MessageObject text, then add the modality changer and the resizer.
			final	Component		message1	= OptionDialogFactory.createMessageComponent(	m1.toString()	, CLAZZ	);

			final int		modalityType	=	CGenericDialog.DOCUMENT_MODAL	;
			final boolean	sheet			= 	true							;

			if (message1 != null)
			{
				if (modalityType >= 0)
				{
					message1.addHierarchyListener( new JOptionPaneModalityChanger( modalityType, sheet ) );
				}
				if (message1 instanceof IMMLPane) {
					((StatusPaneBase) message1).addChangeListener( new OptionDialogResizer() );
				}
			}
			JOptionPane.showOptionDialog(	frame					,
											message1				,
											"JOptionPane Test"		,
											JOptionPane.DEFAULT_OPTION,
											JOptionPane.WARNING_MESSAGE,
											null                    ,
											null					,
											null							);


			final 	Object	m2		=	new	MessageObject(	"JOptionPane Sheet"	,
															"Reason line 2"					)	;
					Component message2	=	OptionDialogFactory.createMessageComponent(	m2.toString()	, CLAZZ	)	;
			// Builds the option pane and dialog directly instead of through showOptionDialog, so
			// modality and the sheet property can be set before showing.
			final	JOptionPane		pane	=	new	JOptionPane(	message2				,
					                                                JOptionPane.WARNING_MESSAGE	,
																	JOptionPane.DEFAULT_OPTION	,
																	null						,
																	null						,
																	null						)	;
			final	JDialog			dialog		=	pane.createDialog(	frame	, null	)	;

			try	{
				// Maps the CGenericDialog constant to a Dialog.ModalityType by reflection, using
				// Dialog.DEFAULT_MODALITY_TYPE for any other value; failures are printed and the
				// dialog keeps its current modality.
				final Class<?>	modalityTypeClass	=	Class.forName(	"java.awt.Dialog$ModalityType"	);
				Object modalTypeEnum		;

				if (modalityType == CGenericDialog.MODELESS) {
					modalTypeEnum	= modalityTypeClass.getField(	"MODELESS"	).get(null);
				}
				else if (modalityType == CGenericDialog.APPLICATION_MODAL) {
					modalTypeEnum	=	modalityTypeClass.getField(	"APPLICATION_MODAL"	).get(null);
				}
				else if (modalityType == CGenericDialog.TOOLKIT_MODAL) {
					modalTypeEnum	=	modalityTypeClass.getField(	"TOOLKIT_MODAL"		).get(null)	;
				}
				else if	(modalityType == CGenericDialog.DOCUMENT_MODAL) {
					modalTypeEnum	=	modalityTypeClass.getField(	"DOCUMENT_MODAL"	).get(null)	;
				}
				else {
					modalTypeEnum	=	Dialog.class.getField(	"DEFAULT_MODALITY_TYPE"	).get(null)	;
				}

				Dialog.class.getMethod(	"setModalityType"		,
										modalityTypeClass
									  )
								.invoke(	dialog					,
											modalTypeEnum			)			;
			}
			catch( Throwable t )	{
				t.printStackTrace();
			}

			// macOS client property asking for a document-modal sheet; its value is the text true
			// or false.
			dialog.getRootPane().putClientProperty(	"apple.awt.documentModalSheet"	,
													String.valueOf( sheet )			);

			dialog.pack()	;
			dialog.setVisible( true );
			// Releases the dialog's native resources once setVisible returns.
			dialog.dispose()		;

		}
	}

}
