/*
 * Holds a file's location and its name as two public fields set by the constructor.
 */
package com.velmetra.bradatia.management.ui.adapter;

public class FilePath {
    public String path;
    public String fileName;

    public FilePath(String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
    }
}
