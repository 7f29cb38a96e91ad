/*
 * Requests a TraceGraphics redraw when the component is resized; hidden, moved and shown events do
 * nothing.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class ComponentL implements ComponentListener {

    ComponentL(TraceGraphics t) {
	tgr = t;
    }

    public void componentHidden(ComponentEvent e) {
    }
    public void componentMoved(ComponentEvent e) {
    }
    public void componentResized(ComponentEvent e) {
      tgr.need_new_draw();
    }
    public void componentShown(ComponentEvent e) {
    }
    private TraceGraphics tgr;
}
