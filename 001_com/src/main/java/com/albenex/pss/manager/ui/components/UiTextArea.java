/*
 * JTextArea that carries its parent's Ui and Window and can show localised text whose height
 * follows from the text. When it is built from format arguments and a column count, update()
 * formats the text and passes it through the format() hook. It then sets the rows to what
 * StringUtil.countRows reports for the current column width, plus one if requested, and sets the
 * text.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.ResourceMessageFormatArgs;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.ui.Ui;
import com.albenex.pss.util.StringUtil;

import java.awt.Window;

import javax.swing.JTextArea;
import javax.swing.text.Document;

public class UiTextArea extends JTextArea implements UiComponent, UiUpdateable {

	private static final long serialVersionUID = 1L;

	protected final Ui ui;

	private final Window parentWindow;

	/**
	 * Null unless the area was built from format arguments; update() does nothing without it.
	 */
	private ResourceMessageFormatArgs<UiBundle.Key> text;

	/**
	 * When true, one row is added to the computed height.
	 */
	private boolean addExtraRow;

	public UiTextArea(final UiComponent parent) {
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiTextArea(final UiComponent parent, final String text) {
		super(text);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiTextArea(final UiComponent parent, final Document doc) {
		super(doc);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiTextArea(final UiComponent parent, final int rows, final int columns) {
		super(rows, columns);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiTextArea(final UiComponent parent, final String text, final int rows, final int columns) {
		super(text, rows, columns);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	public UiTextArea(
			final UiComponent parent,
			final UiBundle.MessageFormatArgs text,
			final int columns,
			final boolean addExtraRow) {
		// Starts with zero rows because update() sets the row count once the text is known.
		this(parent, 0, columns);
		this.text = text;
		this.addExtraRow = addExtraRow;
		update();
	}

	public UiTextArea(
			final UiComponent parent,
			final Document doc,
			final String text,
			final int rows,
			final int columns) {
		super(doc, text, rows, columns);
		this.parentWindow = parent.getWindow();
		this.ui = parent.getUi();
	}

	@Override
	public Ui getUi() {
		return ui;
	}

	@Override
	public Window getWindow() {
		return parentWindow;
	}

	@Override
	public void update() {
		if (text != null) {
			final String str = format(ui.formatString(text));
			// For example, if countRows reports 3 rows for the current column width and
			// addExtraRow is set, the area is sized to 4 rows.
			int rows = StringUtil.countRows(str, getColumns());
			if (addExtraRow)
				rows++;
			setRows(rows);
			setText(str);
		}
	}

	/**
	 * Hook applied to the formatted text before rows are counted. update() runs inside the
	 * constructor, so an override is called before the subclass's own fields are initialised.
	 */
	protected String format(final String text) {
		return text;
	}

}
