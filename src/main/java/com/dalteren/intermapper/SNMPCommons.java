package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.util.StringUtils;

import java.util.Iterator;
import java.util.List;

public class SNMPCommons
{
	private static final String NONE_ENG = "None";
	private static final String NONE = GUIResources.getText("label", "None");

	// NOTE: The following arrays should be exposed via getter methods - don't allow the arrays to be modified elsewhere.
	private static final String[] snmpVersions = new String[] {
		"SNMPv1", "SNMPv2c", "SNMPv3"
	};

	// Authentication protocol choices, by supported SHA version
	private static final String[] snmpAuthProtoTypes1 = new String[] {	"MD5", "SHA", SNMPCommons.NONE };
	private static final String[] snmpAuthProtoTypes2 = new String[] {	"MD5", "SHA-1", "SHA-2", SNMPCommons.NONE };
	private static final String[] snmpAuthProtoTypes3 = new String[] {	"MD5", "SHA-1", "SHA-2", "SHA-3", SNMPCommons.NONE };
	private static final String[] sha1Variants = new String[] { "SHA" };
	private static final String[] sha2Variants = new String[] { "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
	private static final String[] sha3Variants = new String[] { "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512", "SHAKE128", "SHAKE256"};

	private static final String[] privProtosSupported = new String[] {"AES", "DES", SNMPCommons.NONE };
	
	private SNMPCommons() {}
	
	// Name of SHA-1 as the server expects it: "SHA-1" or "SHA"
	public static String getStrSHA1(boolean server66)
		{ return server66 ? "SHA-1" : "SHA"; }
	
	public static boolean isStrSHA1(String s)
		{ return s != null && (s.equalsIgnoreCase("SHA-1") || s.equalsIgnoreCase("SHA")); }
	
	/**
	 * This accepts both the English "None" and the localized label, since the choice lists below
	 * hold the localized one.
	 */
	public static boolean isStrNone(String s)
		{ return s != null && (s.equalsIgnoreCase("None") || s.equalsIgnoreCase(NONE)); }
	
	public static String[] getSNMPVersions() { return snmpVersions; }
	public static String[] getPrivacyTypes() { return privProtosSupported; }
	// Authentication protocol choices for the given SHA version
	public static String[] getAuthProtoTypes(String shaVer)
	{
		String[] s;
		// Null or any unrecognized version falls back to the list with plain "SHA".
		if (shaVer != null && (shaVer.equalsIgnoreCase("SHA-2") || shaVer.equalsIgnoreCase("SHA2")))
			s = snmpAuthProtoTypes2;
		else if (shaVer != null && (shaVer.equalsIgnoreCase("SHA-3") || shaVer.equalsIgnoreCase("SHA3")))
			s = snmpAuthProtoTypes3;
		else
			s = snmpAuthProtoTypes1;
		return s;
	}
	
	// SHA variants for the given SHA version
	public static String[] getAuthProtoVariants(String shaVer)
	{
		String[] s;
		if (shaVer != null && (shaVer.equalsIgnoreCase("SHA-2") || shaVer.equalsIgnoreCase("SHA2")))
			s = sha2Variants;
		else if (shaVer != null && (shaVer.equalsIgnoreCase("SHA-3") || shaVer.equalsIgnoreCase("SHA3")))
			s = sha3Variants;
		else
			s = sha1Variants;
		return s;
	}
	
	/**
	 * Maps a concrete algorithm to its family label. "SHA-256" gives "SHA-2", "SHAKE128" gives
	 * "SHA-3", and "SHA-1" gives "SHA-1" or "SHA" depending on supportSHA2. Null, empty, non-SHA
	 * or unlisted names such as "SHA-999" come back unchanged.
	 */
	public static String getAuthType(String authproto, boolean supportSHA2)
	{
		if (authproto != null && !authproto.isEmpty())
		{
			if (authproto.equalsIgnoreCase("SHA") || authproto.equalsIgnoreCase("SHA-1"))
				authproto = getStrSHA1(supportSHA2);
			else if (authproto.startsWith("SHA"))
			{	// if SHA-2
				int index = StringUtils.findStringInArray(sha2Variants, authproto, false);
				if (index >= 0)
					authproto = "SHA-2";
				else
				{
					index = StringUtils.findStringInArray(sha3Variants, authproto, false);
					if (index >= 0)
						authproto = "SHA-3";
				}
			}
		}
		return authproto;
	}

	public static GenericComboBoxModel createAuthTypesModel(String shaVer)
	{
		String[] types = getAuthProtoTypes(shaVer);
		return new CaseInsensitiveComboBoxModel(types);
	}
	
	public static GenericComboBoxModel createSHAVariantsModel(String shaVer)
	{
		String[] variants = getAuthProtoVariants(shaVer);
		return new CaseInsensitiveComboBoxModel(variants);
	}
	
	public static GenericComboBoxModel createPrivacyModel()
		{ return new CaseInsensitiveComboBoxModel(privProtosSupported); }
	
	public static GenericComboBoxModel createComboModel(List<String> list)
		{ return new CaseInsensitiveComboBoxModel(list); }
	
	public static GenericComboBoxModel createComboModel(String[] list)
		{ return new CaseInsensitiveComboBoxModel(list); }
	
	/**
	 * A GenericComboBoxModel, but the setSelectedItem() is for Strings, and case-insensitive.
	 */
	private static class CaseInsensitiveComboBoxModel extends GenericComboBoxModel
	{
		CaseInsensitiveComboBoxModel(String[] list)
		{
			super(list);
			if (getSize() > 0) {	// Always force something to be selected
				setSelectedItem(getElementAt(0)); // Init to first element.
			}
		}

		CaseInsensitiveComboBoxModel(List<String> list)
		{
			super(list);
			if (getSize() > 0) {	// Always force something to be selected
				setSelectedItem(getElementAt(0)); // Init to first element.
			}
		}

		/**
		 * Set the value of the selected item. The selected item may be null.
		 * <p>
		 * @param anObject The combo box value or null for no selection.
		 */
		@Override
		public void setSelectedItem(Object anObject)
		{	// If parameters are Strings, do an CaseInsensitive compare, and if they're equal return w/o doing anything.
			// Only a String replacing a String selection is handled here. Null, SEPARATOR, other
			// types, or no current selection go straight to the superclass.
			if (anObject != SEPARATOR && selectedItem != null && selectedItem.getClass() == String.class
					&& anObject != null && anObject.getClass() == String.class)
			{
				String selected = (String)selectedItem;
				String newValue = (String)anObject;
				// A value equal to the current selection when case is ignored changes nothing.
				if (!selected.equalsIgnoreCase(newValue)) {
					Iterator<?> itr = items.iterator();
					// The loop stops at the first match, because anObject then no longer is
					// newValue. The stored item keeps the list's casing, so "sha" selects "SHA".
					// Without a match, the given string is selected as it is.
					while (itr.hasNext() && (newValue == anObject)) {
						Object value = itr.next();
						if (value != null && newValue.equalsIgnoreCase(value.toString()))
							anObject = value;
					}
					super.setSelectedItem(anObject);
				}
				return;
			}
			super.setSelectedItem(anObject);
		}

	}  /* class CaseInsensitiveComboBoxModel */
	
}
