package com.elratia.license;

/**
 * Common interface of managers.
 */
public interface IAbstractManager
{
	/** Get the name that identifies this manager.
	 * @return the manager name.
	 */
	String getName();

	/** Invoked when the manager is removed.
	 */
	void managerRemoved();

	/** Return a relmod object representing the manager version.
	 * @return The version of the implementation of the manager. */
	RelMod getManagerVersion();

	/**
         * Return a RelMod object representing the version of the interface
         * supported by the manager object.
         * @return The version of the interface supported by the manager. */
	RelMod getInterfaceVersion();

}
