/*
 * Handles two button commands for a TraceGraphics view: "Randomizer" gives ProbeInfo new probe
 * colors, and "Chooser" lets the user pick a color for the probe named in the text field. Any path
 * that changes a color then calls need_new_draw(true) on the view.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;

class ButtonListener implements ActionListener {
    ButtonListener (TraceGraphics t, TextFields tt) {
      tg = t; 
      txtf = tt;
    }
    public void actionPerformed(ActionEvent e) { 
	if (e.getActionCommand().equals("Randomizer")) { 
	  Help.Randomizer(); 
	  ProbeInfo.gen_new_probes_colors();
	  tg.need_new_draw(true);
	} else if (e.getActionCommand().equals("Chooser")) { 
	  Help.Chooser(); 
	  String name = txtf.nameField.getText();
	  // An empty name stops here with a message, so no dialog opens.
	  if (name.equals("")) {
	    JOptionPane.showMessageDialog(tg, "No subroutine selected: field empty");
	  } else {
	    Color color = JColorChooser.showDialog(tg, "Color Chooser for " + name, Color.black);
	    // A null color means the dialog was cancelled, so nothing is changed or redrawn.
	    if (color != null) {
	      ProbeInfo probe = ProbeInfo.FindProbe(name);
	      if (probe != null) {
		probe.setColor(color);
	 	tg.need_new_draw(true);
	      } else { 
		Out.p(Out.SHOULD_SEE, "Non-existing probe "+name); 
	      }
	    }
	  }
	}
    }
    private TraceGraphics tg;
    private TextFields txtf; // needed for the Chooser.
}
