/*
 * Holds one retention policy from the server: four expiration values, one per data granularity,
 * plus a server storage setting, and renders them back as a single policy XML element.
 * ServerStorageValue pairs the raw storage number with the type name looked up from it, so the
 * type drives display and equality while the number is what gets sent to the server. Both
 * constructors and the storage setter replace a null storage value with ServerStorageValue(-1), so
 * getServerStorageValue and toXML never see null.
 */
package com.dalteren.intermapper.reports;

import com.dalteren.CUtils;
import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.intermapper.dataset.ServerStorageType;

/**
 * RetentionPolicy is derived from DefaultListEntry, and is used to keep track of a single
 * retention policy on InterMapper server.
 */
public final class RetentionPolicy extends DefaultListEntry
{
	public static final int DAYS_IN_YEAR = 365;				// Days in one year
	public static final int DAYS_IN_MONTH = 30;				// Days in one month
	public static final int DAYS_IN_WEEK = 7;				// Days in one week

	private long rawExpiration;								// Expiration value for raw data
	private long fiveExpiration;							// Expiration value for five minute data
	private long hourlyExpiration;							// Expiration value for hourly data
	private long dailyExpiration;							// Expiration value for daily data

	private ServerStorageValue serverStorageValue;

	public static final class ServerStorageValue
	{
		private ServerStorageType.StorageTypeName typeName;
		private int value;

		public ServerStorageValue(int value)
		{
			// The raw number is kept beside the looked-up type so toString and toXML can still use
			// the exact day count.
			this.typeName = ServerStorageType.StorageTypeName.valueOf(value);
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		public ServerStorageType.StorageTypeName getTypeName()
		{
			return typeName;
		}

		@Override
		public final String toString()
		{
			final String result;

			switch (this.typeName)
			{
				case FOREVER:
					result = "Forever";
					break;
				case NONE:
					result = "None";
					break;
				case LIMITED:
					// Pluralized only above one, so 1 gives "1 Day" and 30 gives "30 Days".
					result = value + " Day" + (value > 1 ? "s" : "");
					break;
				default:
					result = "";
					break;
			}

			return result;
		}

		@Override
		public final boolean equals(Object object)
		{
			if (object == this)
			{
				return true;
			}

			if (!(object instanceof ServerStorageValue))
			{
				return false;
			}

			ServerStorageValue that = (ServerStorageValue)object;

			// The day count only matters for LIMITED: LIMITED 30 and LIMITED 7 differ, but two
			// FOREVER values are equal whatever numbers they hold.
			return this.typeName == that.typeName && (this.typeName != ServerStorageType.StorageTypeName.LIMITED || this.value == that.value);
		}

		@Override
		public final int hashCode()
		{
			// Mirrors equals by adding the value only for LIMITED, so objects that equals treats
			// as the same also hash the same.
			return this.typeName.hashCode() + (this.typeName == ServerStorageType.StorageTypeName.LIMITED ? value : 0);
		}
	}

	/**
	 * Create a new RetentionPolicy.
	 *
	 * @param id ID of this entry.
	 * @param name the user friendly name for this entry.
	 */
	public RetentionPolicy(Object id, String name)
	{
		// All four expirations start at zero, and the null storage value becomes
		// ServerStorageValue(-1) in the main constructor.
		this(id, name, 0, 0, 0, 0, null);
	}

	public RetentionPolicy(Object id, String name, long rawExpiration, long fiveExpiration,
							long hourlyExpiration, long dailyExpiration, ServerStorageValue serverStorageValue)
	{
		super(id, name);
		this.rawExpiration = rawExpiration;
		this.fiveExpiration = fiveExpiration;
		this.hourlyExpiration = hourlyExpiration;
		this.dailyExpiration = dailyExpiration;
		this.serverStorageValue = serverStorageValue != null ? serverStorageValue : new ServerStorageValue(-1);
	}

	public long getRawExpiration()
	{
		return rawExpiration;
	}

	public void setRawExpiration(long rawExpiration)
	{
		this.rawExpiration = rawExpiration;
	}

	public long getFiveExpiration()
	{
		return fiveExpiration;
	}

	public void setFiveExpiration(long fiveExpiration)
	{
		this.fiveExpiration = fiveExpiration;
	}

	public long getHourlyExpiration()
	{
		return hourlyExpiration;
	}

	public void setHourlyExpiration(long hourlyExpiration)
	{
		this.hourlyExpiration = hourlyExpiration;
	}

	public long getDailyExpiration()
	{
		return dailyExpiration;
	}

	public void setDailyExpiration(long dailyExpiration)
	{
		this.dailyExpiration = dailyExpiration;
	}

	public ServerStorageValue getServerStorageValue()
	{
		return serverStorageValue;
	}

	public void setServerStorageValue(ServerStorageValue serverStorageValue)
	{
		this.serverStorageValue = serverStorageValue != null ? serverStorageValue : new ServerStorageValue(-1);
	}

	public boolean isExportable()
	{
		// A policy with all four expirations at zero, such as one built with the two-argument
		// constructor and never updated, is not exportable.
		return getRawExpiration() != 0 || getFiveExpiration() != 0 || getHourlyExpiration() != 0 || getDailyExpiration() != 0;
	}

	public final String toXML()
	{
		StringBuilder xml = new StringBuilder(256);
		xml.append("<policy");
		Object id = getID();

		// With a null ID the id attribute is left out entirely rather than written empty.
		if (id != null)
		{
			xml.append(" id='").append(getID()).append('\'');
		}

		ServerStorageValue serverStorage = getServerStorageValue();

		// Only the name is XML-escaped, since the other attributes are numbers; the attribute
		// names match the ones the DataRetentionPolicyList factory reads back.
		xml.append(" name='").append(CUtils.escapeXML(getName())).append("' rawexpiration='").append(getRawExpiration())
			.append("' fiveexpiration='").append(getFiveExpiration()).append("' hourlyexpiration='").append(getHourlyExpiration())
			.append("' dailyexpiration='").append(getDailyExpiration()).append("' serverstorage='").append(serverStorage.getValue()).append("'/>");
		return xml.toString();
	}
}
