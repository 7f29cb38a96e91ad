/*
 * Turns a Zoom slider into a zoom factor: each change notifies Help, converts the slider value to
 * a power of ten, shows it in the component's titled border and sends it to
 * TraceGraphics.requestZoom.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// slider

class SliderListener implements ChangeListener {

    private DecimalFormat nf;
    private JComponent sb;
    private TitledBorder sbb;
    private TraceGraphics tg;

    SliderListener(JComponent s, TraceGraphics t) {
	sb=s;
	tg=t;
	sbb = new TitledBorder("Zoom");
	sb.setBorder(sbb);
	nf = (DecimalFormat) DecimalFormat.getInstance();
    }

    public void stateChanged(ChangeEvent e) {
	Help.Zoom_factor();
	JSlider s1 = (JSlider) e.getSource();
	int i= s1.getValue();
	setZoomLabel(i);
    }

    public void setZoomLabel(int i) {
        // The slider value is hundredths of a decimal exponent: 150 gives 10^1.5, shown with 4-1=3
        // digits as 31.623, while -150 gives 5 digits, 0.03162.
        double log = 0.01*i;
        int acc = 4 - (int)log;
        double val = Math.pow(10,log);
        nf.setMinimumFractionDigits(acc);
        nf.setMaximumFractionDigits(acc);
        // No thousands separators in the title.
        nf.setGroupingUsed(false);
        sbb.setTitle("Zoom factor: "+nf.format(val));
        sb.repaint();
        tg.requestZoom(val);
    }
}
