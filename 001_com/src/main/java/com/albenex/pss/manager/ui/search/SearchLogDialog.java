/*
 * Lets the user edit a LogSearchTerms object: it preloads the inputs from the terms and writes the
 * edited values back into that same object when OK succeeds. Criteria that the terms mark as fixed
 * are shown as info rows instead of inputs. The time range combo controls the From and To rows:
 * dateRangeChanged enables their combos, and startChanged and endChanged then enable each date
 * picker. okay() turns the range choice into start and end dates and validates them. On any
 * failure it returns with the dialog still open and nothing stored; otherwise it copies every
 * input into the terms and closes, after which getSearchTerms returns them.
 */
package com.albenex.pss.manager.ui.search;

import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.search.LogSearchTerms;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.Selectables;
import com.albenex.pss.manager.ui.components.DateTimePicker;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiFrame;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchLogDialog extends InputDialog {
  private static final long serialVersionUID = 1L;
  /**
   * The caller's object itself, not a copy; okay() changes it in place through its setters.
   */
  private LogSearchTerms terms;
  /**
   * Relative or custom range choice; its selection decides which date inputs are active and how
   * okay() derives the dates.
   */
  private Selectables<DateRange> dateRangeSelect;
  /**
   * Whether each end of a custom range is open (ANY_TIME) or pinned to the matching picker's date
   * (THIS_DATE).
   */
  private Selectables<TimeRange> startSelect;
  private Selectables<TimeRange> endSelect;
  private DateTimePicker startPicker;
  private DateTimePicker endPicker;
  /**
   * Stays null when the terms fix the device, because no device combo is built then; okay() checks
   * for that.
   */
  private Selectables<DeviceShim> devicesSelectionModel;
  private Selectables<EventType> eventTypeSelectionModel;
  private Selectables<AuditFilterUser> auditableUserSelectionModel;
  /**
   * Kept as fields because dateRangeChanged enables and disables them after construction.
   */
  private JComboBox<Object> startComboBox;
  private JComboBox<Object> endComboBox;
  private JTextField signatureTextField;
  private JTextField messageTextField;
  
  /**
   * Per-end choice for a custom range; the combo label comes from toString.
   */
  private enum TimeRange {
    ANY_TIME("Any time"),
    THIS_DATE("This date");
    
    private String name;
    TimeRange(String name) {
      this.name = name;
    }
    
    public String toString() {
      return name;
    }
    
    /**
     * A single list that backs the items of both the From and To combos.
     */
    public static List<TimeRange> times = CollectionUtil.list(ANY_TIME, THIS_DATE);
  }
  
  /**
   * Choices for the "Time range" combo; days holds the look-back length for the relative ranges
   * and null for ANY_TIME and ON_SPECIFIED_DATES.
   */
  public enum DateRange {
    ANY_TIME("Any Time", null),
    LAST_7_DAYS("In last 7 days", 7),
    LAST_30_DAYS("In last 30 days", 30),
    ON_SPECIFIED_DATES("Custom...", null);
    
    private String name;
    private Integer days;
    DateRange(String name, Integer days) {
      this.name = name;
      this.days = days;
    }
    
    public String toString() {
      return name;
    }
    
    /**
     * Callers should check hasDays first; okay() calls this only for LAST_7_DAYS and LAST_30_DAYS.
     */
    public Integer getDays() {
      assert days != null; // this should only be called when days specified
      return days;
    }
    
    public boolean hasDays() {
      return days != null;
    }
  }
  
  /**
   * terms is assigned before initialise() so that anything initialise triggers can read the search
   * terms.
   */
  public SearchLogDialog(UiFrame owner, LogSearchTerms logSearchTerms) throws Exception {
    super(owner, "Search " + logSearchTerms.getFixSearchDescription(), "Search terms");
    this.terms = logSearchTerms;
    initialise();
  }

  /**
   * Only meaningful after a successful OK, when okay() has copied the inputs into terms.
   */
  public LogSearchTerms getSearchTerms() {
    assert wasOkPressed();
    return terms;
  }

  @Override
  protected void populateInputPanel(InputDialogPanel panel) throws Exception {
    // Fixed criteria appear as info rows; a fixed device also stops the device combo from being
    // built further down.
    if (terms.isDeviceFixed()) {
      panel.addSelectableInfo("Device", terms.getDevice().getDisplayId(), true);
    }
    if (terms.isVideoFileFixed()) {
      panel.addSelectableInfo("Video File", terms.getVideoFileUrn(), true);
    }
    if (terms.isIncidentFixed()) {
      panel.addSelectableInfo("Incident", terms.getIncidentReference().signature, true);
    }
    if (terms.isExportFixed()) {
      panel.addSelectableInfo("Export Job", terms.getExportSignature(), true);
    }

    DateRange dateRange = terms.getDateRange();
    // The range stored in the terms is preselected.
    dateRangeSelect = new Selectables<DateRange>(null, DateRange.values(), dateRange);
    JComboBox<Object> dateRangeComboBox = new JComboBox<>(dateRangeSelect);
    dateRangeComboBox.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        SearchLogDialog.this.dateRangeChanged();
      }
    });
    panel.addInput("Time range", dateRangeComboBox);
    
    // With no stored start date the From row defaults to ANY_TIME with an empty picker; a stored
    // date selects THIS_DATE and prefills the picker.
    TimeRange startSelection = TimeRange.ANY_TIME;
    Date startDate = null;
    if (terms.hasStartDate()) {
      startDate = terms.getStartDate();
      startSelection = TimeRange.THIS_DATE;
    }
    startSelect = new Selectables<TimeRange>(null, TimeRange.times, startSelection);
    startComboBox = new JComboBox<Object>(startSelect);
    // Combo and picker start disabled; the dateRangeChanged call further down sets their real
    // state once all four date components exist.
    startComboBox.setEnabled(false);
    startComboBox.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        SearchLogDialog.this.startChanged();
      }
    });
    startPicker = new DateTimePicker(startDate, false, true, false, false);
    startPicker.setEnabled(false);
    JPanel startBox = InputDialogPanel.NonExpandingPanel.hbox(startComboBox, startPicker);
    panel.addInput("From", startBox);
    
    TimeRange endSelection = TimeRange.ANY_TIME;
    Date endDate = null;
    if (terms.hasEndDate()) {
      endDate = terms.getEndDate();
      endSelection = TimeRange.THIS_DATE;
    }
    endSelect = new Selectables<TimeRange>(null, TimeRange.times, endSelection);
    endComboBox = new JComboBox<Object>(endSelect);
    endComboBox.setEnabled(false);
    endComboBox.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        SearchLogDialog.this.endChanged();
      }
    });
    endPicker = new DateTimePicker(endDate, false, true, false, false);
    endPicker.setEnabled(false);
    endPicker.setEnabled(endSelection == TimeRange.THIS_DATE);    // updated by dateRangeChanged when the date range is changed
    JPanel endBox = InputDialogPanel.NonExpandingPanel.hbox(endComboBox, endPicker);
    panel.addInput("To", endBox);
    
    // Must run after both date rows are built, because it touches all four date components.
    // Example: terms with ON_SPECIFIED_DATES and a start date get an enabled From combo and an
    // enabled From picker.
    dateRangeChanged();
    
    if (!terms.isDeviceFixed()) {
      // "Any device" is the no-choice entry, and the device in the terms is preselected.
      devicesSelectionModel = new Selectables<DeviceShim>("Any device", ui.getServer().getConfiguredDevices(), terms.getDevice());
      JComboBox<Object> devicesComboBox = new InputDialogPanel.NonExpandingComboBox<Object>(devicesSelectionModel);
      // The prototype string sets the combo's width, so long device names do not widen it.
      devicesComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
      // Device entries show their display id; other entries, such as the "Any device" row, keep
      // the default rendering.
      devicesComboBox.setRenderer(new DefaultListCellRenderer() {
        @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          if (value instanceof DeviceShim) {
            setText(((DeviceShim)value).getDisplayId());
          }
          return this;
        }
      });
      panel.addInput("Device", devicesComboBox);
    }
    
    EventType[] events = EventType.values();
    // Sorted with AuditEntry.eventTypeComparator, so the list is not in enum declaration order.
    Arrays.sort(events, AuditEntry.eventTypeComparator);
    eventTypeSelectionModel = new Selectables<EventType>("Any type", events, terms.getEventType());
    JComboBox<Object> eventTypeComboBox = new InputDialogPanel.NonExpandingComboBox<Object>(eventTypeSelectionModel);
    panel.addInput("Type", eventTypeComboBox);
    
    List<AuditFilterUser> auditFilterUsers = ui.getServer().getAllAuditableUsers();
    // Sorts the list returned by the server in place, by full username.
    Collections.sort(auditFilterUsers, AuditFilterUser.fullUsernameComparator);
    auditableUserSelectionModel = new Selectables<AuditFilterUser>("Any user", auditFilterUsers, terms.getAuditableUserShim());
    JComboBox<Object> auditableUserComboBox = new InputDialogPanel.NonExpandingComboBox<Object>(auditableUserSelectionModel);
    auditableUserComboBox.setRenderer(new DefaultListCellRenderer() {
      @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof AuditFilterUser) {
          setText(((AuditFilterUser)value).getFullUsername());
        }
        return this;
      }
    });
    panel.addInput("User", auditableUserComboBox);

    signatureTextField = new JTextField(terms.getSignatureOrUserText(), 24);
    panel.addInput("File/job/incident signature", signatureTextField);
    
    messageTextField = new JTextField(terms.getMessageText(), 24);
    panel.addInput("Message text", messageTextField);
  }
  
  /**
   * The From and To combos are usable only for a custom range; both pickers are then re-evaluated
   * because their state depends on the range as well as on their own combo.
   */
  private void dateRangeChanged() {
    DateRange dateRange = dateRangeSelect.getSelection();
    startComboBox.setEnabled(dateRange == DateRange.ON_SPECIFIED_DATES);
    endComboBox.setEnabled(dateRange == DateRange.ON_SPECIFIED_DATES);
    startChanged();
    endChanged();
  }
  
  /**
   * The picker is enabled only when the range is custom and From is set to THIS_DATE.
   */
  private void startChanged() {
    boolean specificDate = dateRangeSelect.getSelection() == DateRange.ON_SPECIFIED_DATES;
    boolean specificStart = startSelect.getSelection() == TimeRange.THIS_DATE;
    startPicker.setEnabled(specificDate && specificStart);
  }
  
  private void endChanged() {
    boolean specificDate = dateRangeSelect.getSelection() == DateRange.ON_SPECIFIED_DATES;
    boolean specificEnd = endSelect.getSelection() == TimeRange.THIS_DATE;
    endPicker.setEnabled(specificDate && specificEnd);
  }

  /**
   * Derives the dates from the range choice, validates them, and only then stores everything.
   * Every early return leaves the dialog open and the terms unchanged.
   */
  @Override
  protected void okay() {
    Date startDate = null;
    Date endDate = null;
    DateRange dateRange = dateRangeSelect.getSelection();
    switch (dateRange) {
    case ANY_TIME:
      break;

    case LAST_7_DAYS:
    case LAST_30_DAYS:
      // Example: for LAST_7_DAYS the start is midnight seven days before now, in the default time
      // zone; the end stays null.
      startDate = DateUtil.startOfDay(DateUtil.nDaysBefore(new Date(), dateRange.getDays(), TimeZone.getDefault(), Locale.getDefault()));
      break;
      
    case ON_SPECIFIED_DATES:
      // An end left at ANY_TIME keeps its date null, and its picker is not read.
      if (startSelect.getSelection() != TimeRange.ANY_TIME) {
        // If the picker fails validation, the return keeps the dialog open before anything is
        // stored.
        if (! validate(null, startPicker, false, "From time")) {
          return;
        }
        startDate = startPicker.getDateTime();
      }
      if (endSelect.getSelection() != TimeRange.ANY_TIME) {
        if (! validate(null, endPicker, false, "To time")) {
          return;
        }
        endDate = endPicker.getDateTime();
      }
      // Order is checked only when both ends are set; one open end skips this test.
      if ((startDate != null && endDate != null) && DateUtil.isBefore(endDate, startDate)) {
        errorBox(null, "End Date", "The End date cannot be earlier than the Start date");
        return;
      }
      break;
   
    // Reached only by a DateRange constant that has no case above.
    default:
      throw new UnsupportedOperationException("Unsupported dateRange: " + dateRange);
    }
    
    // ANY_TIME stores null for both dates, which clears any dates saved earlier.
    terms.setDateRange(dateRange);
    terms.setStartDate(startDate);
    terms.setEndDate(endDate);
    // A fixed device is left as it is; only a chosen device or the no-choice entry is stored.
    if (! terms.isDeviceFixed() && devicesSelectionModel != null) {
      terms.setDevice(devicesSelectionModel.getSelection());
    }
    terms.setEventType(eventTypeSelectionModel.getSelection());
    terms.setAuditableUserShim(auditableUserSelectionModel.getSelection());
    // Text is stored exactly as typed, with no trimming here.
    terms.setSignatureOrUserText(signatureTextField.getText());
    terms.setMessageText(messageTextField.getText());
    // Reached only after every field has been written into terms.
    close(true);
  }
}
