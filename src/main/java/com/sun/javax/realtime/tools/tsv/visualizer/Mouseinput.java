package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Mouse handler of the zoom and base-level sliders. Their change listeners only record the
 * requested zoom or base level; the view is redrawn with it once the mouse button is released.
 */
class Mouseinput implements MouseListener
{
    private TraceGraphics tg;

    Mouseinput (TraceGraphics t) {
	tg = t;
    }
    public void mouseClicked(MouseEvent e) {
    }
    public void mousePressed(MouseEvent e) {
    }
    public void mouseReleased(MouseEvent e) {
	tg.need_new_draw(true);
    }
    public void mouseEntered(MouseEvent e) {
    }
    public void mouseExited(MouseEvent e) {
    }
}
