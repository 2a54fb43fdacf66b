/*
 * Keeps a tab's terminal sessions as an ArrayList and runs every registered UpdateCallback after
 * each change made through the four overridden add and remove methods. Other inherited mutators,
 * such as addAll, set and clear, are unchanged and notify no one.
 */
package com.velmetra.bradatia.management.terminal;

import jackpal.androidterm.emulatorview.UpdateCallback;
import jackpal.androidterm.emulatorview.handlers.TermSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminal sessions of a tab. Its callbacks are told (onUpdate) whenever a session is added
 * or removed.
 */
public class SessionList extends ArrayList<TermSession> {

    /**
     * Callbacks run in the order they were added.
     */
    private final List<UpdateCallback> callbacks = new ArrayList<UpdateCallback>();

    /**
     * A callback already added is not added twice.
     */
    public void addCallback(UpdateCallback callback) {
        // Duplicates are detected with equals via contains.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public boolean add(TermSession session) {
        boolean added = super.add(session);
        notifyChanged();
        return added;
    }

    @Override
    public void add(int index, TermSession session) {
        super.add(index, session);
        notifyChanged();
    }

    @Override
    public TermSession remove(int index) {
        // A bad index throws from super.remove before any callback runs.
        TermSession removed = super.remove(index);
        notifyChanged();
        return removed;
    }

    @Override
    public boolean remove(Object session) {
        boolean removed = super.remove(session);
        // Callbacks run only when an element was actually removed.
        if (removed) {
            notifyChanged();
        }
        return removed;
    }

    private void notifyChanged() {
        // Iterates over a copy, so a callback that registers another callback during onUpdate does
        // not cause a ConcurrentModificationException.
        for (UpdateCallback callback : new ArrayList<UpdateCallback>(callbacks)) {
            callback.onUpdate();
        }
    }
}
