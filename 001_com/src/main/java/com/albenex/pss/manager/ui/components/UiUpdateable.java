/*
 * Implemented by components that read their localised text from their Ui again when update() is
 * called, for example by UiContainer.updateAll.
 */
package com.albenex.pss.manager.ui.components;

public interface UiUpdateable {

	void update();

}
