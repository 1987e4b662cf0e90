/*
 * Methods a view showing a notifier combo box provides: setting the notifier, hiding and disposal.
 */
package com.dalteren.intermapper.vertexlist;

public interface NotifierListViewer {

	public void setNotifier();
	
	public void setNotifierID(Object ID);
	
	public NotifierChoiceComboBox getNotificationListComboBox();
	
	public void dispose();

	public void onHidingView();

}
