/*
 * Groups KaliEdit objects under one presentation name so they undo, redo and die as a unit.
 * Children keep insertion order: redo walks them forward and undo walks them backward, each
 * followed by the container's own inherited step, whose toggle does nothing here. die runs the
 * inherited die first, then each child's die, and then empties the list. Only children that are
 * also UndoableEdit take part in these calls; the others are only held and handed out by
 * getKaliEdits.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.kali.KaliEdit;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 *  This is a generic KaliEditContainer for the sake of containing KaliEdit objects
 */

public class GenericKaliEditContainer extends AbstractToggleEdit implements KaliEditContainer {

    // store Kali edits in a list
    protected final List<KaliEdit> kaliEdits = new LinkedList<>();
    protected String presentationName;

    public GenericKaliEditContainer(String name) {
        setPresentationName(name);
    }

    public boolean addAllKaliEdits(List<KaliEdit> edits) {
        // Appends in the given list's order and returns what List.addAll reports, true when
        // anything was added.
        return kaliEdits.addAll(edits);
    }

    @Override
    public boolean addKaliEdit(KaliEdit edit) {
        return kaliEdits.add(edit);
    }

    @Override
    public boolean isSignificant() {
        // An empty container counts as not significant.
        return kaliEdits != null && !kaliEdits.isEmpty();
    }

    @Override
    public void undo() throws CannotUndoException {
        // Children are undone in reverse of the order they were added, then this edit's own undo runs.
        for (ListIterator<KaliEdit> itr = kaliEdits.listIterator(kaliEdits.size()); itr.hasPrevious(); ) {
            Object e = itr.previous();
            // Children that are not UndoableEdit are skipped rather than cast.
            if (e instanceof UndoableEdit)
                ((UndoableEdit)e).undo();
        }
        // The container's own step runs only after every child has been undone.
        super.undo();
    }

    @Override
    public void redo() throws CannotRedoException {
        for (Iterator<KaliEdit> itr = kaliEdits.iterator(); itr.hasNext(); ) {
            Object e = itr.next();
            if (e instanceof UndoableEdit)
                ((UndoableEdit)e).redo();
        }
        super.redo();
    }

    @Override
    public void die() {
        super.die();
        for (Iterator<KaliEdit> itr = kaliEdits.iterator(); itr.hasNext(); ) {
            Object e = itr.next();
            if (e instanceof UndoableEdit)
                ((UndoableEdit)e).die();
        }
        // Clearing the list means a dead container no longer yields its children.
        kaliEdits.clear();
    }

    @Override
    public Iterator <KaliEdit> getKaliEdits() {
        // Iterates the live list; the interface's default iterator() returns this, so the
        // container works in a for-each loop.
        return kaliEdits.iterator();
    }

    public void setPresentationName(String name) {
        presentationName = name;
    }

    @Override
    public String getPresentationName()
    {
        return presentationName;
    }

    @Override
    protected void toggle() {}
}
