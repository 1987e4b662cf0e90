/*
 * Holds one user account for the preferences: ID, name, guest access list, password, old password,
 * admin and external flags, and a display label rebuilt from name and guest access. A password
 * that arrives as a digit string is taken as a length and replaced by that many spaces, which
 * passwordIsSpace detects. A static list shared by all instances remembers entries: findUserInfo
 * matches them by ID or creates them, saveInitialUser records a first credential on the event
 * dispatch thread, and checkUserPassword fills a blank placeholder from a matching stored entry.
 * toXML writes the entry as a single user element.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.util.StringComparator;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.event.SwingPropertyChangeSupport;

public class UserInfo implements Comparable<UserInfo> {
    /**
     * Created on the first addPropertyChangeListener call and null until then, so every fire is
     * guarded by a null check.
     */
    protected PropertyChangeSupport changeSupport;
    protected boolean delete = false;

    /**
     * Can be assigned only while still null; setID throws once a non-null ID is present.
     */
    private Object UGID = null;
    private String name = "";
    private String password = "";
    /**
     * Null until a constructor or findUserInfo sets it; toXML sends an empty oldpassword attribute
     * when it is null or empty.
     */
    private String oldPassword = null;
    private String guest = "";
    private String label = "";
    private boolean isAdmin = false;
    private boolean external = false;
    
    public static final int MIN_USER_LEN = 1;
    public static final int MAX_USER_LEN = 255;
    
    public static final int MIN_PASSWORD_LEN = 12;
    public static final int MAX_PASSWORD_LEN = 128;
    
    private static final String LONG_EMPTY_STR = "                                ";
    
    private static String getSpaceString(int len) {		// return a blank placeholder password of the given length
    	String retstr = null;
    	// Below the block length a prefix of the block is returned. Otherwise len divided by the
    	// block length whole blocks are appended, then a prefix for the remainder, so the result
    	// has exactly len spaces. Zero or negative len gives an empty string.
    	if(len > 0) {
        	if( len < LONG_EMPTY_STR.length() ) {
        		retstr = LONG_EMPTY_STR.substring(0, len);
        	} else {
            	final StringBuilder retBuf = new StringBuilder(len);
        		for(int n = len/LONG_EMPTY_STR.length() - 1; n >= 0; n--) {
        			retBuf.append(LONG_EMPTY_STR);
        		}
        		final int remainder = len%LONG_EMPTY_STR.length();
        		if(remainder > 0) {
        			retBuf.append(LONG_EMPTY_STR.substring(0, remainder));
        		}
        		retstr = retBuf.toString();
        	} 
    	} else {
    		retstr = "";
    	}
        return retstr;
    }
    
    public UserInfo(Object id, String name, String guest) {
        this(id, name, guest, null, false);
    }

    /**
     * A trimmed password that starts with a digit is parsed as a length. If that length is at most
     * MAX_PASSWORD_LEN it becomes that many spaces: "12" gives twelve spaces, while "500" is too
     * long and is stored as the text "500".
     */
    private UserInfo(Object id, String name, String guest, String password, boolean extUser) {
        setID(id);
        setName(name);
        setGuestAccess(guest);
        setExternal(extUser);
        if (password != null){
        	try {
        		String realPass = password.trim();
        		boolean passwordSet = false;
        		if(realPass.length() > 0) {
        			if( Character.isDigit(realPass.charAt(0)) ){
        				final int passLen = Integer.parseInt(realPass);
        				if( passLen <= MAX_PASSWORD_LEN ) {
	        				String passstr = getSpaceString(passLen);
	        				setPassword( passstr );
	        				passwordSet = true;
        				}
        			}
        		}
        		if(!passwordSet) {
        			setPassword( password );
        		}
        	} catch (Throwable t) {
        		setPassword(password);
        	}
        }
    }

    // Used when the server supplies an old password
    private UserInfo(Object id, String name, String guest, String password, boolean extUser, String oldpassword)
    {
    	setID(id);
        setName(name);
        setGuestAccess(guest);
        setExternal(extUser);
        if( (oldpassword != null && oldpassword.length()>0) // don't change anything if both old and new are unusable
        		|| (password != null && password.length()>0 && !password.equals("0")) ) { // e.g. 0 or no <password> tag
	        // With a usable old password, the new password's length must match the old one's. The
	        // new length comes from parsePasswordInput for digit input, or equals the old length
	        // otherwise. For old "secretpass12" and password "12" both lengths are 12, so the old
	        // text becomes current and old. Password "8" leaves the eight-space placeholder set by
	        // parsePasswordInput, and oldPassword stays null.
	        if( oldpassword != null && oldpassword.length() > 0 ){
	        	int passBlankLen = 0;
	        	if(password != null && password.length() > 0 && Character.isDigit( password.charAt(0) ) ) {
	        		passBlankLen = parsePasswordInput( password );
	        	} else {
	        		passBlankLen = oldpassword.length();
	        	}
	        	if(passBlankLen==oldpassword.length()) {
	    			setOldPassword(oldpassword);
	    			setPassword(oldpassword);
	        	}
	        }else{
	        	setOldPassword("");
	        	setPassword(password);
	        }
        }else{ // no password to save
        	setOldPassword("");
			setPassword("");
        }
    }
    
    /**
     * The trimmed input decides the result. Null, empty or "0" gives an empty password and returns
     * 0. A digit string up to MAX_PASSWORD_LEN becomes that many spaces and returns that number.
     * Anything else is stored trimmed and returns its length, so "200" is stored as "200" and
     * returns 3.
     */
    private int parsePasswordInput(String passwordIn) { // set password, return length of blank password
    	int passBlankLen = -1;
    	if( passwordIn != null){
    		String passStr = passwordIn.trim();
			if( passStr.length()>0 && !passStr.equals("0") ) {
				final char firstchar = passStr.charAt(0);
				if( Character.isDigit( firstchar ) ) { // here, the first char is a digit
					try { // set a blank password if the length is legal
						final int passwordLen = Integer.parseInt(passStr);
						if( passwordLen <= MAX_PASSWORD_LEN) {
							passStr = getSpaceString(passwordLen);
							setPassword(passStr);
							passBlankLen = passwordLen;
						}
					} catch (Throwable t) {
						passBlankLen = -1;
					}
				}
			} else {
				setPassword("");
				passBlankLen = 0;
			}
			if(passBlankLen < 0) { 
				setPassword(passStr);
				passBlankLen = passStr.length();
			}
    	} else {
    		setPassword("");
			passBlankLen = 0;
    	}
    	return passBlankLen;
    }

    /**
     * Entries of exactly the same class are equal by ID when this entry has one. When neither has
     * an ID, they are equal by name. When only the other has an ID, they are not equal.
     */
    public boolean equals(Object object)
    {
        if (object == this)
            return true;
        if (!(object instanceof UserInfo))
            return false;
        Object id = getID();
        final UserInfo that = (UserInfo)object;
        if (!getClass().equals(that.getClass()))
            return false;
        if (id != null)
            return id.equals(that.getID());
        if (that.getID() != null)
            return false;
        return Objects.equals(getName(), that.getName());
    }

    public int hashCode()
    {
        // Uses only the ID, so ID-less entries that equals compares by name all share one hash.
        return Objects.hashCode(getID());
    }

    /**
     * Calling this with null while the ID is still null changes nothing, so a later call can still
     * assign the ID; findUserInfo relies on this to adopt ID-less entries.
     */
    void setID(Object id)
    {
        if (UGID != null)
            throw new IllegalStateException("This user already has an assigned UGID!");
        UGID = id;
    }

    public Object getID()
    {
        return UGID;
    }

    public String getName()
    {
        return name;
    }

    /**
     * A non-null name is trimmed and cut to MAX_USER_LEN characters; the label is rebuilt after
     * every call.
     */
    public void setName(String newName)
    {
        if (newName != null)
        {
            newName = newName.trim();
            if (newName.length() > MAX_USER_LEN)
                newName = newName.substring(0, MAX_USER_LEN);
        }
        name = newName;
        createLabel();
    }

    public String getPassword()
    {
        return password;
    }

    public String getOldPassword(){
    	return oldPassword;
    }
    
    public void setPassword(String newPassword)
    {
        // Longer passwords are cut to MAX_PASSWORD_LEN characters, null is kept as null.
        if (newPassword != null && newPassword.length() > MAX_PASSWORD_LEN)
            newPassword = newPassword.substring(0, MAX_PASSWORD_LEN);
        password = newPassword;
    }
    
    public boolean passwordIsSpace() {
    	// True only for a non-empty all-blank placeholder; the password must not be null here.
    	return password.length()>0 && password.isBlank();
    }

    public void setOldPassword(String newPassword)
    {
       oldPassword=newPassword;
    }
    
    public String getGuestAccess()
    {
        return guest;
    }

    /**
     * A blank guest list becomes null, so toXML omits the guest attribute and the label shows only
     * the name.
     */
    public void setGuestAccess(String newGuest)
    {
        if (newGuest != null)
        {
            newGuest = newGuest.trim();
            if (newGuest.length() == 0)
                newGuest = null;
        }
        guest = newGuest;
        createLabel();
    }

    public boolean deleted()
    {
        return delete;
    }

    public void delete()
    {
        // The delete event fires only on the first call; later calls change nothing.
        if (!delete)
        {
            delete = true;
            if (changeSupport != null)
                changeSupport.firePropertyChange("delete", Boolean.FALSE, Boolean.TRUE);
        }
    }

    public boolean isAdmin()
    {
        return isAdmin;
    }

    public void setAdmin(boolean admin)
    {
        if (isAdmin != admin)
        {
            isAdmin = admin;
            if (changeSupport != null)
                if (isAdmin)
                    changeSupport.firePropertyChange("admin", Boolean.FALSE, Boolean.TRUE);
                else
                    changeSupport.firePropertyChange("admin", Boolean.TRUE, Boolean.FALSE);
        }
    }

    public boolean isExternal(){
    	return external;
    }
    
    public void setExternal(boolean ext){
    	if(external!=ext){
    		external = ext;
    		if(changeSupport!=null) {
    			if(external)
    				changeSupport.firePropertyChange("external", Boolean.FALSE, Boolean.TRUE);
    			else
    				changeSupport.firePropertyChange("external", Boolean.TRUE, Boolean.FALSE);
    		}
    	}
    }
    
    /**
     * Same-class entries order by name with StringComparator, and ties between unequal entries are
     * broken by comparing IDs; an entry of another class always compares as -1.
     */
    public int compareTo(UserInfo other)
    {
        int compare;
        if (other.getClass() == getClass())
        {
            compare = StringComparator.INSTANCE.compare(getName(), other.getName());
            if (compare == 0 && !equals(other))
                compare = StringComparator.INSTANCE.compare(getID(), other.getID());
        } else
        {
            compare = -1;
        }
        return compare;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        if (changeSupport == null)
            changeSupport = new SwingPropertyChangeSupport(this);
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (changeSupport != null)
            changeSupport.removePropertyChangeListener(listener);
    }

    // sendEmptyPassword adds an empty password attribute when the password is blank or null
    public String toXML(boolean sendEmptyPassword, boolean serverIs661)
    {
        String value = null;
        final StringBuilder xml = new StringBuilder(140);
        // Example: ID 7, name "bob", no guest list, not external, password "pw", serverIs661 false
        // gives <user id='7' name='bob' external='false' password='pw'/>.
        xml.append("<user id='");
        if (getID() != null)
            xml.append(getID());
        xml.append("' name='").append(CUtils.escapeXML(getName()));
        // A deleted entry carries only its id, name and delete attributes.
        if (deleted())
        {
            xml.append("' delete='true");
        } else
        {
            value = getGuestAccess();
            if (value != null)
                xml.append("' guest='").append(value);

            // External users never get password or oldpassword attributes.
            if(isExternal()){
            	xml.append("' external='true");
            }else{
            	xml.append("' external='false");
	            value = getPassword();
	            // A null or all-space password is written as an empty attribute only when
	            // sendEmptyPassword is set. An empty string always yields password=''.
	            if (value == null || value.length() > 0 && value.trim().length() == 0) // must check for length of all spaces
	            {
	                if (sendEmptyPassword)
	                    xml.append("' password='"); 
	            } else
	            {
	                xml.append("' password='").append(CUtils.escapeXML(value));
	            }
	            // The oldpassword attribute is written only when serverIs661 is set.
	            if(serverIs661){
	                value = getOldPassword();
	                if (value == null || value.length() == 0)
	                {
	                    xml.append("' oldpassword='"); // <user oldpassword=""
	                } else
	                {
	                    xml.append("' oldpassword='").append(CUtils.escapeXML(value));
	                }
	            }
            }
        }
        xml.append("'/>");
        return new String(xml);
    }

    public String toString()
    {
        return label;
    }

    protected void createLabel()
    {
        String username = getName();
        if (username == null)
            username = "";
        final String address = getGuestAccess();
        if (address == null || address.isBlank())
        {
            setLabel(username);
        } else
        {
            final StringBuilder builder = new StringBuilder(username.length() + address.length() + 4);
            builder.append(username);
            builder.append(" (").append(address).append(')');
            setLabel(builder.toString());
        }
    }

    protected void setLabel(String newLabel)
    {
        final Object oldLabel = label;
        label = newLabel;
        // Listeners receive the previous and new label text.
        if (changeSupport != null)
            changeSupport.firePropertyChange("label", oldLabel, label);
    }
    
	/**
	 * Shared by every instance and touched only inside synchronized static methods. Entries are
	 * added by findUserInfo and _saveInitialUserLocal.
	 */
	private static List<UserInfo> userInfoList = new ArrayList<UserInfo>();

    /**
	 * Finds the UserInfo with the given id and updates it with the supplied information.
	 * If no UserInfo can be found, a new UserInfo is created, remembered and returned.
	 * @param guid the id of the UserInfo. An entry without an id takes this id.
	 * @param name the username.
	 * @param guest the guest access control list.
	 * @param password the password.
	 * @param extUser true if the user is an external user
	 * @param oldpassword old password
	 */
	public static synchronized UserInfo findUserInfo( Object guid, 
    								String name, String guest,
									String password, boolean extUser, String oldpassword) {
		UserInfo foundInfo = null;
		// With a null guid the search is skipped and a new entry is always created. Otherwise the
		// first entry that has no ID yet adopts guid, or an entry with an equal ID is reused.
		if( guid != null && userInfoList.size()>0 ){
			for(int k=0; k<userInfoList.size() && foundInfo==null; k++){
    			UserInfo uinfo = userInfoList.get(k);
    			if( uinfo != null){
    				Object localID = uinfo.getID();
    				if(localID == null){ // this condition should be when a user adds a new user name
	    					uinfo.setID(guid);
	    					foundInfo = uinfo;
		    				break;
					}else if(localID.equals(guid)){
						foundInfo = uinfo;
						break;
					}
    			}
		    }
		}
		
		if( foundInfo != null ) { // update any changes to <user> and return this pointer to foundInfo
			foundInfo.setName( name );
			foundInfo.setGuestAccess( guest);
			foundInfo.setExternal(extUser);
			// parsePasswordInput replaces the password first. The old password is restored only if
			// its length equals the returned length; for example, password null with old password
			// "" gives 0 and 0, so both fields become empty.
			int blankLen = foundInfo.parsePasswordInput(password);
			if(oldpassword != null && oldpassword.length()==blankLen) { // then the user provided a new length for password 
    			foundInfo.setOldPassword(oldpassword);
    			foundInfo.setPassword(oldpassword);
			}
		} else{
			// The six-argument constructor is used only when an old password is supplied, even an
			// empty one.
			if(oldpassword != null){ // hasAttribute("oldpassword")
		   		foundInfo = new UserInfo(guid, name, guest, password, extUser, oldpassword);
		    } else{
		    	foundInfo = new UserInfo(guid, name, guest, password, extUser); 
		    }
			userInfoList.add(foundInfo);
		}
		return(foundInfo);
	}

    // saves the initial credential on the event dispatch thread
	public static synchronized void saveInitialUser( final String realmStr, final String name, final String password ){ 
		// On the event dispatch thread the save runs at once. Elsewhere it is queued, so this
		// method returns before the entry is saved.
		if( EventQueue.isDispatchThread() ){
			_saveInitialUserLocal(realmStr, name, password);
		}else{
			EventQueue.invokeLater( new Runnable(){
			      @Override
			      public void run(){
						_saveInitialUserLocal(realmStr, name, password);
					}
				});
		}
	}

	private static synchronized void _saveInitialUserLocal( final String realmStr, final String name, final String password ){
		// Matches the name ignoring case and the realm exactly against the ID string. A new entry
		// uses the realm as its ID, and the six-argument constructor stores the password as given
		// unless it is empty or "0".
		UserInfo user1 = getUserInfoByName(name, realmStr);
		if( user1 == null){ // save the first user's credentials to the user list
			user1 = new UserInfo(realmStr, name, "", password, false, null);
			userInfoList.add(user1);
		} else{
			user1.setPassword(password);
		}
	}
	
	/**
	 * Compared against the upper-cased realm and the upper-cased entry ID.
	 */
	private static String REALM_LOCAL = "LOCAL";
	/**
	 * Applies only when realInfo holds a blank placeholder. A candidate must be another entry with
	 * the same name ignoring case, with a real password of the same length. The candidate's
	 * password is copied into realInfo, and the candidate is returned; otherwise the result is
	 * null.
	 */
	public static synchronized UserInfo checkUserPassword( String realmStr, UserInfo realInfo ){
    	 UserInfo shadowInfo = null;
    	 if( realInfo != null && realInfo.passwordIsSpace() && userInfoList.size()>0){
	    	 String userName = realInfo.getName();
	    	 if(userName != null && userName.length() > 0) {
	    		 String upperREALM = (realmStr != null && realmStr.length()>0) ? realmStr.toUpperCase() : "";
	    		 boolean isLocalOrEmpty = (upperREALM.isEmpty() || upperREALM.equals(REALM_LOCAL));
	    		 // Realm "corp" gives "@CORP", which matches an entry ID "bob@corp". An empty
	    		 // realm gives just "@", whose length of 1 skips the suffix test, so only the
	    		 // local branch can match.
	    		 String search = (realmStr != null && realmStr.indexOf('@')>=0) ? upperREALM : ('@'+upperREALM);
		    	 for(int k=0; k<userInfoList.size(); k++){
		    		 UserInfo uinfo = userInfoList.get(k);
		    		 if(uinfo != null && uinfo != realInfo && uinfo.getName() != null && uinfo.getName().equalsIgnoreCase(userName) && !uinfo.passwordIsSpace()){
		    			 final String pass1 = realInfo.getPassword();
				    	 final String pass2 = uinfo.getPassword();
		    			 if(uinfo.getID() != null && pass1 != null && pass2 != null && pass1.length() == pass2.length()) {
		    				 String idstr = uinfo.getID().toString().toUpperCase();
				    		 if( search.length()>1 && idstr.endsWith(search) ){
				    			 realInfo.setPassword( uinfo.getPassword() );
				    			 shadowInfo = uinfo;
				    			 break;
				    		 } else if(isLocalOrEmpty && (idstr.equals(REALM_LOCAL) || idstr.indexOf('@')>=0)) { // shadow password
				    			 realInfo.setPassword( uinfo.getPassword() );
				    			 shadowInfo = uinfo;
				    			 break;
				    		 } 
		    			 }
			    	 }
		    	 }
	    	 }
    	 }
    	 return shadowInfo;
	}
	
	private static synchronized UserInfo getUserInfoByName(String name, String realmStr) {
		UserInfo foundInfo = null;
		if( name != null && name.length()>0 && userInfoList.size()>0 && realmStr != null){
	    	// Scans from the end, so the most recently added matching entry wins; a null realm
	    	// finds nothing.
	    	for(int k=userInfoList.size()-1; k>=0; k--){
				UserInfo uinfo = userInfoList.get(k);
				if( uinfo != null && uinfo.getID() != null){
					if(uinfo.getName() != null ){
						if(uinfo.getName().equalsIgnoreCase(name)){
							String idstr = uinfo.getID().toString();
							if(idstr != null && realmStr.equals(idstr)) {
								foundInfo = uinfo;
								break;
							}
						}
					}
				}
	    	}
		}
		return foundInfo;
	}
}
