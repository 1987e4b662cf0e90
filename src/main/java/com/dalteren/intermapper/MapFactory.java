/*
 * Creates Map objects through a constructor that takes three Object arguments, looked up once in
 * the static initializer. It prefers EditableMap, loaded by name, and falls back to Map itself
 * after logging the failure; hasEditableMaps reports which one was found. createMap calls that
 * constructor on the caller's thread. The branch that runs it on the Swing event thread and
 * rethrows its checked exceptions is reached only when OLD_STYLE is false.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class MapFactory {
	/**
	 * Stays null if the chosen class declares no (Object, Object, Object) constructor.
	 */
	static final Constructor<? extends Map> mapConstructor;
	
	private static final boolean editableMaps;
	
	// when set, maps are constructed directly on the calling thread
	private static final boolean OLD_STYLE = true;
	
	static {
		Class<? extends Map> mapClass = null;
		boolean ed;
		try {
			mapClass = (Class<? extends Map>)Class.forName("com.dalteren.intermapper.EditableMap");
			ed = true;
		} catch ( Throwable e ) {
			CDebug.error("MapFactory", "Could not load com.dalteren.intermapper.EditableMap class.", e);
			mapClass = Map.class;
			ed = false;
		}
		Constructor<? extends Map> con = null;
		if ( mapClass != null ) {
			Class<?>[] classes = { Object.class, Object.class, Object.class };
			try {
				con = mapClass.getDeclaredConstructor(classes);
			} catch ( Throwable e ) {}
		}
		mapConstructor = con;
		editableMaps = ed;
	}

	private MapFactory() {}
	
	/**
	 * Passes the three IDs to the constructor in order. Exceptions thrown by the constructor body
	 * come out wrapped in InvocationTargetException.
	 */
	public static Map createMap(final Object serverID, final Object mapID, final Object imid) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		class Result {
			Map value = null;
			Throwable exception = null;
		}
		if ( OLD_STYLE || SwingUtilities.isEventDispatchThread() ) {
			return mapConstructor.newInstance(serverID, mapID, imid);
		} else {
			// Result carries the value or the checked exception out of the event-thread task,
			// because the lambda cannot throw those exceptions.
			final Result result = new Result();
			Runnable r = () -> {
				try {
					result.value = mapConstructor.newInstance(serverID, mapID, imid);
				} catch ( InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
					result.exception = e;
				}
			};
			if ( SwingUtilities.isEventDispatchThread() ) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch ( InterruptedException | InvocationTargetException e ) {}
			}
			// A null value with no recorded exception, for example after an interrupted wait, is
			// returned as null.
			if ( result.value == null ) {
				if ( result.exception instanceof InstantiationException ) throw (InstantiationException)result.exception;
				if ( result.exception instanceof IllegalAccessException ) throw (IllegalAccessException)result.exception;
				if ( result.exception instanceof IllegalArgumentException ) throw (IllegalArgumentException)result.exception;
				if ( result.exception instanceof InvocationTargetException ) {
					throw (InvocationTargetException)result.exception;
				}
			}
			return result.value;
		}
	}

	public static boolean hasEditableMaps() {
		return editableMaps;
	}
}
