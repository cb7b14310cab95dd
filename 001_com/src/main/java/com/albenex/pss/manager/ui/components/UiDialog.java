/*
 * JDialog owned by a UiFrame or another UiDialog, taking its Ui from that owner. A title given as
 * a bundle key or format arguments is remembered. update() formats that title again and then
 * refreshes every updateable component inside the dialog through UiContainer.updateAll. The dialog
 * is its own Window for the components built under it.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;

public class UiDialog extends JDialog implements UiWindow, UiUpdateable {

	private static final long serialVersionUID = 1L;

	protected final Ui ui;

	/**
	 * Null when the title was given as a plain String; update() then leaves the title alone.
	 */
	private UiBundle.MessageFormatArgs title;

	public UiDialog(final UiFrame owner, final String title) {
		super(owner, title);
		// A null UiFrame owner leaves ui null here. The key and format-argument constructors call
		// owner.getUi() before delegating, so they need a non-null owner.
		this.ui = owner == null ? null : owner.getUi();
	}

	public UiDialog(final UiFrame owner, final String title, final boolean modal) {
		super(owner, title, modal);
		this.ui = owner == null ? null : owner.getUi();
	}

	public UiDialog(final UiFrame owner, final UiBundle.MessageFormatArgs title, final boolean modal) {
		this(owner, owner.getUi().formatString(title), modal);
		this.title = title;
	}

	public UiDialog(final UiFrame owner, final UiBundle.Key title, final boolean modal) {
		// Wraps the key as argument-less format arguments, so it is stored in title and resolved
		// again on each update().
		this(owner, title.noArgs(), modal);
	}

	public UiDialog(final UiFrame owner, final String title, final Dialog.ModalityType modalityType) {
		super(owner, title, modalityType);
		this.ui = owner == null ? null : owner.getUi();
	}

	public UiDialog(final UiDialog owner, final String title) {
		super(owner, title);
		this.ui = owner.getUi();
	}

	public UiDialog(final UiDialog owner, final String title, final boolean modal) {
		super(owner, title, modal);
		this.ui = owner.getUi();
	}

	public UiDialog(final UiDialog owner, final UiBundle.MessageFormatArgs title, final boolean modal) {
		this(owner, owner.getUi().formatString(title), modal);
		this.title = title;
	}

	public UiDialog(final UiDialog owner, final UiBundle.Key title, final boolean modal) {
		this(owner, title.noArgs(), modal);
	}

	public UiDialog(final UiDialog owner, final String title, final Dialog.ModalityType modalityType) {
		super(owner, title, modalityType);
		this.ui = owner.getUi();
	}

	@Override
	public Ui getUi() {
		return ui;
	}

	/**
	 * Follows the owner chain through nested dialogs up to the first owner that is not a UiDialog,
	 * and casts that owner to UiFrame.
	 */
	public UiFrame getOwnerFrame() {
		if (getOwner() instanceof UiDialog)
			return ((UiDialog) getOwner()).getOwnerFrame();
		return (UiFrame) getOwner();
	}

	@Override
	public Window getWindow() {
		return this;
	}

	@Override
	public void update() {
		if (title != null)
			setTitle(ui.formatString(title));
		// Children are refreshed whether or not the title is localised.
		UiContainer.updateAll(this);
	}

}
