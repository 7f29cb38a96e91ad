/*
 * Ties a Base Level slider to TraceGraphics: each change notifies Help, writes the slider's
 * integer value into the component's titled border, repaints it and passes the value to
 * requestbase.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// slider 2

class SliderListener2 implements ChangeListener {

    private JComponent sb;
    private TitledBorder sbb;
    private TraceGraphics tg;

    SliderListener2(JComponent s, TraceGraphics t) {
	sb=s;
	tg=t;
	sbb = new TitledBorder("Base Level");
	sb.setBorder(sbb);
    }

    public void stateChanged(ChangeEvent e) {
	Help.Base_level();
	JSlider s1 = (JSlider) e.getSource();
	int val= s1.getValue();
	s1.setValue(val);
	sbb.setTitle("Base Level:"+(val));
	sb.repaint();
	tg.requestbase(val);
    }
}
