/*
 * Pairs a FilePath with a CloudUpload record so both travel together as one item.
 */
package com.velmetra.bradatia.management.ui.adapter;

import com.core.network.ws.restMessages.CloudUpload;

public class DirectoryItemBundle {
    public CloudUpload upload;
    public FilePath path;

    public DirectoryItemBundle(FilePath path, CloudUpload upload) {
        this.path = path;
        this.upload = upload;
    }
}
