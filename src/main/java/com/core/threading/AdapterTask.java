/*
 * Lets a task report the list position and entity id it works on.
 */
package com.core.threading;

public interface AdapterTask {
    int getPosition();
    long getEntityId();
}
