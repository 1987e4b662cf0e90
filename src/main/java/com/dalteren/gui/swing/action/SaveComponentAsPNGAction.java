/*
 * Saves a component's painted appearance as a PNG image. The action asks for a target through a
 * save dialog and Base64Util.getWritableFile. It paints the component into a BufferedImage whose
 * pixels live in a memory-mapped temporary file rather than on the heap. It then writes that image
 * with ImageIO, preferring the returned stream and falling back to the file. A custom DataBuffer
 * and a WritableRaster subclass let the image be built over that external storage.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.io.Base64Util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class SaveComponentAsPNGAction
extends AbstractAction
{
	/** The Component to save. */
	protected Component component;

	public SaveComponentAsPNGAction(final Component c)
	{
		super("save-as-png");
		component = c;
	}
	
	public void actionPerformed(final ActionEvent evt)
	{
		// The component's name becomes the suggested file name; exportComponentAsPNG replaces a
		// null name with a localized default.
		exportComponentAsPNG(component.getName(), component);
	}

	/** Exports the specified Component to PNG. The File and OutputStream parameter to
	 * this method are typcially passed by calling Base64Util.getWritableFile.
	 * Errors are reported to the user; the OutputStream, if any, is closed afterwards.
	 * @param map the Component that will be exported
	 * @param absoluteFile the target file for the exported PNG image, used when the image could not be written to outputStream
	 * @param outputStream the preferred destination of the exported PNG image, or null
	 * @see com.dalteren.io.Base64Util#getWritableFile(IMJFileDialog)
	 */
	public static void exportMapAsPNG(final Component map, final File absoluteFile, final OutputStream outputStream)
	{
		// Any IOException from building, painting or writing the image is logged, then shown to
		// the user later in an error dialog; the path and message pass through
		// IMDocument.escapeIMML first.
		try
		{
			saveAsPNG(map, absoluteFile, outputStream);
		}
		catch (final IOException ioerr)
		{
			CDebug.warn("SaveComponentAsPNGAction", "Could not save Component as PNG: " + absoluteFile + "\n" + map, ioerr);
			final String status = GUIResources.getText("errors", "Unable to save PNG to {0}.");
			OptionDialogFactory.showMessageDialogLater(IMDocument.escapeIMML(MessageFormat.format(status, new Object[]{absoluteFile})),
												 IMDocument.escapeIMML(ioerr.getLocalizedMessage()),
												 GUIResources.getText("errors", "Save As PNG Error"),
												 JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			// The stream is closed on success and failure alike; a close error is ignored because
			// the outcome has already been written or reported.
			if (outputStream != null)
			{
				try { outputStream.close(); }
				catch (final IOException ignore) {}
			}
		}
	}

	public static void exportComponentAsPNG(String name, final Component component)
	{
		final IMJFileDialog fileDialog = WindowManager.getFileDialog(null);
		fileDialog.setTitle(GUIResources.getText("title", "Save As PNG"));
		fileDialog.setMode(java.awt.FileDialog.SAVE);
		if (name == null)
			name = GUIResources.getText("title", "Untitled");
		// A component named "map" gets the suggested file "map.png"; an unnamed one gets the
		// localized "Untitled" plus ".png".
		final String filename = new StringBuilder().append(name).append(".png").toString();
		fileDialog.setFile(filename);
		// A null result means nothing was chosen. Otherwise element 0 must be a File and an
		// optional element 1 is an OutputStream, which exportMapAsPNG uses and then closes.
		final Object[] values = Base64Util.getWritableFile(fileDialog);
		if (values != null)
		{
			if (values.length > 0 && (values[0] instanceof File))
			{
				final File absoluteFile = (File)values[0];
				final OutputStream outputStream = (values.length > 1 ? (OutputStream)values[1] : null);
				exportMapAsPNG(component, absoluteFile, outputStream);
			}
		}
	}
	
	
	private static void saveAsPNG(final Component component, final File absoluteFile, final OutputStream outputStream)
	throws IOException
	{
	    // The image takes the component's current size, one int per pixel.
	    final int width = component.getWidth();
	    final int height = component.getHeight();
	    final BufferedImage image = createMemMappedImage(width, height);
	    final Graphics g = image.getGraphics();
	    boolean wasDoubleBuffered = false;
	    // Double buffering is switched off for the paint and switched back on afterwards only if
	    // it had been on, so the component's setting is left as it was.
	    if (component instanceof JComponent)
	    {
	    	wasDoubleBuffered = ((JComponent)component).isDoubleBuffered();
	    	((JComponent)component).setDoubleBuffered(false);
	    }
	    component.paint(g);
	    if (wasDoubleBuffered)
	    	((JComponent)component).setDoubleBuffered(true);
	    boolean wroteImage = false;
	    // The stream is tried first. An IOException, or a false result meaning no PNG writer was
	    // found, makes the method write the same image to absoluteFile instead. Errors there reach
	    // the caller.
	    if (outputStream != null)
	    {
	    	try { wroteImage = ImageIO.write(image, "png", outputStream); }
	    	catch (final IOException ignore) { wroteImage = false; }
	    }
	    if (!wroteImage)
	    	ImageIO.write(image, "png", absoluteFile);
	} // end saveAsPNG

	private static BufferedImage createMemMappedImage(final int width, final int height)
	throws IOException
	{
		// The temp file is deleted at JVM exit. Its size is 4 bytes per pixel, so 800 by 600 gives
		// 1,920,000 bytes; this is computed in long before mapping.
		final File swapFile = File.createTempFile("imr", "swap");
	    swapFile.deleteOnExit();
	    final RandomAccessFile fileHandle = new RandomAccessFile(swapFile, "rw");
	    final FileChannel channel = fileHandle.getChannel();
	    final long fileSize = 4L * width * height;
	    final IntBuffer writeBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, fileSize).asIntBuffer();
	
	    final IntDataBuffer db = new IntDataBuffer(writeBuffer, width*height);
	    // The colour model is 24-bit RGB with no alpha: the masks take red, green and blue from
	    // bytes 2, 1 and 0 of each int. The compatible sample model packs one int per pixel, row
	    // by row.
	    final ColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
	
	    final SampleModel sm = cm.createCompatibleSampleModel(width, height);
	    final WritableRaster wr = new WritableIntRaster(sm, db);
	    
	    /* The mapped buffer stays valid after the file handle and channel are closed. */
	    fileHandle.close();
	    channel.close();
	
	    // Because the image is built on this raster, every pixel read and write goes through
	    // IntDataBuffer, making the mapped file the pixel store.
	    return new BufferedImage(cm, wr, true, null);
	}

	/**
	 * Builds the same kind of image as createMemMappedImage, but over FileDataBuffer, which moves
	 * data through a small heap buffer instead of a mapping. The channel stays open because the
	 * data buffer keeps using it.
	 */
	private static BufferedImage createFileBasedImage(final int width, final int height)
	throws IOException
	{
		final File swapFile = File.createTempFile("imr", "swap");
	    final RandomAccessFile fileHandle = new RandomAccessFile(swapFile, "rw");
	    final FileChannel channel = fileHandle.getChannel();
	
	    final FileDataBuffer db = new FileDataBuffer(channel, width*height);
	    final ColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
	
	    final SampleModel sm = cm.createCompatibleSampleModel(width, height);
	    final WritableRaster wr = new WritableIntRaster(sm, db);
	    
	    return new BufferedImage(cm, wr, true, null);
	}
	
	/**
	 * Element i is int i of the wrapped IntBuffer; the bank argument is ignored, so it behaves as
	 * a single bank.
	 */
	private static class IntDataBuffer
	extends java.awt.image.DataBuffer
	{
	    private final IntBuffer writeBuffer;
	    
	    IntDataBuffer(final IntBuffer intBuffer, final int size)
	    {
	        super(DataBuffer.TYPE_INT, size);
	        writeBuffer = intBuffer;
	    }
	
	    public int getElem(final int bank, final int i)
	    {
	        return writeBuffer.get(i);
	    }
	
	    public void setElem(final int bank, final int i, final int val)
	    {
	        if (i >= writeBuffer.limit())
	            System.out.println(i + " > " + writeBuffer.limit());
	        writeBuffer.put(i, val);
	    }
	}
	
	/**
	 * Caches a window of the file in a heap ByteBuffer of at most 8192 bytes. In read mode the
	 * window holds file bytes starting at bufferLocInFile. In write mode pending ints collect in
	 * the window until an index falls outside it, and are then flushed.
	 */
	private static class FileDataBuffer
	extends java.awt.image.DataBuffer
	{
	    private final FileChannel channel;
	    private final ByteBuffer buffer;
	    
	    private boolean writing = false;
	
	    /**
	     * bufferLocInFile is the file byte offset of the window's first byte; bufferPosition is
	     * one past the highest byte written in write mode.
	     */
	    private int bufferLocInFile, bufferPosition;
	    
	    FileDataBuffer(final FileChannel fileChan, final int size)
	    {
	        super(DataBuffer.TYPE_INT, size);
	        channel = fileChan;
	        buffer = ByteBuffer.allocate(Math.min(8192, size));
	    }
	
	    public int getElem(final int bank, int i)
	    {
	        if (writing)
	        {
	            // switching from writing to reading: write out pending elements first
	        	flushBuffer();
	            writing = false;
	        }
	        // Element index becomes a byte offset: element 10 is at byte 40. With a full 8192-byte
	        // window loaded at offset 0, indices 0 to 2047 come from the buffer and index 2048
	        // refills at byte 8192.
	        i *= 4;
	        if (i < bufferLocInFile || i >= bufferLocInFile + buffer.limit())
	        	fillBuffer(i);
	
	        return buffer.getInt(i - bufferLocInFile);
	    }
	
	    public void setElem(final int bank, int i, final int val)
	    {
	        if (!writing)
	        {
	            // Entering write mode drops the read window, and clear resets the limit to the
	            // capacity, so the range check below covers the whole buffer.
	            buffer.clear();
	            writing = true;
	        }
	        
	        i *= 4;
	        if (i < bufferLocInFile || i >= bufferLocInFile + buffer.limit())
	        {
	        	// Pending bytes go back to the file before the window moves. The new window starts
	        	// at this int, so writes to the following indices stay inside it.
	        	flushBuffer();
	            bufferLocInFile = i;
	            buffer.clear();
	        }
	        final int pos = i - bufferLocInFile;
	        buffer.putInt(pos, val);
	        // Tracks the highest byte written, so a flush writes bytes 0 up to bufferPosition even
	        // if ints were set out of order.
	        if (pos+4 > bufferPosition)
	        	bufferPosition = pos+4;
	    }
	
	    private void fillBuffer(final int position)
	    {
	        buffer.clear();
	        int bytesRead = 0;
	            
	        try
	        {
	            // Reads repeat until at least one int (4 bytes) has arrived; after flip, the limit
	            // marks how many window bytes are valid.
	            do
	            {
	                bytesRead += channel.read(buffer, position);
	            }
	            while (bytesRead < 4);
	            bufferLocInFile = position;
	        }
	        catch (final IOException ioerr)
	        {
	            ioerr.printStackTrace();
	        }
	        buffer.flip();
	        bufferPosition = 0;
	    }
	    
	    private void flushBuffer()
	    {
	    	// Only write mode leaves bufferPosition above zero, because fillBuffer resets it, so a
	    	// flush after reading writes nothing.
	    	final int bufferLimit = bufferPosition;
	        // applies to write mode
	        if (bufferLimit > 0)
	        {
	            // Setting the position and then flipping makes bytes 0 to bufferPosition the range
	            // to write. Writes repeat until that many bytes are reported written at
	            // bufferLocInFile.
	            buffer.position(bufferPosition);
	            buffer.flip();
	            int bytesWritten = 0;
	            
	            try
	            {
	                do
	                {
	                    bytesWritten += channel.write(buffer, bufferLocInFile);
	                }
	                while (bytesWritten < bufferLimit);
	            }
	            catch (final IOException ioerr)
	            {
	                ioerr.printStackTrace();
	            }
	            // The limit still equals the bytes just written, so getElem's range check treats
	            // only that span as loaded.
	            buffer.rewind();
	            bufferPosition = 0;
	        }
	    }
	}

	/** Subclass of WritableRaster that gives this class access to its protected constructor. */
	private static class WritableIntRaster
	extends WritableRaster
	{
		/**
		 * Places the raster at origin (0,0), which BufferedImage requires of the raster it is
		 * given.
		 */
		protected WritableIntRaster(final SampleModel sampleModel, final DataBuffer dataBuffer)
		{
			super(sampleModel, dataBuffer, new Point(0,0));
		}
	}
}
