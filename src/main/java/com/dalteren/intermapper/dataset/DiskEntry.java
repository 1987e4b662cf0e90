/*
 * Holds one disk's size and a utilization bar model. setSize also sets the bar's maximum and
 * addUsage adds a segment, so the bar shows the usages against the disk size.
 */
package com.dalteren.intermapper.dataset;

import com.dalteren.gui.swing.UtilizationBarModel;
import com.dalteren.intermapper.DefaultListEntry;

import java.math.BigInteger;

/**
 * One disk of the server, with its total size and what uses it (as parsed by DiskUsageParser),
 * exposed as a UtilizationBarModel.
 */
public class DiskEntry extends DefaultListEntry
{
	private BigInteger size = BigInteger.ZERO;
	/**
	 * The bar starts with a maximum of zero until setSize gives the real size. The same model
	 * object is handed out for the life of the entry.
	 */
	private final UtilizationBarModel utilization = new UtilizationBarModel(BigInteger.ZERO);

	public DiskEntry(String id, String name)
	{
		super(id, name);
	}

	public BigInteger getSize()
	{
		return size;
	}

	public void setSize(BigInteger size)
	{
		this.size = size;
		// Keeps the bar's maximum equal to the stored size.
		utilization.setMaxValue(size);
	}

	public void addUsage(String id, String name, BigInteger value, String type)
	{
		utilization.addUsage(id, name, value, type);
	}

	public UtilizationBarModel getUtilizationModel()
	{
		return utilization;
	}
}
