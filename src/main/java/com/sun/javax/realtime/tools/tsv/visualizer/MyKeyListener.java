/*
 * Maps the left and right arrows, the keypad arrows and numpad 4 and 6 to moving the highlighted
 * bookmark in TraceGraphics. Presses of these keys are consumed so the component's default
 * handling does not act on them, and the move happens when the key is released.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class MyKeyListener implements KeyListener
{
  private TraceGraphics tg;
  MyKeyListener( TraceGraphics graphics )
  {
    tg = graphics;
  }
  /**
   * Runs the same key tests as keyPressed and consumes the matching events.
   */
  public void keyTyped( KeyEvent e )
  {
    if ( e.getKeyCode() == KeyEvent.VK_LEFT )     e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_RIGHT )     e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_KP_LEFT )  e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_KP_RIGHT ) e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_NUMPAD4 )  e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_NUMPAD6 )  e.consume();
  }
  public void keyPressed( KeyEvent e )
  {
    if ( e.getKeyCode() == KeyEvent.VK_LEFT )     e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_RIGHT )     e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_KP_LEFT )  e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_KP_RIGHT ) e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_NUMPAD4 )  e.consume();
    if ( e.getKeyCode() == KeyEvent.VK_NUMPAD6 )  e.consume();
  }
  /**
   * Moves the highlight on release, then consumes every release event, not only the six keys
   * tested here.
   */
  public void keyReleased( KeyEvent e )
  {
    if ( e.getKeyCode() == KeyEvent.VK_LEFT )     tg.highlight_left();
    if ( e.getKeyCode() == KeyEvent.VK_RIGHT )    tg.highlight_right();
    if ( e.getKeyCode() == KeyEvent.VK_KP_LEFT )  tg.highlight_left();
    if ( e.getKeyCode() == KeyEvent.VK_KP_RIGHT ) tg.highlight_right();
    if ( e.getKeyCode() == KeyEvent.VK_NUMPAD4 )  tg.highlight_left();
    if ( e.getKeyCode() == KeyEvent.VK_NUMPAD6 )  tg.highlight_right();
    e.consume();
  }
}
