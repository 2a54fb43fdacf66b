/*
 * Holds the tab count in one lazily created instance that callers read and write through
 * instance().
 */
package com.velmetra.bradatia.management.ui;

public class TabState {
	
	private int tabCount;

	private  static TabState _instance;

    public static TabState instance() {
        if (_instance == null) {
            _instance = new TabState();
        }
        return _instance;
    }
    
    public int getTabCount() {
		return tabCount;
	}

	public void setTabCount(int tabCount) {
		this.tabCount = tabCount;
	}

	private TabState() {}


}
