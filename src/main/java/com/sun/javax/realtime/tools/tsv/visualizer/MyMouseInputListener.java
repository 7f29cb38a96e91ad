/*
 * Turns mouse input on the trace panel into calls on tg and tv. A press records the event and
 * clears dragged, and each drag sets it. The release then either narrows the view between the
 * press and release x positions and moves tv's zoom slider to match, or places a bookmark at a
 * plain click. The disable flag freezes hover updates. A middle click or a shift+right click
 * selects a call and thread and sets the flag, so mouseMoved stops calling update_panel until a
 * later release, a call to reenable, or a focused mouseEntered clears it.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

class MyMouseInputListener implements MouseInputListener {
    private JCallStackAnalyzer tv;
    private TraceGraphics tg;
    /**
     * While true, mouseMoved skips update_panel. Every path that clears it is in this class,
     * including reenable, which can be called from other classes.
     */
    protected boolean disable = false;

    MyMouseInputListener (JCallStackAnalyzer t, TraceGraphics g) {
        tv=t;
        tg=g;
    }
    public void	mouseEntered(MouseEvent e) {
        if(!tg.hasFocus()) {
            return;
        }
        // Unlock on moving in
        disable = false;
    }
    /**
     * The press that began the current gesture. On release, its x becomes one edge of the narrowed
     * range.
     */
    private MouseEvent eventPressed;
    /**
     * Set by mouseDragged and cleared by mousePressed, but neither does so while the popup is
     * visible. Decides whether a left release zooms or bookmarks.
     */
    private boolean dragged;
    public void mouseMoved(MouseEvent e) {
        if(!tg.hasFocus()) {
            return;
        }
        if(!disable && tg != null && tv != null ) {
            int x=e.getX();
            int y=e.getY();
            tg.update_panel(x,y);
        }
    }
    public void mouseClicked(MouseEvent e) {
        Out.p(Out.VERBOSE,"clicked");
    }
    public void mouseReleased(MouseEvent e) {
        // Read first, so a click released while the popup is showing does not place a bookmark.
        boolean popupVisible = tg.popupWindow.isVisible();
        if (! tg.hasFocus()) {
            tg.requestFocus();
        }
        if ( SwingUtilities.isLeftMouseButton(e)) {
            int x=e.getX();
            int y=e.getY();
            if(dragged) {
                if (eventPressed != null) { 
                    // Narrow Zoom, only if the drag is wide enough
                    if(Math.abs(x-eventPressed.getX()) > 5) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ee) {
                            Out.p(Out.SHOULD_SEE,"interrupted");
                        }

                        double zoom = tg.narrow_view(eventPressed.getX(), e.getX());
                        // Slider value is 100 times log10 of the zoom, truncated. For example,
                        // zoom 10 gives 100 and zoom 2 gives 30.
                        int val = (int)((100.0*Math.log(zoom))/Math.log(10));
                        tv.zoomslider.setValue(val);
                        tg.need_new_draw(true);
                    } else {
                        Out.p(Out.SHOULD_SEE,"Narrow operation cancelled:");
                    }
                }
                // Runs after every left drag, including cancelled narrows.
                tg.released(x,y);
            }else {
                if (!popupVisible) {
                    // A shift-click calls the four-argument bookmark with false and gettable true.
                    // A plain click uses the three-argument form with true.
                    if (e.isShiftDown()) {
                        boolean gettable=true;
                        tg.bookmark(x,y,false,gettable);
                    } else {
                        tg.bookmark(x,y,true);
                    }
                }
            }
            // Unlock
            disable = false;
        } else if ( SwingUtilities.isMiddleMouseButton(e) ||
                ( SwingUtilities.isRightMouseButton(e) && e.isShiftDown()) ) {  // Middle Button or Shift+Right
            // Unlock
            disable = false;

            // Jump to the selected Call or thread from the clicked one, and Lock
            mouseMoved(e);
            // mouseMoved runs first, with the lock cleared, so the panel is refreshed at the click
            // point before the selection is made and the lock is set again.
            tg.selectcallandthr(e.getX(),e.getY());
            disable=true;
        }else {
            // A release with any other button also clears the lock.
            disable = false;
        }
    }
    protected void reenable() {
        disable = false;
    }
    public void mouseExited(MouseEvent e) {
        Out.p(Out.VERBOSE,"Exited");
    }
    public void mousePressed(MouseEvent e) {
        if(!tg.popupWindow.isVisible()) {
            dragged = false;
            eventPressed = e;
            tg.pressed(e.getX(),e.getY());
        }
    }
    public void mouseDragged(MouseEvent e) {
        if(!tg.popupWindow.isVisible()) {
            dragged = true;
            tg.dragged(e.getX(),e.getY());
        }
    }

}
