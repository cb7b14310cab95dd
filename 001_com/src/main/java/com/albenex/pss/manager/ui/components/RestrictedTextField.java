package com.albenex.pss.manager.ui.components;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A JTextField based class for limiting the input character set as well as 
 * validating the data.
 */
public class RestrictedTextField 
  extends JTextField {
  
  private static final long serialVersionUID = 1L;
  private static final Log LOG = Log.makeLog();
  private static final String DIGITS = "0123456789";
  private String acceptableChars;
  private Integer maxLength;
  
  public RestrictedTextField(String text, 
                             int columns, 
                             String acceptableChars, 
                             Integer maxLength) {
    super(text, columns);
    this.acceptableChars = acceptableChars;
    this.maxLength = maxLength;
    addFilter();
  }
  
  /**
   * Build a pre-set field that only allows positive integers.
   */
  public static RestrictedTextField positiveIntegerField(String text, int columns, Integer maxLength) {
    return new RestrictedTextField(text, columns, DIGITS, maxLength);
  }
  
  /**
   * Add a filter so that we don't have to use keyboard events.
   */
  private void addFilter() {
    ((AbstractDocument)getDocument()).setDocumentFilter(new NumericDocumentFilter());
  }

  
  private class NumericDocumentFilter extends DocumentFilter {
      @Override
      public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        if ((string != null) && (validateString(string, 0))) {
          super.insertString(fb, offset, string, attr);
        }
      }

      @Override
      public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        if ((text != null) && (validateString(text, length))) {
          super.replace(fb, offset, length, text, attrs);
        }
      }

      private boolean validateString(String string, int replacingLength) {
        // Check length
        if ((maxLength != null) &&
            ((string.length() + getText().length()) - replacingLength > (maxLength))) {
          Toolkit.getDefaultToolkit().beep();
          return false;
        }
        
        // Check for acceptable characters
        if (acceptableChars != null) {
          for (char c: string.toCharArray()) {
            if (acceptableChars.indexOf(c) == -1) {
              Toolkit.getDefaultToolkit().beep();
              return false;
            }
          }  
        }
        
        return true;
      }
  }
  
  /**
   * Assumes integer, return true if valid, otherwise false (for incorrect
   * format, out of range).
   */
  public boolean validateInteger(boolean allowEmpty,
                                 Integer minValue,
                                 Integer maxValue) {
    String text = getText();
    try {
      Integer value = parseInteger();
      if (value == null) {
        return allowEmpty; 
      }
      
      return (minValue == null || value >= minValue) &&
             (maxValue == null || value <= maxValue);
    } catch (NumberFormatException nx) {
      LOG.error(nx, "Error parsing as integer: '%s'", text);
    }
    
    return false;
  }
  
  /**
   * Assumes an integer, in case the field is empty, returns NULL.
   */
  public Integer parseInteger() {
    String text = getText();
    if (StringUtil.isEmpty(text)) {
      return null;
    }
    return Integer.parseInt(text);
  }
}
