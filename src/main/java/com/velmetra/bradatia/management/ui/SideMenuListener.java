/*
 * Callback interface with one method that receives the selected MenuOption.
 */
package com.velmetra.bradatia.management.ui;

public interface SideMenuListener {

    public void onSideMenuOptionSelected(MenuOption option);

}
