/*
 * Base for row-to-object converters: a subclass maps one cursor row, and this class walks a cursor
 * with it.
 */
package com.core.storage.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityInflater<T> {

    /**
     * Starts from the cursor's current position, so a fresh cursor yields every row and an empty
     * one an empty list; the cursor stays open.
     */
    public List<T> inflateEntity(Cursor cursor) {
        List<T> list = new ArrayList<T>();
        while (cursor.moveToNext()) {
            T entity = this.inflateEntityAtCurrentPosition(cursor);
            list.add(entity);
        }
        return list;
    }

    public T inflateEntity(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        return this.inflateEntityAtCurrentPosition(cursor);
    }

    /**
     * Inflate an entity from the cursor at its current position.
     */
    public abstract T inflateEntityAtCurrentPosition(Cursor cursor);
}
