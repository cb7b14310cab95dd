/*
 * Builds an add_bookmark Action holding the gesture source as its enum constant name; a null
 * source throws.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.GestureSource;

public class AddBookmarkAction extends Action {
	String gestureSource = null;
	
	public AddBookmarkAction(GestureSource gestureSource) {
		super("add_bookmark");
		
		this.gestureSource = gestureSource.name();
	}
}
