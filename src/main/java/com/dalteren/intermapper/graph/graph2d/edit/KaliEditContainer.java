package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.kali.KaliEdit;

import java.util.Iterator;

/**
 *  This interface defines containers for holding KaliEdit objects
 */

public interface KaliEditContainer extends Iterable<KaliEdit>
{
    boolean addKaliEdit(KaliEdit edit);

    Iterator<KaliEdit> getKaliEdits();

    /**
     * Lets a container be used in a for-each loop, using the same iterator as getKaliEdits.
     */
    @Override
    default Iterator<KaliEdit> iterator() {
        return getKaliEdits();
    }
}
