package com.dalteren.intermapper;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Maintains an up-to-date list of all 'connections' (IM servers currently open)
 * that are using admin privileges.  The user might change privileges at any time.
 */
public class AdminConnectionList extends OpenConnectionList
implements PropertyChangeListener {
    /**
     * Adding and removing must use the same listener instance, so the delegate is created once and
     * kept.
     */
    private final java.beans.PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
    
    /** Only connections with admin privileges are added; every connection is watched for privilege changes. */
    @Override
    public void add(DefaultListEntry entry){
    	if(entry != null) {
	    	// An entry whose ID matches no open connection is ignored.
	    	IMConnection imc = this.getConnection(entry.getID());
	    	if (imc != null){
				// monitor privilege changes on the connection
				this.attachListeners(imc);
	    		// Non-admin connections are still watched, so a later "privs" event can add them.
	    		if (imc.getUsers().isAdmin() == true){
	    			super.add(entry);
	    		}
	    	}
    	}
    }

    
	
	/**
	 * Adds or removes a connection when its user privileges change.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String type = evt.getPropertyName();
		if("privs".equals(type)){
			// privs changes?
	        // check for users, add others
        	Object source = evt.getSource();
        	if (source instanceof UserStack){
        		// find matching connection
        		UserStack users = (UserStack)source;
        		if (users.isAdmin()) {
	        		// Searches all open connections, because a connection that gains admin rights
	        		// is not in this list yet.
	        		IMConnection [] connList = IMConnectionFactory.getAllConnections();
	        		IMConnection connToAdd = null;
		        	IMConnection imc = null;
	        		for(int i = 0; ((i < connList.length) && (connToAdd == null)); i++){
	        			imc = connList[i];
	        			// Matches by identity: the event source must be the very UserStack of the
	        			// connection.
	        			if ((imc != null) && (imc.getUsers() == users)) {
	        				connToAdd = imc;
	        			}
	        		}
	        		if (connToAdd != null) {
	        			add(connToAdd);
	        		}
        		}else {
	        		IMConnection connToRemove = null;
		        	IMConnection imc = null;
	        		// Removal searches only this list, since only admin connections were added.
	        		for(int i = 0; ((i < this.getSize()) && (connToRemove == null)); i++){
	        			imc = this.getConnection(i);
	        			if ((imc != null) && (users == imc.getUsers())) {
	        				connToRemove = imc;
	        			}
	        		}
	        		if (connToRemove != null){
	        			remove (connToRemove);
	        		}
	        	}
			}
        }
		
	}
	
	/**
	 * Call the super class then add the privilege listener
	 */
	@Override
	protected void attachListeners (IMConnection imc){
		super.attachListeners(imc);
		// listen through a weak delegate; remove first to avoid duplicates
		imc.getUsers().removePropertyChangeListener(this.propertyChangeDelegate);
		imc.getUsers().addPropertyChangeListener(this.propertyChangeDelegate);
	}
}
