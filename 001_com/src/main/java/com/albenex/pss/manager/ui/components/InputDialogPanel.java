/*
 * Builds a Swing form on a GridBagLayout one row at a time: each add method places its components
 * at the shared gridy counter and then advances it, so rows appear in call order. Input rows use
 * three columns: the label in column 0, the input in column 1 (widened when the label or button is
 * absent), and a button in column 2. The Expander and NonExpander marker interfaces decide how
 * each component fills and weighs its cell. The enable and editable helpers walk the whole
 * component tree and keep each field's bound label in step with it.
 */
package com.albenex.pss.manager.ui.components;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.ui.TextLabelsPanel;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;

public class InputDialogPanel extends UiPanel {

    private static final long serialVersionUID = 1L;

    private String tabName;

    public Insets labelInsets;
    public Insets inputInsets;
    public Insets buttonInsets;
    public Insets otherInsets;
    public Insets headerInsets;
    public Insets bannerInsets;
    public Insets textInsets;
    public Insets columnInsets;
    /**
     * Next free grid row. Every row-adding method places its components here and then increments
     * it.
     */
    public int gridy;

    /**
     * Marker interfaces. addInput checks them to pick a fill: NonExpander keeps the component at
     * preferred size, and Expander fills both ways with vertical weight 1. addComponent and
     * addColumnToRight give an Expander weight 1.
     */
    public static interface NonExpander {};
    public static interface Expander {};

    // This class contains a component that won't expand either vertically or horizontally.
    public static class NonExpandingPanel extends JPanel implements NonExpander {
	private static final long serialVersionUID = 1L;
	public NonExpandingPanel() {
	    super();
	}
	public NonExpandingPanel(LayoutManager layout) {
	    super(layout);
	}
	public static NonExpandingPanel wrap(Component c) {
	    NonExpandingPanel panel = new NonExpandingPanel(new BorderLayout());
	    panel.add(c, BorderLayout.CENTER);
	    return panel;
	}
	public static NonExpandingPanel hbox(Component... components) {
	    return new NonExpandingHBox(components);
	}
	public static NonExpandingPanel hbox(int gap, Component... components) {
	    return new NonExpandingHBox(gap, components);
	}
    }
    // This class lays out several components in a row and won't expand either vertically or horizontally.
    public static class NonExpandingHBox extends NonExpandingPanel {
	private static final long serialVersionUID = 1L;
	private int gap;
	public NonExpandingHBox(Component... components) {
	    this(3, components);
	}
	public NonExpandingHBox(int gap, Component... components) {
	    this.gap = gap;
	    BoxLayout boxLayout = new BoxLayout(this, BoxLayout.X_AXIS);
	    setLayout(boxLayout);
	    addAll(components);
	}
	public void addAll(Component... components) {
	    for(Component component : components) {
		add(component);
	    }
	}
	/**
	 * A strut is inserted only before components after the first, because the count is 0 on the
	 * first add. With gap 3 and components A, B, C, the children are A, strut, B, strut, C. A gap
	 * of 0 adds no struts.
	 */
	@Override public Component add(Component component) {
	    if(gap > 0 && getComponentCount() > 0)
		super.add(Box.createHorizontalStrut(gap));
	    super.add(component);
	    return component;
	}
    }

    // This class lays out several components in a row and expands both vertically and horizontally.
    public static class ExpandingHBox extends ExpandingPanel {
	private static final long serialVersionUID = 1L;
	private int gap;
	public ExpandingHBox(Component... components) {
	    this(3, components);
	}
	public ExpandingHBox(int gap, Component... components) {
	    this.gap = gap;
	    BoxLayout boxLayout = new BoxLayout(this, BoxLayout.X_AXIS);
	    setLayout(boxLayout);
	    addAll(components);
	}
	public void addAll(Component... components) {
	    for(Component component : components) {
		add(component);
	    }
	}
	/**
	 * Same spacing rule as NonExpandingHBox: a strut of width gap goes between adjacent
	 * components, never before the first.
	 */
	@Override public Component add(Component component) {
	    if(gap > 0 && getComponentCount() > 0)
		super.add(Box.createHorizontalStrut(gap));
	    super.add(component);
	    return component;
	}
    }

