/*
 * Mouse listener for the popup window that acts only on exit. When the exit point is outside the
 * window, it queues a task on the Swing event thread that hides the popup and returns focus to tg.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

// Hides the popup window when the mouse leaves it
class PopupMouseListener implements MouseListener
{
    JWindow popupWindow;
    TraceGraphics tg;

    PopupMouseListener (TraceGraphics tg, JWindow popup) {
        super();
        this.tg=tg;
        popupWindow=popup;
    }
    public void mouseClicked(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
        if (!popupWindow.contains(e.getPoint())) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The task re-checks visibility when it runs, because the popup may have
                        // been hidden before then. Focus returns to tg only when this task hides
                        // the popup.
                        if (popupWindow.isVisible()) {
                            popupWindow.setVisible(false);
                            tg.requestFocus();
                        }
                    }
                });
        }
        // The exit event is consumed whether or not a hide was queued.
        e.consume();
    }
}
