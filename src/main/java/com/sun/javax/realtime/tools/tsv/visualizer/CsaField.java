/*
 * A text field, read-only once built, that shows a string, a formatted decimal or a long in base
 * 10 or hex, and parses its text back. setValue(long, r) records the radix, so getValue later
 * knows whether to decode a 0x string or to parse with the number format.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.Color;
import java.awt.Toolkit;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;

class CsaField extends JTextField {
  private final int DECIMAL = 1, NUMBER = 2, TEXT = 3;
  private int type;
  private NumberFormat format; // for DECIMAL and NUMBER
  private int radix = 10;

  public CsaField() {
    type = TEXT; 
    format = NumberFormat.getNumberInstance();
    format.setGroupingUsed(false); 
    setEditable(false);
  }

  public CsaField(long value, int columns, NumberFormat f) {
    super(columns); // create a TextField with [columns] columns
    type = NUMBER;
    format = f;
    format.setGroupingUsed(false);
    setValue(value);
    setEditable(false);
  }

  public CsaField(double value, int columns, DecimalFormat f) {
    super(columns); // create a TextField with [columns] columns
    type = DECIMAL;
    // A grouping size of 100 puts a separator only every hundred digits, so none appear in
    // practice.
    f.setGroupingSize(100);
    format = f;
    setValue(value);
    setEditable(false);
  }

  public void setValue(String s) {
    setText(s);
    setBackground(Color.white);
  }

  public void setValue(double value) {
    setText(format.format(value));
    setBackground(Color.white);
  }

  public void setValue(long value) {
    setValue(value,10);
  }

  public void setValue(long value, int r) {
  
    // Only radix 16 switches to hex; any other value is shown in base 10.
    if (r == 16) { 
      radix = 16; setText("0x"+Long.toHexString(value)); 
    } else {
      radix = 10; setText(format.format(value)); 
    }
    setBackground(Color.white);
  }

  public long getValue() {
    long retVal = 0;
    String s="";
    
    try {
	s = getText();
	// An empty field reads as 0 without any parsing.
	if (s.length() == 0) {
	  retVal = 0;
	} else if (radix == 16) {
     	  // Long.decode accepts the 0x prefix that setValue wrote, so "0x1f" gives 31.
     	  retVal = Long.decode(s);
        } else { 
	  retVal = ((Number) format.parse(s)).longValue();
	}
      } catch (Exception e) {
 	  // On any failure it beeps, logs the text and returns 0.
 	  Toolkit.getDefaultToolkit().beep();
	  Out.p(Out.SHOULD_SEE,"getValue: could not parse: <" + s + ">");
      }
    return retVal;
  }
 
  public double dgetValue() {
    double retVal = 0.0;
    String s="";
    
    try {
	s = getText();
	if (s.length() == 0) {
	  retVal = 0.0;
	} else {
     	  retVal = ((Number) format.parse(s)).doubleValue();
	}
      } catch (ParseException e) {
 	  Toolkit.getDefaultToolkit().beep();
	  Out.p(Out.SHOULD_SEE,"getValue: could not parse: <" + s + ">");
      }
    return retVal;
  }
  
}
