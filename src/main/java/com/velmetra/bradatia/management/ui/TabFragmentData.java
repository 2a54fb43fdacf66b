package com.velmetra.bradatia.management.ui;

import android.graphics.Bitmap;

import com.core.network.ws.restMessages.RESTShellDevice;

/**
 * Container for the data needed for a pager tab 
 */
public class TabFragmentData {
	
	/**
	 * Public fields that are set and read directly. Nothing here checks them.
	 */
	public RESTShellDevice device;
	
	public int position;
	
	public Bitmap image;

}
