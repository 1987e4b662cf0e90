/*
 * Bundles a map's raw bytes and a text form into one transferable for clipboard or drag transfer,
 * and hands the map flavor out as a stream.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GenericTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MapSelection extends GenericTransferable
{
	public static final DataFlavor MapFlavor = new DataFlavor(
		"application/x-mac-ostype-694d2172; class=\"[B\"", "'iM!r'");

	public MapSelection(final byte[] data, final String text)
	{
		super();

		this.addTransferData(MapFlavor, data);
		this.addTransferData(DataFlavor.stringFlavor, text);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		Object data = super.getTransferData(flavor);

		if (flavor.equals(MapFlavor)) {
			// Each request for the map flavor wraps the stored array in a new stream, so readers
			// never share a read position.
			data = new ByteArrayInputStream((byte[]) data);
		}

		return data;
	}

}