    // This class contains a component that expands both vertically and horizontally.
    public static class ExpandingPanel extends JPanel implements Expander {
	private static final long serialVersionUID = 1L;
	public ExpandingPanel() {
	    super();
	}
	public ExpandingPanel(LayoutManager layout) {
	    super(layout);
	}
	public static ExpandingPanel hbox(Component... components) {
	    return new ExpandingHBox(components);
	}
	public static ExpandingPanel hbox(int gap, Component... components) {
	    return new ExpandingHBox(gap, components);
	}
    }
    // This is a combobox that won't expand vertically or horizontally.
    public static class NonExpandingComboBox<T> extends JComboBox<T> implements NonExpander {
	private static final long serialVersionUID = 1L;
	public NonExpandingComboBox() {
	    super();
	}
	public NonExpandingComboBox(ComboBoxModel<T> aModel) {
	    super(aModel);
	}
	public NonExpandingComboBox(T[] items) {
	    super(items);
	}
    }
    // This is a combobox that expands both vertically and horizontally.
    public static class ExpandingComboBox<T> extends JComboBox<T> implements Expander {
	private static final long serialVersionUID = 1L;
	public ExpandingComboBox() {
	    super();
	}
	public ExpandingComboBox(ComboBoxModel<T> aModel) {
	    super(aModel);
	}
	public ExpandingComboBox(T[] items) {
	    super(items);
	}
    }
    // This is a text field that won't expand vertically or horizontally.
    public static class NonExpandingTextField extends JTextField implements NonExpander {
	private static final long serialVersionUID = 1L;
	public NonExpandingTextField() {
	    super();
	}
	public NonExpandingTextField(Document doc, String text, int columns) {
	    super(doc, text, columns);
	}
	public NonExpandingTextField(int columns) {
	    super(columns);
	}
	public NonExpandingTextField(String text, int columns) {
	    super(text, columns);
	}
	public NonExpandingTextField(String text) {
	    super(text);
	}
    }

    /**
     * Next column used by addColumnToRight. It starts at 3 because input rows take columns 0 to 2.
     */
    public int gridx = 3;

