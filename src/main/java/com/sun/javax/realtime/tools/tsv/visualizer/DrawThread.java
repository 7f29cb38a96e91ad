package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.Graphics;

/**
 * Polls every 10 ms for a redraw request. stop_and_run sets the request, the loop waits for any
 * drawing in progress to stop, then draws again.
 */
class DrawThread extends Thread {
  
  TraceGraphics tg;
  volatile boolean signal_draw;
  private volatile boolean draw_running;
  private volatile boolean run_it_once;
  private boolean small;

  /**
    * @param s if true this thread runs on the small off screen buffer
    * @param t the TraceGraphics class for which this thread will run on
    */
  DrawThread(boolean s, TraceGraphics t) {
    tg = t;
    signal_draw = false; draw_running = false;
    run_it_once = false;
    small = s;
  }

  /**
    * calls run_it or sleeps every 10 msec
    */
  public void run() {
    try {
      while (true) {
	if (run_it_once) {
          Out.p(Out.INFORMATIVE,"1- run_it_once went true; possibly stopping draw");
	  // Ask a running draw to abort; draw_calls_thr receives this thread and can see signal_draw.
	  if (draw_running) {
	    signal_draw = true;
          }
          Out.p(Out.INFORMATIVE,"2- wait for drawing to stop");
	  wait_for_it(); 
          Out.p(Out.INFORMATIVE,"3- now calling runit");
	  // run_it_once is cleared before drawing, so a request made during drawing causes another
	  // pass.
	  run_it_once = false; run_it(); 
          Out.p(Out.INFORMATIVE,"4- run_it done");
	} else {
	  // wait for it
          Thread.sleep(10);
        }
      } // end while
      
    } catch (InterruptedException e) {
       Out.p(Out.SHOULD_SEE,"run failed");
       dumpStack(); 
    }

  }

  protected boolean isrunning() {
    return draw_running;
  }

  private void run_it() {
    // With no trace loaded, nothing is drawn and draw_running stays false.
    if (tg.tnf == null) return;
    draw_running = true;

    tg.repaint();
    
    double t0; double t1;
    if (!small) {
      // normal thread: get everything.
      t0 = tg.time_min;
      t1 = tg.time_max;
    } else {
      // small thread: just the visible interval.
      t0 = tg.time_left;
      t1 = tg.time_right;
    }

    for (int thr = 0; thr < tg.nthreads_displayed; thr++) {
      Graphics gg; 
      if (!small) {
	gg = tg.OV[thr].gr1;
      } else {
        // if for whatever reason: the buffer 2 got
        //  switched, do not draw it
        if (tg.bigOffscreenActive && (tg.OV[thr].state == tg.state2)) {
          continue;
        }
	gg = tg.OV[thr].gr2;
      }

      tg.draw_calls_thr(gg, t0, t1, this, thr); 

      // Checked after each thread; an interrupted big draw is reset to state0 so it is not shown
      // as complete.
      if (signal_draw) {
        // drawing was interrupted
	if (!small) tg.OV[thr].state = tg.state0;
      } else {
	if (!small) tg.OV[thr].state = tg.state2; // paint background still not being shown.
        this.yield();
      }
    }

    draw_running = false;
    tg.repaint();
  }

  protected void stop_and_run() {
    Out.p(Out.INFORMATIVE,"stop and run called");
    signal_draw = true;
    if (!small) {
      for (int thr = 0; thr < tg.nthreads_displayed; thr++) {
        // Marks all big views stale at once, before the drawing thread notices the request.
        tg.OV[thr].state = tg.state0;
      }
    }
    run_it_once = true;
  }

  private void wait_for_it() {
    try {
      while (draw_running) {
        Thread.sleep(5);
      }
    } catch (InterruptedException e) {
      Out.p(Out.SHOULD_SEE,"wait_for_it interrupted");
      return;
    }
    // signal_draw is cleared only once drawing has stopped; if the wait is interrupted it stays
    // set.
    signal_draw = false;
  }
}
