package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.ui.components.DateTimePicker;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.NetworkAddressField;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiDialog;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;
import javax.swing.text.JTextComponent;

/**
 * A base class for creating / editing input information.
 */
public abstract class InputDialog extends UiDialog {

   private static final long serialVersionUID = 1L;

   private static final Log LOG = Log.makeLog();

   private boolean okOnEnter = false;

   private String inputBorderTitle;

   private List<InputDialogPanel> tabPanels;

   private JTabbedPane tabPane;

   private boolean okPressed = false;

   protected JButton okButton;

   protected JButton cancelButton;

   protected JPanel buttonPanel;

   /**
    * Constructs a dialog.
    *
    * @param owner the owner frame for this dialog.
    * @param title the title for this dialog.
    * @param inputBorderTitle the title for the outside border of the input
    *           panel.
    */
   public InputDialog(UiFrame owner, String title, String inputBorderTitle) {

      // Closing via the window frame must release locks like cancel does, so the default close is
      // disabled and the listener below releases and disposes.
      super(owner, title, true);
      this.inputBorderTitle = inputBorderTitle;

      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {

            // Locks are released before dispose so a frame-closed dialog never leaves locks held.
            releaseLocks();
            dispose();
         }
      });
   }

   /**
    * Constructs a dialog.
    *
    * @param owner the owner frame for this dialog.
    * @param title the title for this dialog.
    * @param inputBorderTitle the title for the outside border of the input
    *           panel.
    */
   public InputDialog(UiFrame owner, MessageFormatArgs title, String inputBorderTitle) {

      // Same close handling as the String-title constructor; keep the two in step.
      super(owner, title, true);
      this.inputBorderTitle = inputBorderTitle;

      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {

            releaseLocks();
            dispose();
         }
      });
   }

   /**
    * Constructs a dialog.
    *
    * @param owner the owner frame for this dialog.
    * @param title the title for this dialog.
    * @param inputBorderTitle the title for the outside border of the input
    *           panel.
    */
   public InputDialog(UiFrame owner, Key title, String inputBorderTitle) {

      this(owner, title.noArgs(), inputBorderTitle);
   }

   /**
    * Constructs a dialog.
    *
    * @param owner the owner dialog for this dialog.
    * @param title the title for this dialog.
    * @param inputBorderTitle the title for the outside border of the input
    *           panel.
    */
   public InputDialog(UiDialog owner, String title, String inputBorderTitle) {

      // A dialog owner gives the same modal, lock-releasing close handling as a frame owner.
      super(owner, title, true);
      this.inputBorderTitle = inputBorderTitle;

      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {

            releaseLocks();
            dispose();
         }
      });
   }

   /**
    * Constructs a dialog.
    *
    * @param owner the owner dialog for this dialog.
    * @param title the title for this dialog.
    * @param inputBorderTitle the title for the outside border of the input
    *           panel.
    */
   public InputDialog(UiDialog owner, MessageFormatArgs title, String inputBorderTitle) {

      // Same close handling as the other constructors; keep all of them in step.
      super(owner, title, true);
      this.inputBorderTitle = inputBorderTitle;

      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {

            releaseLocks();
            dispose();
         }
      });
   }

   /**
    * Constructs a dialog.
    *
    * @param owner the owner dialog for this dialog.
    * @param title the title for this dialog.
    * @param inputBorderTitle the title for the outside border of the input
   * panel.
    */
   public InputDialog(UiDialog owner, Key title, String inputBorderTitle) {

      this(owner, title.noArgs(), inputBorderTitle);
   }

   /**
    * Initialises the dialog.  Note that a series of protected methods are defined
    * to collect the model data, the panel layout and the dialog content.  These
    * methods are called inside this dialog initialise method but can be overridden
    * by subclasses.  Default implementations are provided for all these methods.
    * <ul>
    *   <li>{@link #populateInputPanel(InputDialogPanel)} - Fill all input field data into the panel for display.  Subclasses must implement this.</li>
    *   <li>{@link #getInputPanels()} - Returns a list of panels to populate in the dialog.  By default this returns one panel to use for all input.  This is a 1-tabbed dialog window.</li>
    *   <li>{@link #getButtonPanel()} - Returns the panel containing the OK (and optional Cancel) buttons.</li>
    * </ul>
    */
   protected void initialise() {

      // Builds the content, sizes and centres the dialog, then binds Escape to cancel and Enter to
      // enterPressed for the whole focused window. Any failure is rethrown as an Error, so a
      // subclass that cannot populate its panels fails loudly instead of showing a half-built
      // dialog.
      try {
         final Container content = getContentPanel();
         setContentPane(content);
         setSizeAndLocation();

         // The key bindings are added only when the content pane is a JComponent; getContentPanel
         // always returns a JPanel, so they are always bound here.
         if (content instanceof JComponent) {
            ((JComponent)content).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "docancel");
            ((JComponent)content).getActionMap().put("docancel", new AbstractAction("docancel") {
               @Override
               public void actionPerformed(ActionEvent evt) {
                  cancel();
               }
            });

            ((JComponent)content).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "doEnterPressed");
            ((JComponent)content).getActionMap().put("doEnterPressed", new AbstractAction("doEnterPressed") {
               @Override
               public void actionPerformed(ActionEvent evt) {
                  enterPressed();
               }
            });
         }

         // With OK-on-Enter set, OK takes the focus so Enter goes straight to it.
         if (okOnEnter && okButton != null) {
            okButton.requestFocusInWindow();
         }

      } catch (Exception x) {
         throw new Error("Error initialising dialog", x);
      }
   }

   private void setSizeAndLocation() {

      // Only explicitly set limits are kept; the sizes Swing reports when none are set are
      // ignored.
      Dimension minSize = isMinimumSizeSet() ? getMinimumSize() : null;
      Dimension maxSize = isMaximumSizeSet() ? getMaximumSize() : null;

      // The first pack computes the preferred size, which becomes the minimum or raises a smaller
      // explicit minimum. For example, a set minimum of 300x100 with a preferred size of 400x80
      // gives 400x100.
      pack();
      Dimension preferredSize = getPreferredSize();
      if (minSize == null) {
         minSize = preferredSize;

      } else {
         minSize = new Dimension(
               Math.max(minSize.width, preferredSize.width),
               Math.max(minSize.height, preferredSize.height)
         );
      }

      // A maximum set below the resulting minimum caps the minimum, and the window is then sized
      // explicitly, because pack alone would grow it back to the preferred size.
      boolean resize = false;
      if (maxSize != null) {
         if (minSize.width > maxSize.width) {
            minSize.width = maxSize.width;
            resize = true;
         }

         if (minSize.height > maxSize.height) {
            minSize.height = maxSize.height;
            resize = true;
         }
      }
      setMinimumSize(minSize);
      // Packed again so the new minimum is applied before positioning.
      pack();

      if (resize) {
         setSize(minSize);
      }

      setLocationRelativeTo(getOwner());
   }

   @Override
   public void update() {

      // Re-sizes and re-centres after a content update, since the preferred size may have changed.
      super.update();
      setSizeAndLocation();
   }

   private Container getContentPanel() throws Exception {

      // At least one panel is required. One panel is shown directly; two or more go in a tab pane,
      // and each of those tabs must have a non-empty name.
      tabPanels = getInputPanels();

      JPanel panel = new JPanel(new BorderLayout());

      if (tabPanels == null || tabPanels.isEmpty()) {
         throw new IllegalArgumentException("getInputPanels should not return null/empty set");

      } else if (tabPanels.size() == 1) {
         panel.add(tabPanels.get(0), BorderLayout.CENTER);

      } else {
         tabPane = new JTabbedPane();
         for (InputDialogPanel tab : tabPanels) {
            String title = tab.getTabName();
            if (StringUtil.isEmpty(title)) {
               throw new IllegalArgumentException("Tab panels in multi-tabbed dialog must have a name");
            }
            tabPane.add(title, tab);
         }
         // Tells every panel whether it is the selected tab, matching by list position, which
         // lines up with tab index because tabs were added in list order.
         tabPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
               int selectedIndex = tabPane.getSelectedIndex();
               int i = 0;
               for (InputDialogPanel tab : tabPanels) {
                  tab.setTabSelected(i++ == selectedIndex);
               }
            }
         });
         // When the dialog closes, every tab is marked unselected so no panel still counts itself
         // active.
         addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
               for (InputDialogPanel tab : tabPanels) {
                  tab.setTabSelected(false);
               }
            }
         });

         // The header and footer hooks go above and below the tab pane, and the tab pane takes all
         // the spare space.
         InputDialogPanel tabsPanel = new InputDialogPanel(this, null, null);
         populateTabsHeader(tabsPanel);
         tabsPanel.addComponent(tabPane, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
         populateTabsFooter(tabsPanel);
         panel.add(tabsPanel, BorderLayout.CENTER);
      }
      // The button panel is built last, so okButton is set before initialise checks it for focus.
      panel.add(getButtonPanel(), BorderLayout.SOUTH);

      return panel;
   }

   protected void populateTabsHeader(InputDialogPanel panel) {
   }

   protected void populateTabsFooter(InputDialogPanel panel) {
   }

   public void setTab(InputDialogPanel tab) {

      // Only valid for multi-tab dialogs; tabPane is null for a single panel.
      assert(tabPane != null);
      tabPane.setSelectedComponent(tab);
   }

   public void error(Throwable x) {

      ui.error(x);
   }

   /**
    * Shows an error message.
    *
    * @param tab the tab to select to correct the error, can be null.
    * @param title the dialog title.
    * @param msg the message to display.
    * @return always false.  Prefix calls with return to propagate failure.
    */
   public boolean errorBox(InputDialogPanel tab, String title, String msg) {

      // The tab is switched only in a tabbed dialog, so a tab passed to a single-panel dialog is
      // ignored.
      if (tab != null && tabPane != null) {
         setTab(tab);
      }
      ErrorBox.show(this, title, msg);
      return false;
   }

   /**
    * Shows an error message.
    *
    * @param tab the tab to select to correct the error, can be null.
    * @param title the dialog title.
    * @param msg the message to display.
    * @return always false.  Prefix calls with return to propagate failure.
    */
   public boolean errorBox(InputDialogPanel tab, Key title, Key msg) {

      return errorBox(tab, ui.getString(title), ui.getString(msg));
   }

   /**
    * Shows an error message.
    *
    * @param tab the tab to select to correct the error, can be null.
    * @param title the dialog title.
    * @param msg the message to display, in resource bundle, with {0}, {1} etc. entries for inserting
    * @param args the arguments to this string.
    * @return always false.  Prefix calls with return to propagate failure.
    */
   public boolean errorBox(InputDialogPanel tab, Key title, Key msg, Object... args) {

      return errorBox(tab, ui.getString(title), ui.formatString(msg, args));
   }

   /**
    * Returns the results of asking a question.
    * The default is to ask using a JOptionPane with yes/no.
    *
    * @param tab the optional tab for this question; unused by this default implementation.
    * @param title the title of the question.
    * @param msg the exact question.
    * @return true if the question was answered positively (eg yes).
    */
   public boolean confirm(InputDialogPanel tab, String title, String msg) {

      // Only an explicit Yes counts; No and closing the box both return false.
      return
            JOptionPane.showConfirmDialog(
                  this, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
            )
            ==
            JOptionPane.YES_OPTION;
   }

   /**
    * Returns the list of panels to display on this dialog.
    * The default is a single 1-tab section for creating the input.
    *
    * @return the list of panels to display on this dialog.
    * @throws Exception
    */
   protected List<InputDialogPanel> getInputPanels() throws Exception {

      // By default a single panel with the border title is used, so a single panel needs no tab
      // name.
      InputDialogPanel inputPanel = new InputDialogPanel(this, null, inputBorderTitle);
      populateInputPanel(inputPanel);

      return Collections.singletonList(inputPanel);
   }

   protected abstract void populateInputPanel(InputDialogPanel panel) throws Exception;

   protected Component getButtonPanel() {

      // okButton and cancelButton are set as a side effect here, and either create method may
      // return null to leave out that button.
      buttonPanel = new JPanel(new BorderLayout());
      JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

      if ((okButton = createOkayButton()) != null) {
         rightPanel.add(okButton);
      }
      if ((cancelButton = createCancelButton()) != null) {
         rightPanel.add(cancelButton);
      }
      buttonPanel.add(rightPanel, BorderLayout.EAST);

      return buttonPanel;
   }

   protected UiButton createOkayButton() {

      return createOkayButton(Key.OkButtonText);
   }

   protected UiButton createOkayButton(Key text) {

      // With no ui available, fixed English labels are used instead of the resource key.
      UiButton btn = ui == null ? new UiButton(this, "OK") : new UiButton(this, text);
      btn.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            okPressed();
         }
      });
      return btn;
   }

   protected UiButton createCancelButton() {

      return createCancelButton(Key.CancelButtonText);
   }

   protected UiButton createCancelButton(Key text) {

      UiButton btn = ui == null ? new UiButton(this, "Cancel") : new UiButton(this, text);
      btn.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            cancel();
         }
      });
      return btn;
   }

   /**
    * Sets whether or not to press the ok button on enter.
    * This is false by default.
    *
    * @param oke true to interpret enter as an ok.
    */
   public void setOkOnEnter(boolean oke) {

      okOnEnter = oke;
   }

   private void enterPressed() {

      if (okOnEnter) {
         // Enter only triggers OK when setOkOnEnter(true) has been called; otherwise it is
         // ignored.
         okPressed();
      }
   }

   protected void okPressed() {

      // Exceptions from okay are shown to the user and the dialog stays open. okay is expected to
      // call close(true) itself when it succeeds.
      try {
         okay();

      } catch (Exception x) {

         ui.error(x);
      }
   }

   protected abstract void okay() throws Exception;

   public boolean wasOkPressed() { return okPressed; }

   protected void cancel() {

      close(false);
   }

   protected void close(boolean ok) {

      // The result flag is set before hiding so wasOkPressed is correct once the modal open()
      // returns.
      this.okPressed = ok;
      setVisible(false);
      dispose();
   }

   public void open() {

      setVisible(true);
   }

   /**
    * @deprecated
    */
   @SuppressWarnings("deprecation")
   @Override
   @Deprecated
   public void setVisible(boolean b) {

      /* If opening, first aquire locks before opening */
      if (b) {
         // If the locks cannot be obtained, the dialog is never shown, and open() returns at once.
         if (obtainLocks()) {
            super.setVisible(b);
         }

      } else {
         // On hide, locks are released after the dialog is no longer visible. Locks can be
         // released more than once, here and in windowClosing, so releaseLocks must tolerate
         // repeat calls.
         super.setVisible(b);

         /* If closing, release locks after closing */
         releaseLocks();
      }
   }

   /**
    * Tries to aquire other objects required to enter this dialog.
    * This default implementation does nothing - always returns success.
    *
    * @return true if all required locks were aquired.
    *         If not all were aquired, they will not be retained after this method.
    */
   public boolean obtainLocks() {

      return true;
   }

   /**
    * Releases any reqired locks on objects during editing.
    * This method always succeeds.
    */
   public void releaseLocks() {
   }

   /**
    * Trims the text and returns null if the string is empty.
    *
    * @param text the value to trim.
    * @return the trimmed string or null if zero-length.
    */
   public static String trimAndNull(String text) {
      // A null text throws NullPointerException; whitespace-only input gives null.
      text = text.trim();
      if (text.length() == 0) return null;
      return text;
   }

   public static String trimAndNull(JTextComponent textComponent) {
      return trimAndNull(textComponent.getText());
   }

   protected String browse(String title, FileFilter fileFilter, String path) {
      return browse(title, fileFilter, path, JFileChooser.FILES_ONLY);
   }

   /**
    * Shows a file chooser and returns the path of the selected file in it.
    * The current directory is updated in the Ui singleton so this persists between calls.
    *
    * @param title the title of the browser dialog.
    * @param fileFilter the file filter used to filter the displayed files.  Can be null for no filter.
    * @param path the initial path; if it exists, the chooser opens in its parent directory.
    * @param fileSelectionMode either <em>JFileChooser.FILES_ONLY</em>, <em>JFileChooser.DIRECTORIES_ONLY</em> or <em>JFileChooser.FILES_AND_DIRECTORIES</em>
    * @return the path selected or, if none selected, the input path.
    */
   public String browse(String title, FileFilter fileFilter, String path, int fileSelectionMode) {
      JFileChooser chooser;
      // An existing path opens the chooser in that path's parent directory; otherwise it opens in
      // the last directory used.
      if (path != null && new File(path).exists())
         chooser = new JFileChooser(new File(path).getParentFile());
      else
         chooser = new JFileChooser(Ui.fileChooserDir);
      chooser.setFileSelectionMode(fileSelectionMode);
      chooser.setFileView(new FileView() {
         @Override
         public Boolean isTraversable(File f) {
            // Zip files are never browsed into as folders, so they can be chosen as files.
            if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
               LOG.trace("Forcing isTraversable=false for %s", f.getPath());
               return false;
            }
            return super.isTraversable(f);
         }
      });
      if (fileFilter != null) {
         chooser.setFileFilter(fileFilter);
      }
      chooser.setDialogTitle(title);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         File selectedFile = chooser.getSelectedFile();
         path = selectedFile.getPath();
      }
      // The last directory is kept even on cancel, so the next browse starts from where the user
      // last was.
      Ui.fileChooserDir = chooser.getCurrentDirectory();
      return path;
   }

   /**
    * Adds listeners to make the passed fields generate the OK action when <code>ENTER</code> is pressed.
    *
    * @param fields the fields to add the listeners to.
    */
   protected void addReturnToOkay(Component... fields) {

      KeyAdapter adapter = new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent evt) {
            // Pressing Enter in these fields triggers OK whatever the okOnEnter setting.
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
               okPressed();
            }
         }
      };

      for (Component field : fields) {
         field.addKeyListener(adapter);
      }
   }

   /**
    * Converts the passed string into an integer. Returns <code>null</code> if the string is <code>null</code> or has a length of zero.
    * Throws <code>NumberFormatException</code> if the string contains invalid characters.
    *
    * @param str
    * @return the generated integer
    */
   public Integer toInteger(String str) {

      // Empty text gives null, and values outside the int range throw NumberFormatException.
      return StringUtil.isEmpty(str) ? null : Integer.parseInt(str);
   }

   /**
    * Converts the value in a text field into bytes.
    * Using the rules in {@link FormatUtil#stringToBytes}. Returns <code>null</code> if the field value is <code>null</code> or has a length of zero.
    * Throws <code>NumberFormatException</code> if the string contains invalid characters.
    *
    * @param field
    * @return the generated bytes
    */
   public Long toBytes(JTextField field) {

      String fieldValue = InputDialog.trimAndNull(field);
      return fieldValue == null ? null : FormatUtil.stringToBytes(fieldValue);
   }

   /**
    * Checks that the field value is a valid byte count.
    * If the field is in an input tab, use the tab argument to select that tab.
    * If the input is invalid, displays an error message.
    *
    * @param tab
    * @param tf
    * @param allowNull
    * @param min
    * @param max
    * @param fieldName
    * @return <code>true</code> if the field value is valid.
    */
   public boolean validateBytes(InputDialogPanel tab, JTextField tf, boolean allowNull, Long min, Long max, String fieldName) {

      try {
         // Any parse failure, including an unexpected exception, is shown as a generic unit-format
         // message.
         Long bytes = toBytes(tf);
         return validateBytes(tab, bytes, allowNull, min, max, fieldName);

      } catch (Throwable t) {
         LOG.error("Error parsing byte value '%s'", tf.getText());
         errorBox(
               tab,
               fieldName,
               String.format("Please enter a value in bytes, Mb, Gb or Tb")
         );
         return false;
      }
   }

   /**
    * Checks that the field value is a valid byte count.
    * If the field is in an input tab, use the tab argument to select that tab.
    * If the input is invalid, displays an error message.
    *
    * @param tab
    * @param bytes
    * @param allowNull
    * @param min
    * @param max
    * @param fieldName
    * @return <code>true</code> if the input value is valid.
    */
   public boolean validateBytes(InputDialogPanel tab, Long bytes, boolean allowNull, Long min, Long max, String fieldName) {

      boolean ok = false;

      try {
         // The message chosen depends on which bounds are given: none, only a minimum, only a
         // maximum, or both.
         if (isValidLong(bytes, allowNull, min, max)) {
            ok = true;
         } else if (max == null && min == null) {
            errorBox(
                  tab,
                  fieldName,
                  String.format("Please enter a value for %s in bytes, Mb, Gb or Tb", fieldName)
            );
         } else if (max == null) {
            errorBox(
                  tab,
                  fieldName,
                  String.format("Please enter a value for %s of no less than %s", fieldName, FormatUtil.bytesToShortString(min))
            );
         } else if (min == null) {
            errorBox(
                  tab,
                  fieldName,
                  String.format("Please enter a value for %s no greater than %s", fieldName, FormatUtil.bytesToShortString(max))
            );
         } else {
            errorBox(
                  tab,
                  fieldName,
                  String.format(
                        "Please enter a value for %s between %s and %s",
                        fieldName,
                        FormatUtil.bytesToShortString(min),
                        FormatUtil.bytesToShortString(max)
                  )
            );
         }
      } catch (Throwable t) {
         LOG.error("Error parsing byte value '%s'", bytes);
         errorBox(
               tab,
               fieldName,
               String.format("Please enter a value in bytes, Mb, Gb or Tb")
         );
      }
      return ok;
   }

   public boolean validateHexInteger(InputDialogPanel tab, JTextField tf, boolean allowNull, int min, int max, String fieldName) {

      boolean ok;
      // More than 8 hex digits is rejected before parsing. The value is parsed as a long and
      // narrowed, so values from 80000000 up become negative ints; for example, ffffffff becomes
      // -1.
      String text = tf.getText().trim();
      if (StringUtil.isEmpty(text)) {
         ok = allowNull;
      } else {
         try {
            if (text.length() > 8) {
               ok = false;
            } else {
               int value = (int)Long.parseLong(text, 16);
               ok = value >= min && value <= max;
            }
         } catch (NumberFormatException x) {
            ok = false;
         }
      }

      if (!ok) {
         // Full int bounds give a message with no range; otherwise the bounds are shown as 8-digit
         // hex.
         if (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE) {
            errorBox(
                  tab,
                  fieldName,
                  String.format("Please enter a %s value in hex", fieldName)
            );
         } else {
            errorBox(
                  tab,
                  fieldName,
                  String.format(
                        "Please enter a %s value in hex of between %08x and %08x",
                        fieldName,
                        min,
                        max
                  )
            );
         }
      }

      return ok;
   }

   /**
    * Validates entry field content as a signed 32 bit integer.
    * If the entered value is invalid and error message is displayed.
    * If the field is in an input tab, use the tab argument to select that tab.
    * @param allowNull
    * @param min
    * @param max
    * @return <code>true</code> if the field value was successfully validated as an integer.
    */
   public boolean validateInteger(InputDialogPanel tab, JTextField tf, boolean allowNull, int min, int max, String fieldName) {
      return validateInteger(tab, tf.getText(), allowNull, min, max, fieldName);
   }

   /**
    * Validates a text value as a signed 32 bit integer.
    * If the entered value is invalid and error message is displayed.
    * If the field is in an input tab, use the tab argument to select that tab.
    * @param allowNull
    * @param min
    * @param max
    * @return <code>true</code> if the field value was successfully validated as an integer.
    */
   public boolean validateInteger(InputDialogPanel tab, String text, boolean allowNull, int min, int max, String fieldName) {

      boolean ok = isValidInteger(text, allowNull, min, max);
      if (!ok) {
         // With no upper bound only the minimum is shown. Empty text that is not allowed gets the
         // same range message.
         if (max == Integer.MAX_VALUE) {
            errorBox(
                  tab,
                  fieldName,
                  String.format(
                        "Please enter a %s value of no less than %d",
                        fieldName,
                        min
                  )
            );
         } else {
            errorBox(
                  tab,
                  fieldName,
                  String.format(
                        "Please enter a %s value of between %d and %d",
                        fieldName,
                        min,
                        max
                  )
            );
         }
      }

      return ok;
   }

   /**
    * Validates entered text field value as a non-empty signed 32 bit integer in the specified range.
    * This method does not display error messages or change input focus.
    * @param text the entered value from a field.
    * @param allowNull true if the field can be null.  If empty, the result is true.  If false, result is false.
    * @param min the minimum value to accept.
    * @param max the maximum value to accept.
    * @return <code>true</code> if the field value was successfully validated.
    */
   public static boolean isValidInteger(String text, boolean allowNull, int min, int max) {

      boolean ok = true;
      // Empty text is valid only when allowNull is set. Text is checked with StringUtil.isInteger
      // before Integer.parseInt is called.
      if (StringUtil.isEmpty(text)) {
         if (!allowNull) {
            return false;
         }

      } else {
         ok = StringUtil.isInteger(text);
         if (ok) {
            int value = Integer.parseInt(text);
            ok = value >= min && value <= max;
         }
      }

      return ok;
   }

   /**
    * Validates bytes in range.
    * @param value the value to test.
    * @param allowNull true if null is allowed as <em>value</em>.
    * @param min the minimum value (inclusive).
    * @param max the maximum value (inclusive).
    * @return <code>true</code> if the value is in range.
    */
   public static boolean isValidLong(Long value, boolean allowNull, Long min, Long max) {

      boolean ok = true;
      if (value == null) {
         if (!allowNull) {
            return false;
         }

      } else {
         // A null bound leaves that side unchecked; both bounds are inclusive.
         ok = (min == null || value >= min) && (max == null || value <= max);
      }

      return ok;
   }

   /**
    * Generic field validation code and error display dialog.
    * Displays an error message if the passed field's content has zero length, trimmed.
    * @param tab the tab the tf is rendered in, or null for no tab.
    * @param tf
    * @param allowNull true if the field can be empty.
    * @param fieldName the name of the field for use in error messages.
    * @return <code>true</code> if the field value was successfully validated.
    */
   public boolean validate(InputDialogPanel tab, JTextField tf, boolean allowNull, String fieldName) {
      return validate(tab, tf.getText(), allowNull, fieldName);
   }

   public boolean validate(InputDialogPanel tab, JTextField tf, boolean allowNull, Key fieldName) {
      return validate(tab, tf.getText(), allowNull, fieldName);
   }

   public boolean validate(InputDialogPanel tab, String text, boolean allowNull, String fieldName) {

      // Whether text counts as empty is decided by StringUtil.isNotEmpty, not by trimming here.
      boolean ok = allowNull || StringUtil.isNotEmpty(text);

      if (!ok) {
         errorBox(
               tab, fieldName, ui.formatString(Key.FieldInvalidMessage, fieldName)
         );
      }

      return ok;
   }

   public boolean validate(InputDialogPanel tab, String text, boolean allowNull, Key fieldName) {

      return validate(tab, text, allowNull, ui.getString(fieldName));
   }

   public boolean validate(InputDialogPanel tab, NetworkAddressField field, boolean allowNull, boolean ipOnly, String fieldName) {

      // A port is required only when a host is given; with no host and allowNull set, an empty
      // port is accepted but a port that is present must still be valid.
      boolean requirePort = true;
      if (!field.isHostSet()) {
         if (!allowNull) {
            errorBox(tab, fieldName, String.format("Please enter a %s", fieldName));

            return false;

         } else {
            requirePort = false;
         }

      } else if (ipOnly && !field.isValidIpAddress()) {
         errorBox(tab, fieldName, String.format("Please enter a valid IP Address for %s", fieldName));

         return false;
      }

      if (field.hasPortField()) {
         // The port must be from 1025 to 65535.
         if (!validateInteger(tab, field.getPortString(), requirePort, 1025, 65535, fieldName + " port")) {
            return false;
         }
      }

      return true;
   }

   public boolean validate(InputDialogPanel tab, DateTimePicker field, boolean allowNull, String fieldName) {

      if (!allowNull && field.getDateTime() == null) {
         errorBox(tab, fieldName, String.format("Please enter a value for the %s", fieldName));

         return false;
      }

      return true;
   }

   /**
    * Verifies that a maximum size / quota field is at least as large as the current usage.
    *
    * @param tab the tab the max size value is on (can be null).
    * @param name the name of the field; used for error messages only.
    * @param field the field to verify.
    * @param min the minimum value allowed in the field.
          * @return true if the minimum size check is ok - the value is at least the minimum.
    */
   public boolean validateMaxField(InputDialogPanel tab, String name, JTextField field, long min) {
      // An empty field gives null, which is passed to stringToBytes as it is.
      String fieldValue = trimAndNull(field);
      try {
         long bytes = FormatUtil.stringToBytes(fieldValue);
         if (bytes >= min) {
            return true;
         }

         errorBox(tab, name, "The " + name + " size must be at least as large as the bytes currently being used: " + FormatUtil.bytesToString(min));

      } catch (NumberFormatException nx) {
         errorBox(tab, name, name + ": Cannot understand the value '" + fieldValue + "'");
      }
      return false;
   }

}