    /**
     * The empty margin wraps whatever border is current, which is the titled border when a title
     * is given. The top margin is 10 pixels when a tab name is present and 0 otherwise.
     */
    public InputDialogPanel(UiDialog inputDialog, String tabName, String title) {
	super(inputDialog);
	this.tabName = tabName;
	setLayout(new GridBagLayout());
	if(title != null)
	    setBorder(new TitledBorder(title));
	int topMargin = tabName == null ? 0 : 10;
	setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(topMargin, 3, 3, 3), getBorder()));
	labelInsets = new Insets(1, 2, 1, 5);
	inputInsets = new Insets(1, 1, 1, 2);
	buttonInsets = new Insets(1, 0, 1, 2);
	otherInsets = new Insets(1, 2, 1, 2);
	headerInsets = new Insets(5, 5, 10, 5);
	bannerInsets = new Insets(0, 2, 5, 2);
	textInsets = new Insets(5, 5, 10, 5);
	columnInsets = new Insets(0, 0, 0, 0);
    }

    public String getTabName() {
	return tabName;
    }

    public void addVerticalGap() {
	// A label holding a single space fills a full-width row, which leaves a blank line of text
	// height.
	addComponent(new JLabel(" "), GridBagConstraints.CENTER, GridBagConstraints.NONE);
    }

    public void addInput(UiBundle.Key label, Component comp) {
	addInput(label, comp, (UiBundle.Key)null, (ActionListener)null);
    }

    public void addInput(String label, Component comp) {
	addInput(label, comp, (String)null, (ActionListener)null);
    }

    /**
     * The FlowLayout wrapper stretches horizontally as a plain input would, but keeps comp itself
     * at its preferred width, left aligned.
     */
    public void addNarrowInput(String label, Component comp) {
	JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	panel.add(comp);
	addInput(label, panel, (String)null, (ActionListener)null);
    }

    /**
     * A null buttonLabel creates no button, so the input also spans the button column.
     */
    public void addInput(String label, Component comp, String buttonLabel, ActionListener buttonActionListener) {
	addInput(label(label), comp, buttonLabel == null ? null : new JButton(buttonLabel), buttonActionListener);
    }

    public void addInput(UiBundle.Key label, Component comp, UiBundle.Key buttonLabel, ActionListener buttonActionListener) {
	addInput(label(label), comp, buttonLabel == null ? null : new UiButton(this, buttonLabel), buttonActionListener);
    }

    public void addInput(String label, Component comp, JButton button, ActionListener buttonActionListener) {
	addInput(label(label), comp, button == null ? null : button, buttonActionListener);
    }

    /**
     * A button given without a listener is still placed, but disabled, so column 2 stays occupied.
     */
    private void addInput(Label label, Component comp, JButton button, ActionListener buttonActionListener) {
	if(button != null) {
	    if(buttonActionListener != null)
		button.addActionListener(buttonActionListener);
	    else
		button.setEnabled(false);
	}
	addInput(label, comp, button);
    }

    public void addInput(String label, Component comp, Component buttonComp) {
	addInput(label(label), comp, buttonComp);
    }

    /**
     * An empty label yields null, which makes the input start at column 0 and span the label
     * column too.
     */
    private Label label(String label) {
	if(StringUtil.isEmpty(label))
	    return null;
	return new Label(this, label);
    }

    private Label label(UiBundle.Key label) {
	if(label == null)
	    return null;
	return new Label(this, label);
    }

    private static class Label extends UiLabel {
	private static final long serialVersionUID = 1L;
	private boolean stacked;
	public Label(InputDialogPanel panel, UiBundle.Key label) {
	    super(panel, label);
	}
	public Label(InputDialogPanel panel, String label) {
	    super(panel);
	    setText(format(label));
	}
	/**
	 * Runs from the String constructor through setText(format(label)) and sets stacked as a side
	 * effect. "Name\n" becomes "Name:" with stacked true, and "Name" becomes "Name:" with stacked
	 * false.
	 */
	@Override protected String format(String label) {
	    if(stacked = label.endsWith("\n"))
		return label.substring(0, label.length() - 1) + ":";
	    else
		return label + ":";
	}
	public boolean isStacked() {
	    return stacked;
	}
    }

    /**
     * Column layout examples. A plain label with no button gives the label at column 0 (anchored
     * east) and the input at column 1 spanning 2. No label and no button gives the input at column
     * 0 spanning 3. A stacked label sits alone on its row anchored to the bottom left, and the
     * input goes on the next row from column 0, spanning 3 without a button or 2 with one. A
     * button is always at column 2.
     */
    private void addInput(Label label, Component comp, Component buttonComp) {
	int x = 0, inputCells = 1;
	if(label == null) {
	    label = null;
	    inputCells++;
	}
	else {
	    if(label.isStacked()) {
		add(label, new GridBagConstraints(x++, gridy, 1, 1, 0, 0, GridBagConstraints.LAST_LINE_START, GridBagConstraints.NONE,
			labelInsets, 0, 0));
		// A stacked label takes a row of its own, so the input restarts at column 0 on the next
		// row and gains the label's column.
		x = 0;
		gridy++;
		inputCells++;
	    }
	    else
		add(label, new GridBagConstraints(x++, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
			labelInsets, 0, 0));
	    // Binding the label to the field lets findLabelForField and enableInput find it later and
	    // keep its enabled state in step.
	    label.setLabelFor(comp);
	}
	double weightY = 0.0;
	int fill = GridBagConstraints.HORIZONTAL;
	// The order of the checks matters: a NonExpander is kept at preferred size even if it is also
	// a scroll pane. Weight Y of 1 gives the row of a scroll pane or Expander the spare vertical
	// space.
	if(comp instanceof JSpinner || comp instanceof NonExpander)
	    fill = GridBagConstraints.NONE;
	else if(comp instanceof JScrollPane || comp instanceof Expander) {
	    weightY = 1.0;
	    fill = GridBagConstraints.BOTH;
	}
	if(buttonComp == null)
	    inputCells++;
	// A null comp still consumes the row, because gridy is advanced below.
	if(comp != null)
	    add(comp, new GridBagConstraints(x, gridy, inputCells, 1, 1.0, weightY, GridBagConstraints.FIRST_LINE_START, fill,
			inputInsets, 0, 0));
	// Button column is fixed at 2 regardless of the x computed for the input.
	if(buttonComp != null)
	    add(buttonComp, new GridBagConstraints(2, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE,
			buttonInsets, 0, 0));
	gridy++;
    }

    /**
     * Puts the component and a trailing text (for example a unit) together in column 1, at natural
     * size and anchored west. The label cell is always added, holding an empty string when label
     * is empty.
     */
    public void addInput(String label, Component comp, String postLabel) {
	JLabel lb = new JLabel(StringUtil.isEmpty(label) ? "" : label + ":");
	lb.setLabelFor(comp);
	add(lb, new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		labelInsets, 0, 0));
	FlowLayout fl = new FlowLayout(FlowLayout.LEADING, 0, 2);
	JPanel pan = new JPanel(fl);
	pan.add(comp);
	lb = new JLabel(" " + postLabel);
	lb.setLabelFor(comp);
	pan.add(lb);
	add(pan, new GridBagConstraints(1, gridy, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		inputInsets, 0, 0));
	gridy++;
    }

    public void addComponent(Component comp) {
	// An Expander fills both ways; anything else stays at preferred size, anchored west.
	addComponent(comp, GridBagConstraints.WEST, comp instanceof Expander ? GridBagConstraints.BOTH : GridBagConstraints.NONE);
    }

    public void addComponent(Component comp, int alignment, int resize) {
	double weight = comp instanceof Expander ? 1.0 : 0.0;
	addComponent(comp, weight, weight, alignment, resize);
    }

    public void addComponent(Component comp, double weightX, double weightY, int alignment, int grow) {
	// Each such component takes a full-width row spanning all three columns.
	add(comp, new GridBagConstraints(0, gridy++, 3, 1, weightX, weightY, alignment, grow, otherInsets, 0, 0));
    }

    public void addWideComponent(Component comp) {
	addWideComponent(comp, false);
    }

    public void addWideComponent(Component comp, boolean fillVertically) {
	// Weight X of 1 with at least horizontal fill makes the component as wide as the form.
	// Vertical fill and weight are added only when fillVertically is set.
	addComponent(comp, 1, fillVertically ? 1.0 : 0.0, GridBagConstraints.WEST, fillVertically ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL);
    }

    public void addSubPanel(JPanel panel) {
	addWideComponent(panel, false);
    }

    public void addSubPanel(JPanel panel, boolean fillVertically) {
	addWideComponent(panel, fillVertically);
    }

    /**
     * The height equals gridy at the time of the call, so the column spans only the rows added so
     * far, and later rows fall below it. Each call moves gridx one column to the right.
     */
    public void addColumnToRight(Component comp) {
	double weight = comp instanceof Expander ? 1.0 : 0.0;
	add(comp, new GridBagConstraints(gridx++, 0, 1, gridy, weight, weight, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		columnInsets, 0, 0));
    }

    public void addButton(JButton button) {
	addComponent(button, GridBagConstraints.EAST, GridBagConstraints.NONE);
    }

    // If skipIfEmpty == true, then if text is empty, nothing is added. And if so, return value is null.
    public JLabel addInfo(String label, String text, boolean skipIfEmpty) {
	if(skipIfEmpty && StringUtil.isEmpty(text))
	    return null;
	JLabel infoLabel = new JLabel(text);
	addInfo(label, infoLabel);
	return infoLabel;
    }

    public JLabel addInfo(String label, String text) {
	return addInfo(label, text, false);
    }

    public JLabel addInfo(String label, boolean yesno) {
	return addInfo(label, yesno ? "Yes" : "No");
    }

    public JLabel addInfo(String label, Boolean yesnoblank) {
	// A null Boolean passes null text on with skipIfEmpty false, so the row is still added,
	// showing nothing.
	return addInfo(label, yesnoblank == null ? null : yesnoblank ? "Yes" : "No");
    }

    public void updateInfo(JLabel infoLabel, boolean yesno) {
	infoLabel.setText(yesno ? "Yes" : "No");
    }

    public void updateInfo(JLabel infoLabel, Boolean yesnoblank) {
	if(yesnoblank == null)
	    infoLabel.setText(null);
	else
	    updateInfo(infoLabel, yesnoblank.booleanValue());
    }

    public JLabel addInfo(String label, int num) {
	return addInfo(label, Integer.toString(num));
    }

    public JLabel addInfo(String label, Object o) {
	return addInfo(label, o == null ? "" : o.toString());
    }

    public void addInfo(String label, JLabel infoLabel) {
	// Drops the bold style, keeping the size, and then adds the label as an ordinary input row.
	infoLabel.setFont(infoLabel.getFont().deriveFont(Font.PLAIN));
	addInput(label, infoLabel);
    }

    public void addSelectableInfo(String label, String text, boolean showBorder) {
	// A read-only text field lets the user select and copy the value. The null background makes it
	// take its parent's background.
	JTextField infoLabel = new JTextField(text);
	infoLabel.setBackground(null);
	infoLabel.setEditable(false);
	if(!showBorder)
	    infoLabel.setBorder(null);
	addInput(label, infoLabel);
    }
    
    private static class TextLabel extends UiLabel {
	private static final long serialVersionUID = 1L;
	public TextLabel(InputDialogPanel panel, UiBundle.Key text) {
	    super(panel, text);
	}
	public TextLabel(InputDialogPanel panel, UiBundle.MessageFormatArgs text) {
	    super(panel, text);
	}
	public TextLabel(InputDialogPanel panel, String text) {
	    super(panel);
	    setText(format(text));
	}
    }

    public UiLabel addText(String text) {
	return addText(makeTextLabel(text));
    }
    
    public UiLabel addText(UiBundle.Key text) {
	return addText(makeTextLabel(text));
    }
    
    public UiLabel addText(UiBundle.MessageFormatArgs text) {
	return addText(makeTextLabel(text));
    }
    
    private UiLabel addText(TextLabel label) {
	// Text spans all three columns and fills horizontally, so long text gets the full form width.
	add(label, new GridBagConstraints(0, gridy++, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		textInsets, 0, 0));
	return label;
    }

    public TextLabel makeTextLabel(String text) {
	return makeTextLabel(new TextLabel(this, text));
    }
    
    public TextLabel makeTextLabel(UiBundle.Key text) {
	return makeTextLabel(new TextLabel(this, text));
    }
    
    public TextLabel makeTextLabel(UiBundle.MessageFormatArgs text) {
	return makeTextLabel(new TextLabel(this, text));
    }
    
    private TextLabel makeTextLabel(TextLabel jlabel) {
	// Forces a plain 13-point font and the enabled state, whatever the label's defaults were.
	jlabel.setFont(jlabel.getFont().deriveFont(Font.PLAIN, 13));
	jlabel.setEnabled(true);
	return jlabel;
    }

    public void addIconAndText(Icon icon, String text) {
	// The text is always prefixed with "ERROR: ".
	addWideComponent(new TextLabelsPanel("ERROR: " + text, icon));
    }

    public void addDialogHeader(String text) {
	JLabel jlabel = new JLabel(text);
	jlabel.setFont(jlabel.getFont().deriveFont(Font.PLAIN));
	add(jlabel, new GridBagConstraints(0, gridy++, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		headerInsets, 0, 0));
    }

    public void addGap() {
	// A 5-pixel strut with zero weight, so the gap does not grow when the form is resized.
	addComponent(Box.createVerticalStrut(5));
    }

    public void addVerticalFiller() {
	// Weight Y of 1 lets this row take the leftover vertical space, which pushes later rows to the
	// bottom.
	add(Box.createVerticalStrut(5), new GridBagConstraints(0, gridy++, 3, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
		otherInsets, 0, 0));
    }

    public void addWarningMessage(String text, ActionListener actionListener) {
	addWarningMessage(makeTextLabel(text), actionListener);
    }
    
    public void addWarningMessage(UiBundle.Key text, ActionListener actionListener) {
	addWarningMessage(makeTextLabel(text), actionListener);
    }
    
    /**
     * Builds a bordered reddish box with bold dark-red text across the full width. A help button
     * is added on the right only when a listener is given.
     */
    private void addWarningMessage(TextLabel label, ActionListener actionListener) {
	JPanel p = new JPanel(new BorderLayout());
	UiButton btn;
	label.setForeground(new Color(0x99, 0x33, 0x33));
	label.setFont(label.getFont().deriveFont(Font.BOLD, 13));
	p.add(label, BorderLayout.CENTER);
	if(actionListener != null) {
	    btn = new UiButton(this, UiBundle.Key.HelpButtonText);
	    btn.addActionListener(actionListener);
	    JPanel bp = new JPanel();
	    bp.add(btn, BorderLayout.NORTH);
	    p.add(bp, BorderLayout.EAST);
	}
	else
	    btn = null;
	p.setBackground(new Color(0xff, 0xc0, 0xc0));
	p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0x99, 0x33, 0x33)),
		 BorderFactory.createEmptyBorder(2, 2, 2, 2)));
	add(p, new GridBagConstraints(0, gridy++, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		bannerInsets, 0, 0));
    }

    private static class WarningBanner extends TextLabel {
	private static final long serialVersionUID = 1L;
	public WarningBanner(InputDialogPanel panel, UiBundle.Key text) {
	    super(panel, text);
	}
	public WarningBanner(InputDialogPanel panel, UiBundle.MessageFormatArgs text) {
	    super(panel, text);
	}
	public WarningBanner(InputDialogPanel panel, String text) {
	    super(panel, text);
	}
	/**
	 * JLabel HTML ignores plain newlines, so each "\n" becomes "<br>" to keep line breaks, inside
	 * bold dark-red markup.
	 */
	@Override protected String format(String text) {
	    return "<html><font color='#993333'><b>" + text.replace("\n", "<br>") + "</b></font></html>";
	}
    }

    public void addWarningBanner(String text) {
	addWarningBanner(new WarningBanner(this, text));
    }
    
    public void addWarningBanner(UiBundle.Key text) {
	addWarningBanner(new WarningBanner(this, text));
    }
    
    public void addWarningBanner(UiBundle.MessageFormatArgs text) {
	addWarningBanner(new WarningBanner(this, text));
    }
    
    private void addWarningBanner(WarningBanner text) {
	// A blank row goes before the banner. A null listener means the banner never has a help
	// button.
	addVerticalGap();
	addWarningMessage(text, null);
    }

    /**
     * Depth-first search with an explicit stack over all nested containers. It returns the first
     * JLabel whose labelFor is the same object as component, or null. The children of labels are
     * never searched.
     */
    public JLabel findLabelForField(Component component) {
	Stack<Container> containers = new Stack<>();
	containers.add(this);
	for(; !containers.isEmpty();) {
	    Container container = containers.pop();
	    for(Component comp : container.getComponents()) {
		if(comp instanceof JLabel) {
		    if(((JLabel)comp).getLabelFor() == component)
			return (JLabel)comp;
		}
		else if(comp instanceof Container)
		    containers.add((Container)comp);
	    }
	}
	return null;
    }

    public void enableAllInputs(boolean enable) {
	enableInput(this, enable);
    }

    public void enableInput(Component component, boolean enabled) {
	// Labels bound to a field are skipped here. They follow their field through findLabelForField,
	// so enabling the field also sets its label.
	boolean doSet = !(component instanceof JLabel) || ((JLabel)component).getLabelFor() == null;
	if(doSet) {
	    // Subclasses may override the state per component, and the overridden value is the one
	    // passed on to children.
	    enabled = isFieldEditable(component, enabled);
	    // For a scroll pane, the viewed component is switched rather than the pane, and its
	    // children are not recursed into.
	    if(component instanceof JScrollPane)
		((JScrollPane)component).getViewport().getView().setEnabled(enabled);
	    else
		component.setEnabled(enabled);
	    // Searches the whole panel for each component visited, so the cost grows with the size of
	    // the tree.
	    JLabel labelFor = findLabelForField(component);
	    if(labelFor != null)
		labelFor.setEnabled(enabled);
	    if(component instanceof Container && !(component instanceof JScrollPane)) {
		Container container = (Container)component;
		for(Component comp : container.getComponents()) {
		    enableInput(comp, enabled);
		}
	    }
	}
    }
    
    /**
     * Hook that returns the requested state unchanged. Subclasses override it to keep particular
     * fields disabled or enabled.
     */
    protected boolean isFieldEditable(Component component, boolean defaultEditable) {
	return defaultEditable;
    }
    
    /**
     * Text fields are toggled editable rather than disabled, so their text stays readable and
     * selectable. Labels and panels are left alone. Any other component, a scroll pane included,
     * goes through enableInput, which also sets its bound label.
     */
    private void makeInputEditable(Component component, boolean editable) {
	if(component instanceof JTextField)
	    ((JTextField)component).setEditable(editable);
	else if(!(component instanceof JLabel || (component instanceof JPanel)))
	    enableInput(component, editable);
    }
    
    public void makeAllInputsEditable(boolean editable) {
	Stack<Container> containers = new Stack<>();
	containers.add(this);
	for(; !containers.isEmpty();) {
	    Container container = containers.pop();
	    for(Component comp : container.getComponents()) {
		makeInputEditable(comp, editable);
		// Scroll panes are not descended into, because makeInputEditable already handled their
		// view through enableInput.
		if(comp instanceof Container && !(comp instanceof JScrollPane))
		    containers.add((Container)comp);
	    }
	}
    }

    /**
     * Returns true by default, so a panel that does no checks accepts the logic.
     */
    public boolean okay(Logic logic) {
	return true;
    }

    /**
     * No-op hook called with the tab's selected state.
     */
    public void setTabSelected(boolean tabSelected) {
    }
}
