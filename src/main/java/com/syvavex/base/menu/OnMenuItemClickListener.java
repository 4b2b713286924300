/*
 * Callback receiving the id of the tapped menu button.
 */
package com.syvavex.base.menu;

public interface OnMenuItemClickListener {
	void onMenuItemClick(int buttonId);
}
