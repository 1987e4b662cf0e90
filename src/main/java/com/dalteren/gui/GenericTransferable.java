/*
 * Collects data for a drag or clipboard transfer under several flavors and serves it back through
 * the Transferable interface. Data enters through the static factory or either addTransferData
 * method, all of which write into one insertion-ordered map. getTransferDataFlavors,
 * isDataFlavorSupported and getTransferData read only from that map, so flavors are reported in
 * the order they were first added.
 */
package com.dalteren.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transferable holding one piece of data per flavor, in the order the flavors were added.
 */
public class GenericTransferable implements Transferable {

	/**
	 * Insertion order sets the order of getTransferDataFlavors; putting a flavor again keeps its
	 * first position but replaces its value.
	 */
	private final Map<DataFlavor, Object> data = new LinkedHashMap<DataFlavor, Object>();

	public GenericTransferable() {
	}

	/** A transferable holding the array under the flavor. */
	public static GenericTransferable createTransferable(DataFlavor flavor, Object[] value) {
		final GenericTransferable transferable = new GenericTransferable();
		transferable.addTransferData(flavor, value);
		return transferable;
	}

	/** Adds, or replaces, the data of the flavor. */
	public void addTransferData(DataFlavor flavor, Object value) {
		data.put(flavor, value);
	}

	/** Adds every flavor of the other transferable whose data can be read. */
	public void addTransferData(Transferable other) {
		for (DataFlavor flavor : other.getTransferDataFlavors()) {
			try {
				data.put(flavor, other.getTransferData(flavor));
			} catch (final UnsupportedFlavorException | IOException e) {
				// that flavor is left out
			}
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return data.keySet().toArray(new DataFlavor[data.size()]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return data.containsKey(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// The key is checked rather than a null value, so a flavor added with null data counts as
		// supported and returns null.
		if (!data.containsKey(flavor))
			throw new UnsupportedFlavorException(flavor);
		return data.get(flavor);
	}
}
