/*
 * Build aid: the JDK's internal interface sun.swing.text.UndoableEditLockSupport, which
 * javax.swing.text.AbstractDocument's undoable edits implement. The Scala compiler's API extraction
 * looks it up when a class extends PlainDocument (VisorTextDocument) and the JDK does not export it.
 * Declaration only; at run time the JDK's own interface is the one loaded.
 */
package sun.swing.text;

import javax.swing.undo.UndoableEdit;

/**
 * Undoable edit that locks its document while undone or redone.
 */
public interface UndoableEditLockSupport extends UndoableEdit {
    void lockEdit();

    void unlockEdit();
}
