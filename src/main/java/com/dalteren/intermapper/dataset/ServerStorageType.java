/*
 * Describes one storage kind. The constructor derives the kind from the ID, reading it as a number
 * when it parses and as a kind name otherwise, and keeps the tooltip and export flag alongside.
 */
package com.dalteren.intermapper.dataset;

import com.dalteren.intermapper.DefaultListEntry;

/**
 * One kind of chart data storage the server offers (from the "serverstoragetypes" property): its
 * ID, shown name, tooltip and whether data kept this way can be exported. The numeric ID gives the
 * kind: -1 keeps data forever, 0 keeps none, a positive number keeps it for a limited time.
 */
public class ServerStorageType extends DefaultListEntry
{
	/** The kinds of server storage, each with the type value the retention panes compare. */
	public enum StorageTypeName
	{
		FOREVER(-1),
		NONE(0),
		LIMITED(1);

		/**
		 * Kept as an Integer so getTypeValue results can be compared with equals.
		 */
		private final Integer value;

		StorageTypeName(int value)
		{
			this.value = value;
		}

		public Integer getValue()
		{
			return value;
		}

		/** A negative value is FOREVER, 0 is NONE, and a positive day count is LIMITED. */
		public static StorageTypeName valueOf(int value)
		{
			// For example, -1 or -5 give FOREVER, 0 gives NONE and 30 gives LIMITED. This
			// overloads the enum's own valueOf(String), which looks a constant up by name.
			return value < 0 ? FOREVER : (value == 0 ? NONE : LIMITED);
		}
	}

	private final String tooltip;
	private final boolean exportable;
	private final StorageTypeName type;

	public ServerStorageType(String id, String name, String tooltip, boolean exportable)
	{
		super(id, name);
		this.tooltip = tooltip;
		this.exportable = exportable;
		// The kind is fixed at construction from the ID.
		this.type = parseType(id);
	}

	/** A numeric ID gives the kind by its value; otherwise an ID may name the kind ("limited"). */
	private static StorageTypeName parseType(String id)
	{
		// A null ID is read as an empty string, which fails to parse, matches no name and so ends
		// as FOREVER.
		String s = id != null ? id.trim() : "";
		try
		{
			return StorageTypeName.valueOf(Integer.parseInt(s));
		}
		catch (NumberFormatException e)
		{
			for (StorageTypeName t : StorageTypeName.values())
			{
				// Names match ignoring case, so "Limited", "none" or "FOREVER" work.
				if (t.name().equalsIgnoreCase(s))
					return t;
			}
			// Any other text, such as "weekly", is treated as FOREVER.
			return StorageTypeName.FOREVER;
		}
	}

	public StorageTypeName getType()
	{
		return type;
	}

	/** The type value of this kind, comparable with {@link StorageTypeName#getValue()}. */
	public Integer getTypeValue()
	{
		return type.getValue();
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public boolean isExportable()
	{
		return exportable;
	}
}
