/*
 * Print action for a map document panel. Before each print it builds a Book from a
 * ComponentPrintable over the panel's map. It then fills the inherited pageable, printable and job
 * name fields for PrintAction. The panel is held only weakly, so each use goes through getPanel,
 * which returns null once the panel has been collected. Subclasses change what gets printed by
 * overriding createPageable.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.swing.action.PrintAction;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.print.ComponentPrintable;
import com.dalteren.print.PrintPageSetup;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;

/**
 * Concrete implementation of a {@link PrintAction},
 * which uses a {@link ComponentPrintable}
 * to do most of the work.
 **/
public class PrintMapAction extends PrintAction
{
	/**
	 * Weak, so the action does not keep a closed panel reachable.
	 */
	Reference mPanel;
///////////////////////////////////////////////////////////
	public PrintMapAction( CIMDocPanel panel, PrintPageSetup ps )
	{
		super( ps );
		mPanel = new WeakReference( panel );
	}
///////////////////////////////////////////////////////////
	public void actionPerformed( ActionEvent e )
	{
		// Must come first: it fills pageable, printable, the setup's page format and jobName from
		// the current map before the inherited action runs.
		initPrinting();
		super.actionPerformed( e );
	}
///////////////////////////////////////////////////////////
	protected void initPrinting()
	{
		CIMDocPanel panel = getPanel();
		if( panel == null ) {
			throw new IllegalStateException( "PrintMapAction performed, but the WeakReference is cleared!!!" );
		}
		//
		pageable = createPageable( panel.getMap(), setup );
		// A Book is not itself Printable, so the usual path takes page 0's Printable and copies
		// its PageFormat into setup; a null or empty pageable leaves printable unchanged.
		if( pageable instanceof Printable ) {
			printable = (Printable)pageable;
		} else if( pageable != null && pageable.getNumberOfPages() > 0 ) {
			printable = pageable.getPrintable( 0 );
			setup.setPageFormat( pageable.getPageFormat( 0 ) );
		}
		//
		jobName = panel.getMap().getName();
	}
///////////////////////////////////////////////////////////
	protected Pageable createPageable( Component c, PrintPageSetup ps )
	{
		return book( new ComponentPrintable( c, ps ), ps.getPageFormat() );
	}
///////////////////////////////////////////////////////////
	/** One book page for each page the printable needs in pf. */
	static Pageable book( ComponentPrintable p, PageFormat pf )
	{
		Book book = new Book();
		// The page count comes from formatPages, and the one Printable serves every page of the
		// book.
		book.append( p, pf, p.formatPages( pf ) );
		return book;
	}
///////////////////////////////////////////////////////////
	protected void cannotPrint( String title, String message )
	{
		// Once the panel has been collected, the message is shown with no owner window.
		Window owner = null;
		CIMDocPanel panel = getPanel();
		if( panel != null ) {
			owner = SwingUtilities.windowForComponent( panel );
		}
		//
		cannotPrint( title, message, owner );
	}
//////////////////////////////////////////////////////////////
	protected CIMDocPanel getPanel()
	{
		return (CIMDocPanel)mPanel.get();
	}
}
