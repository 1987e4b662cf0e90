package com.dalteren.util.prefs;

import java.util.prefs.Preferences;

/**
 * Objects that implement this interface are "capable" of saving themselves
 * into a {@link Preferences} tree. Typically, this involves the object
 * calling <code>put(...)</code> on the tree to store important information,
 * and using <code>getKey()</code> to use as the key.
 *
 */
public interface PrefsSavable {

    /**
     * Saves the state of the receiver in the <b><i>node</i></b> using the
     * receiver's key. Failure is a relative term (specifically that it is relative
     * to the details of fulfilling the implied contract of the invocation
     * context of this method).
     * @param node where to save the current state of the receiver.
     * @see #getKey()
     */
    void save(Preferences node);

    /**
     * Reads state that was recorded in the <b><i>node</i></b> using the
     * receiver's key. Failure is a relative term (specifically that it is relative
     * to the details of fulfilling the invocation context of this method).
     * @param node where to load the state of the receiver.
     * @return <b>true</b> means that the <b><i>node</i></b> was successfully
     *         applied to the receiver. <b>false</b> means that the <b><i>
     *         node</i></b> failed to apply to the receiver.
     * @see #getKey()
     */
    boolean init(Preferences node);

    /**
     *
     * @return String "key" seed that the receiver uses to prevent its
     *         data from interfering with other preferences as it assigns
     *         unique keys to all of its values.
     */
    String getKey();

    /**
     * Reports if the receiver, for whatever reason, failed to complete
     * either <code>save(...)</code> or <code>init(...)</code>. Implementing
     * methods should allow <code>true</code> only after the invocation of
     * the method has returned. Additionally, the flag should not influence
     * behavior in reality since the parameters to the method are suppose to
     * be used. These various names and descriptions will help clue in the
     * implementor about the context.
     * @return <b>true</b> if the receiver has information loaded or
     *         information saved that failed to complete. Otherwise, <b>
     *         false</b>.
     */
    default boolean isCanceled() {
        // Implementations that never stop part-way need not override this. Those that can abandon
        // save or init should override it and report true only after that call has returned.
        return false;
    }

}
