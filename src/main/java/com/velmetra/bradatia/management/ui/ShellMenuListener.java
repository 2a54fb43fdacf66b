package com.velmetra.bradatia.management.ui;

/**
 * Used to listen for certain points in the menu life cycle. 
 */
public interface ShellMenuListener {

    /**
     * Receives the option the user picked. AbstractRoboActivity dispatches on it to the matching
     * action.
     */
    public void onMenuItemSelected(MenuOption optionSelected);
    
    public void onSearchPressed();
    
    public void onTabsPressed();
    
    public void onMenuOpened();
    
    public void onButtonPressed();
    
}
