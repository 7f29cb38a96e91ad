/*
 * Maps the selected combo-box text to one ProbeInfo color-table setting, then asks the
 * TraceGraphics view for a full redraw.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class ComboListerner implements ActionListener {
    ComboListerner(TraceGraphics t) {
      tg = t; 
    }
    public void actionPerformed (ActionEvent e) {
        JComboBox cb = (JComboBox)e.getSource();
        String colorChoice = (String)cb.getSelectedItem();
	Help.Set_to_color();
	if (colorChoice.equals("Set by Thread ID")) {
		ProbeInfo.setTableToColor(); 
	} else if (colorChoice.equals("Set to grey")) { 
		ProbeInfo.setTableToGrey(); 
	} else if (colorChoice.equals("Mark MPI")) { 
		ProbeInfo.markMPI(); 
	} else if (colorChoice.equals("Set by priorities")) { 
		ProbeInfo.setTabletoPriorityColors(); 
	} else if (colorChoice.equals("Set by CPU")) { 
		ProbeInfo.setTabletoCPUColors(); 
	}
	// The redraw runs for every selection, even text that matches none of the five labels and so
	// changes no table.
	tg.need_new_draw(true);
    }
    
    private TraceGraphics tg;
}
