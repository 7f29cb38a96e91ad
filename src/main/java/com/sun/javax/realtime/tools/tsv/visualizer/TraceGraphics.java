/*
 * Draws a zoomable timeline of per-thread call stacks from a TNFinfo trace, and keeps the
 * bookmarks, highlighting and call selection made on it. The constructor starts two DrawThread
 * workers that render off-screen images: one of the whole trace width, one of only the visible
 * window. need_new_draw_synch re-reads the trace bounds, grows the per-thread ThreadGraphics
 * array, lays out the thread strips and rebuilds the pixel-to-thread and pixel-to-level maps. It
 * then resizes the panel, scrolls so a chosen target time stays centred, and restarts the workers
 * when the scale changed. paint stitches the rendered images together with separators, bookmarks
 * and the drag outline. Viewport scrolling updates time_left and time_right, which many lookups
 * and the time labels depend on.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class that stores graphics display info while jtsv is running.
 */

public class TraceGraphics extends JPanel {
  /**
   * Trace data source set by settnffile; many methods return early or skip their queries while it
   * is null.
   */
  protected TNFinfo tnf; 
  JViewport viewport;

    /**
     * Height in pixels of one call-stack level; the CPU view uses CPU_BAR_HEIGHT and any other
     * view uses THREAD_BAR_HEIGHT, chosen each time a height is needed.
     */
    protected int THREAD_BAR_HEIGHT = 10;        // default
    protected int CPU_BAR_HEIGHT = 17;        // default
  private int MIN_WIDTH = 2;                  // minimum width of a call bar, in pixels

    /**
     * The full-width image is rendered only while the zoom stays below this value, because that
     * image grows with the zoom.
     */
    protected double largeZoom;                 // maximum zoom for full off-screen images

  /**
   * The viewport-sized image is rendered only while the zoom is above this value.
   */
  private double smallZoom= 3.;               // minimum zoom for small off-screen images

  private JCallStackAnalyzer tv;                 

  private Vector bookmarks;                    // Vector of BookMark objects 

    protected Dimension initialSize;                // dimensions of window displayed
  /**
   * Indexed by thread number, and only the first nthreads_displayed entries are used for layout
   * and painting; each entry's order field sets its vertical slot, with order 0 at the bottom.
   */
  protected ThreadGraphics[] OV;               // Object describing each thread

    //Convention: scaleX is pixels per nanosecond
    protected double time_min;                     // min and max currently displayed
    /**
     * time_min is the origin of the horizontal pixel axis; both values are reloaded from the trace
     * in need_new_draw_synch.
     */
    protected double time_max;
    /**
     * Zoom and base level set by callers; they only take effect at the next need_new_draw.
     */
    private double requested_zoom;               // zoom factor needed from caller 
  private int requested_base;                  // base level requested by caller
  protected int nthreads_displayed = 0;                 // threads currently on screen
  private int base_level_displayed = 0;                 // lowest level currently on screen
    private double zoomX;                          // current zoom

  /**
   * Pixels per time unit; every time/pixel conversion below divides or multiplies by it.
   */
  private double scaleX = 1.;
  private double scaleY = -1.;

  /**
   * Which off-screen image kinds are in use for the current zoom; set in need_new_draw_synch.
   */
  private boolean smallOffscreenActive;
    protected boolean bigOffscreenActive;

  /**
   * For each panel row, the thread whose strip covers it (-1 if none) and the call-stack level
   * shown there; both arrays are rebuilt in layout_stuff.
   */
  private int[] pixelToThr;
  private int[] pixelToLev;

  private DrawThread draw_full_offscreen;
  private DrawThread draw_small_offscreen2;


  /**
   * Times at the left and right edges of the visible viewport, recomputed from the view position.
   */
  double time_left;    // boundaries of displayed window
  double time_right;

    /**
     * thread_img compares ThreadGraphics.state against these with != on references, so the state
     * must hold these very instances and not equal Integers.
     */
    protected final Integer state0 = new Integer(0);   // these are states of ThreadGraphics
    protected final Integer state2 = new Integer(2);





  private Color background1, background2;
  private Color bgc;
  private Color bookmarkColor;
  private Color bookmarkColor_highlighted;
  private Color threadSepColor;

  /**
   * highlightex keeps the previously highlighted bookmark so that narrow_to_bookmarks can use the
   * last two highlights as an interval.
   */
  private BookMark highlighted = null;             // Which is highlighted 
  private BookMark highlightex = null;             // Ex-highlighted
    private SubrCall selectedcall = null;             // selected subroutinecall

  /**
   * Thread under the mouse at the last move, and the last two distinct threads clicked;
   * exchange_order swaps the latter two.
   */
  private int        thread_moused;
  private int        thread_sel1;
  private int        thread_sel2;


  JWindow popupWindow;
  JTextArea popupText;
  JLabel popupLabel;


  /**
   * Builds colours and default geometry, sizes the pixel maps for the initial height, starts both
   * draw threads at once and prepares a popup window. The trace is attached later through
   * settnffile.
   */
  TraceGraphics(Dimension sz,   // initial size of window
                JCallStackAnalyzer   t,
		int         lz
                ) 
  {
      
      
      
    bookmarks = new Vector();

    tv = t;

    largeZoom  = lz; 


    setOpaque(true);


    // TEMP - debugging colors later


    Color bg1 = new Color((30*Color.yellow.getRed())/32, 
			  (30*Color.yellow.getGreen())/32, 
			  (30*Color.yellow.getBlue())/32 ); 
    Color white = Color.white;
    int dark = 10;
    // Each channel is 10% of bg1 plus 90% of white; yellow (255,255,0) scaled by 30/32 gives bg1
    // (239,239,0), so background1 is (253,253,229).
    background1 = new Color((dark*bg1.getRed()+(100-dark)*white.getRed() )/100,
			    (dark*bg1.getGreen()+(100-dark)*white.getGreen() )/100,
			    (dark*bg1.getBlue()+(100-dark)*white.getBlue() )/100 );
    dark = 30;
    background2 = new Color((dark*bg1.getRed()+(100-dark)*white.getRed() )/100,
			    (dark*bg1.getGreen()+(100-dark)*white.getGreen() )/100,
			    (dark*bg1.getBlue()+(100-dark)*white.getBlue() )/100 );
    // background2 ends up plain white, so the blended value computed above is not used.
    background2 = white;

    bookmarkColor             = Color.red;
    bookmarkColor_highlighted = Color.blue;
    threadSepColor            = Color.lightGray;

    

    // TEMP - default parameters are hardcode for now

    requested_zoom = 1.;
    requested_base = 0;
    time_min = 0;
    time_max = 20;
    int level_displayed = 10;
    
    nthreads_displayed = 0;

    zoomX = 1.;

    bigOffscreenActive = true;
    smallOffscreenActive = false;
    
    // The initial height leaves room for 10 levels: 170 pixels in the CPU view, 100 otherwise.
    int  bar_height=ThreadSchedulingVisualizer.IsCPUView()
	? CPU_BAR_HEIGHT : THREAD_BAR_HEIGHT;

    initialSize = new Dimension(sz.width, 
				1*level_displayed*bar_height);

    pixelToThr= new int[initialSize.height];
    pixelToLev= new int[initialSize.height];

    setPreferredSize(initialSize);


    // With the initial range of 0 to 20, an 800-pixel width gives a scale of 40 pixels per time
    // unit.
    scaleX = compute_scaleX(initialSize.width, time_min, time_max);
    scaleY = -1.;

    time_left = time_min;
    time_right= time_max;

    OV = new ThreadGraphics[40]; // grown on demand in got_new_threads()

    // The false/true argument selects the full-width or the viewport-sized image; both threads run
    // from construction on.
    draw_full_offscreen = new DrawThread(false, this);
    draw_small_offscreen2 = new DrawThread(true, this);
    
    draw_full_offscreen.start();
    draw_small_offscreen2.start();



    // The popup is owned by the analyzer frame and has a label on the west and a read-only text
    // area.
    popupWindow = new JWindow(tv);
    popupWindow.getContentPane().setLayout(new BorderLayout());
    ((JComponent)popupWindow.getContentPane()).setBorder(BorderFactory.createEtchedBorder());

    popupLabel = new JLabel ("Message: ");
    popupWindow.getContentPane().add(popupLabel, BorderLayout.WEST);

    popupText = new JTextArea("Test message");
    popupText.setEditable(false);
    popupWindow.add(popupText);

    popupWindow.addWindowFocusListener(new WindowFocusListener ()  {
	    public void windowGainedFocus(WindowEvent e) {
	    }

	    public void windowLostFocus(WindowEvent e) {
	    }
	}); 

  }


  /**
   * Must be called before any method that reads viewport; the listener keeps time_left, time_right
   * and the time labels in step with scrolling.
   */
  public void setupviewport(JViewport port) {
      viewport= port;
      viewport.addChangeListener(new MyViewportChangeListener());
      viewport.setViewPosition(new Point(0, initialSize.height));
      
  }


    /**
     * Runs on every scroll or resize of the viewport: it refreshes the edge times and labels, and
     * it restarts the small-image thread when the window moved and that image is needed.
     */
    private class MyViewportChangeListener implements ChangeListener {

      public void stateChanged(ChangeEvent e) {

	  // Old edges are kept so a real move can be told from a change event that leaves the time
	  // window as it was.
	  double t_l = time_left;
	  double t_r = time_right;
	  

	  update_viewport_time_left_right();


	  tv.setTimeLabels(time_left, time_right, (time_left+time_right)/2.);

	  // nothing to redraw while the full offscreen image is ready

	  if(bigOffscreenActive && !draw_full_offscreen.isrunning()) {
	      return; 
	  }


	  // if time has changed, make sure it is requeued to draw
	  if(smallOffscreenActive && t_l != time_left || t_r != time_right) {
	      // Because && binds tighter than ||, a moved right edge alone triggers the restart, while
	      // a moved left edge does so only when the small image is active.
	      draw_small_offscreen2.stop_and_run();
	  }


      } // end stateChanged

  }; // end class

  


    /**
     * Converts the view position and extent width into the times at the left and right edges.
     */
    private void update_viewport_time_left_right() {
	Dimension dim = viewport.getExtentSize();
	Point p =  viewport.getViewPosition();
	time_left = port_pixel_to_time(p.x);
	time_right = port_pixel_to_time(p.x+dim.width);
    }


    // converts time in nanoseconds to its x coordinate in the viewport
    int time_to_port_pixel(double time) {
	// Truncates toward zero, so with 0.01 pixels per unit a time 1299 units past time_min maps to
	// pixel 12.
	return (int)((time-time_min)*scaleX);
    }


    // convert a pixel distance to a time width
  private double port_pixw_to_time_delta(int pixwidth) {
    // Inverse of the scale; narrow hit tests use it, such as the 5-pixel bookmark tolerance.
    return pixwidth/scaleX;
  }


    // convert a time to a pixel display distance
    private int time_delta_to_pixw(double time, double t0) {
	
	// Rounds to the nearest pixel: with 0.01 pixels per unit, 1250 units is 12.5 plus 0.5, which
	// gives pixel 13.
	return (int)((time-t0)*scaleX+0.5);
    }


    // convert a pixel position to a time
  private double port_pixel_to_time(int pix) {
    // Inverse of time_to_port_pixel, so pixel 0 is time_min.
    return (pix/scaleX)+time_min;
  }


    // convert a vertical pixel position to a thread number
  private int port_pixel_to_thread(int y) {

      // Returns -1 before any thread has been laid out or when y is outside the map; rows not
      // covered by a strip also map to -1.
      if(nthreads_displayed==0 || 
	 y<0 
	 || y>=java.lang.reflect.Array.getLength(pixelToThr) )  {
	  return -1;
      }

      return pixelToThr[y];
  }

    // convert a vertical pixel position and a thread number to a level
  private int port_pixel_to_level(int y, int thr) {

      // An invalid thread index, such as -1 from port_pixel_to_thread, yields level -1.
      if(thr<0 || thr>= nthreads_displayed) return -1;  

      if(y<0 
	 || y>=java.lang.reflect.Array.getLength(pixelToLev) ) {
	  return -1;
      }

    return pixelToLev[y];
  }

  // test if a given time is in viewport view
  private boolean inview(double time) {
    // Half-open test: a time equal to time_right counts as outside.
    return (time>=time_left && time<time_right);
  }

  // compute the pixels per nanosecond
  private double compute_scaleX(int width, double tmin, double tmax)
  {
    // Pixels per time unit; a zero-length range gives an infinite scale through double division.
    double s = width/(tmax-tmin);
    Out.p(Out.INFORMATIVE," scalex = " + s);
    return s;
  }
  
  

  public void settnffile(TNFinfo t) {
      tnf = t;
  }


  /**
   * Only records the value; need_new_draw applies it.
   */
  public void requestZoom(double zoom) {
    requested_zoom = zoom;
  }

  public void requestbase(int base) {
    requested_base = base;
  }



    /**
     * Drag state in viewport coordinates; paint reads the outline fields while dragged is true.
     */
    private int xPressed= 0;
    private int xDragged= 0;
    private int xOutline= 0;       // these are viewport points
    private int yOutline= 0;
    private int wOutline= 0;
    private int hOutline= 0;

    private boolean dragged= false;
    private boolean outlinePainted= false;

    public void pressed(int x, int y) {

	xPressed= x;
    }
    


    public void dragged(int x, int y) {

	// The outline spans from the press x to the current x and covers the visible height with a
	// 2-pixel inset at top and bottom.
	dragged= true;
	
	xDragged= x;
	xOutline= Math.min(xPressed, xDragged);
	wOutline= Math.abs(xPressed-xDragged);
	yOutline= (viewport.getViewPosition()).y+2;
	hOutline= (viewport.getExtentSize()).height-4;
	repaint();
    }


    
    /**
     * Clearing the flag makes the next paint omit the outline.
     */
    public void released(int x, int y) {
	dragged= false;
	repaint();
    }


 
  /**
   * On a mouse move, shows the call under (x, y) in the text fields and records the thread, which
   * selectcallandthr later uses.
   */
  public void update_panel(int x, int y)  {

      double time   = port_pixel_to_time(x);
      int  thread = port_pixel_to_thread(y);
      int  level  = port_pixel_to_level (y, thread);

      highlight2(time, thread, level,  x, y);

      thread_moused = thread;

  }


  public void selectcallandthr(int x, int y)  {


      // First remember the last two moused threads, used by exchange_order()
      if(thread_moused != thread_sel1) {
	  // Shifts the history only when the moused thread differs from the last one clicked, so
	  // clicking the same thread twice keeps the pair.
	  thread_sel2 = thread_sel1;
	  thread_sel1 = thread_moused;
	  Out.p(Out.VERY_INFORMATIVE,"Ready to exchange threads: " + thread_sel1 + " and " + thread_sel2);
      }


      double time   = port_pixel_to_time(x);
      int  thread = port_pixel_to_thread(y);
      int  level  = port_pixel_to_level (y, thread);

      // A click that hits no call leaves the previous selectedcall in place.
      if(tnf != null) {

	  SubrCall call = tnf.find_call(time, level, thread);
	  if(call != null) {
	      selectedcall = call;
	  } // end if call != null
      } // end if tnf != null

  }


    public void highlight_left() {
     highlight_lr(false);
    }

    public void highlight_right() {
     highlight_lr(true);
    }
 
    /**
     * Moves the highlight to the nearest bookmark strictly right or left of a reference time,
     * scrolling if needed. The reference is the highlighted bookmark when it is in view, else the
     * mouse time field when that is in view, else the middle of the window.
     */
    private void highlight_lr(boolean goright) {

       double reftime;
       double mousetime = tv.textFields.timeField.dgetValue();
       double midtime = (time_left+time_right)/2;

       if(highlighted != null && inview(highlighted.time)) {
	   reftime = highlighted.time;
       } else if(inview(mousetime)) {
	   reftime = mousetime;
       } else {
	   reftime = midtime;
       }

       double n_target = 0.;
       boolean found = false;
       BookMark bmt = null;

       // Without a trace, the bookmarks searched are limited to the current display bounds.
       double t0 = (tnf != null) ? tnf.get_mintime() : time_min;
       double t1 = (tnf != null) ? tnf.get_maxtime() : time_max;

       if(!(bookmarks.isEmpty())) {
           // Scans every bookmark and keeps the closest one beyond the reference; ties keep the
           // first found, which is the newest because the scan runs backwards.
           for(int i=bookmarks.size()-1;  i>=0; i--) { // oldest last

	       BookMark bm = (BookMark) bookmarks.get(i);
	       double tx = bm.time;

	       if(goright && tx>reftime && tx<=t1 ) {
		   if(!found || tx<n_target ) {
		       n_target=tx;
		       bmt = bm;
		       found=true;
		   }
	       }
	       if(!goright && tx<reftime && tx>=t0 ) {
		   if(!found || tx>n_target ) {
		       n_target=tx;
		       bmt = bm;
		       found=true;
		   }
	       }
	   }
       }
       
       if(!found) {
	   return;
       }
       
       // Recentres only when the target is off-screen; the vertical position is kept.
       if(n_target < time_left || n_target > time_right)  {
	   set_vp_keeping_target(n_target);
       }

       new_highlight(bmt);
       repaint();
    }
    


    /**
     * Shifts the current highlight into highlightex, then shows the new one's call with -1,-1 as
     * mouse coordinates; null just clears it.
     */
    private void new_highlight(BookMark bm) 
    {
	highlightex=highlighted;
	highlighted=bm;
	// now set its associated selectedcall 


	if(highlighted != null) {
	    highlight2(highlighted.time, 
		      highlighted.thread, 
		      highlighted.level, 
		      -1,
		      -1);
	}
    }


    /**
     * Finds the call at (time, level, thread), stores it as selectedcall, even when null, and
     * pushes it with the thread label "tid (index)" to the text fields; with no trace both stay
     * null.
     */
    private void highlight2(double time, int thread, long level,  int x, int y)
    {

	SubrCall c = null;
	String thrstr = null;

	if(tnf != null) {
	    thrstr = tnf.thr_2_tid(thread) + " (" + thread + ")";
	    c = tnf.find_call(time, (int)level, thread);
	    if(c == null) {  
		// was null - sometimes it's hard to hit it spot on this.
		// look +/- 2 pixel
		int pix = time_to_port_pixel(time);
		// Retries over a window of ±2 pixels, so narrow calls can still be hit.
		double t0 = port_pixel_to_time(pix-2);
		double t1 = port_pixel_to_time(pix+2);
		c = tnf.find_call_near(t0, t1, (int)level, thread);
	    } 
	}
	selectedcall = c;
	tv.textFields.setattr(c, time, level, thrstr, x, y);
    }
    



    public void bookmark(int x, int y, boolean clearp) {
	bookmark(x, y, clearp, false);
    }


    /**
     * With dotable set and a trace loaded, the stack table is also filled for the clicked time.
     */
    public void bookmark(int x, int y, boolean clearp, boolean dotable) {
       double time   = port_pixel_to_time(x);
       int  thread = port_pixel_to_thread(y);
       int  level  = port_pixel_to_level (y, thread);

       bookmark(time, thread, level, clearp); 
       if(dotable && tnf != null) {
	   tnf.fill_stacks_at_time(time);
       }
    }

    
    /**
     * thread is the "tid (index)" text the panel shows; the index is read between the last "("
     * and ")".
     */
    public void bookmark(double time, String thread, int level, boolean maybeclear) {
        // Reads the thread index out of the label: "4711 (7)" gives 7; with no trace loaded it
        // uses 0.
        bookmark(time, (tnf == null) ? 0 :Integer.parseInt(thread.substring(thread.lastIndexOf('(')+1,thread.lastIndexOf(')'))), level, maybeclear);
    }


    /**
     * With maybeclear set, a click within 5 pixels of an existing bookmark toggles it: the
     * highlighted one is removed, another one becomes highlighted, and nothing is added. Otherwise
     * a new bookmark is appended and highlighted, and its distance to the previously added one is
     * logged.
     */
    private void bookmark(double time, int thread, int level, boolean maybeclear)
    {
	Double t = new Double(time);
	double delta =0;


	DecimalFormat df = new  DecimalFormat();




	if(maybeclear && !(bookmarks.isEmpty())) {
	    double closest;
	    int closestindex;

	    // Starts from element 0 and scans the rest from the end; a strict < keeps the earlier
	    // candidate on ties.
	    BookMark bmx = (BookMark) bookmarks.get(0);
	    closest = bmx.time;
	    closestindex =0;
	    for(int i=bookmarks.size()-1;  i>=1; i--) { // oldest last

		BookMark bmy= (BookMark) bookmarks.get(i);
		double tx = bmy.time;
		if( Math.abs(tx-time) < Math.abs(closest-time)) {
		    closest = tx;
		    closestindex=i;
		    bmx = bmy;
		}
	    }
	    
	    // If you hit close enough to a bookmark, then either 1) clear it
	    // or 2) highlight it.
	    if(Math.abs(closest-time)<port_pixw_to_time_delta(5)) {
		if(bmx == highlighted) {
		    clearBookmark(closestindex);
		} else {
		    new_highlight(bmx);
		}
		repaint();
		return;
	    }
	}



       df.setMaximumFractionDigits(6);
       df.setMinimumFractionDigits(6);



       // The delta is measured against the last added bookmark, not the nearest one; with no
       // bookmarks it stays 0.
       if(!bookmarks.isEmpty()) {
	   delta  = ((BookMark) bookmarks.get(bookmarks.size()-1)).time ;
	   delta -= time;
	   delta = Math.abs(delta);
       }


       long MM = 1000000000L;

       Double deltaobj  = new Double(delta*MM ); //nanosecond

       // Splits the scaled delta: 3,723,004,005,006 gives 1 h 2 mn 3 s 4 ms 5 us 6 ns.
       long remaining = deltaobj.longValue();
       long hour  = remaining/(3600*MM);
       remaining -= (hour*3600*MM);
       long min   = remaining/( 60*MM);
       remaining -= (min*60*MM);
       long sec   = remaining/MM;
       remaining -= (sec*MM);
       long milli = remaining/1000000L;
       remaining -= (milli*1000000L);
       long micro = remaining/1000L;
       long nanos = remaining-(micro*1000L);

       Out.p(true, Out.VERY_INFORMATIVE, " bookmark @ " + df.format(time) + "    delta = "
	     + hour   + " h "
	     + min    + " mn "
	     + sec    + " s "
	     + milli  + " ms "
	     + micro  + " us "
	     + nanos  + " ns"
	     );



	// Bookmarks are appended in creation order; loops that run backward over the Vector see the
	// newest first.
	BookMark bm = new BookMark(time, thread, level);
	bookmarks.addElement(bm);
	new_highlight(bm);
	repaint();
  }


    
    public void clearBookmarks() {
	// Replaces the Vector instead of clearing it and drops both highlight references through
	// new_highlight.
	bookmarks=new Vector();
	
	new_highlight(null);
	repaint();
    }


    // Clears one bookmark
    public void clearBookmark(int i) {

	// Drops the highlight first when it points to the removed bookmark, so no stale highlight
	// remains; i must be a valid index.
	if(highlighted == bookmarks.elementAt(i)) {
	    // clear highlighted
	    new_highlight(null);
	}
	bookmarks.remove(i);
	repaint();
    }


    /**
     * Bookmarks the midpoint of every call whose MPI details carry the given address, across all
     * displayed threads. A null iterator ends the whole search, and an exception ends only that
     * thread's scan.
     */
    public void Bookmark_matching_addr(long addr) {

	int cc=0;

	if(tnf == null) {return;}

	for(int thr=0; thr<nthreads_displayed; thr++) {
	    Iterator it= tnf.calls_sub_iterator(thr);

	    if(it == null) return;

	    SubrCall c=null;

	    try {
		while(it.hasNext()) {
		    c = (SubrCall)it.next();
		    
		    double tstart = c.tstart;
		    double tstop  = c.tstop;
		    
		    if(c.hasMPIdetails() && (c.mpi.addr == addr)) {
			bookmark(tstart+ (tstop-tstart)/2. , 
				 thr,
				 c.level,
				 false);
			cc++; 
		    }
		}
	    } catch (Exception e) {
	    }
	}
	Out.p(Out.SHOULD_SEE, "Found " + cc + " matching addresses");
	
    }
    
    /**
     * Adds two bookmarks, at the start and end of the selected call. They are placed on
     * thread_sel1, the last clicked thread, not on the call's own thread field.
     */
    public void Bookmark_highlightedcall() {

	SubrCall c = selectedcall;
	if(c == null) {
	    Out.p(Out.SHOULD_SEE, "No Bookmark higlighted");
	    return;
	}
	
	double t0=c.tstart;
	double t1=c.tstop;
	int thr = thread_sel1;

	bookmark(t0, thr, c.level, false);
	bookmark(t1, thr, c.level, false);

    }



    public void Bookmark_matching_func(String func) {

	int cc=0;

	if(tnf == null) {return;}

	for(int thr=0; thr<nthreads_displayed; thr++) {
	    Iterator it= tnf.calls_sub_iterator(thr);

	    if(it == null) return;

	    SubrCall c=null;

	    try {
		while(it.hasNext()) {
		    c = (SubrCall)it.next();
		    
		    if(c.probe.name.equals(func)) {
			double tstart = c.tstart;
			double tstop  = c.tstop;
			bookmark(tstart+ (tstop-tstart)/2. , 
				 thr,
				 c.level,
				 false);
			cc++; 
		    }
		}
	    } catch (Exception e) {
	    }
	}
	Out.p(Out.SHOULD_SEE, "Found " + cc + " matching functions");
    }

    

    /**
     * Counts every call whose blk equals ack or whose ctxt equals seq, but bookmarks only the
     * first such match.
     */
    public void Bookmark_matching_seqack(long seq, long ack) {

	int cc=0;
	boolean onedone=false;

	if(tnf == null) {return;}


	for(int thr=0; thr<nthreads_displayed; thr++) {
	    Iterator it= tnf.calls_sub_iterator(thr);

	    if(it == null) return;

	    SubrCall c=null;

	    try {
		while(it.hasNext()) {
		    c = (SubrCall)it.next();
		    
		    if(c.hasMPIdetails() 
		       && (c.mpi.blk == ack || c.mpi.ctxt == seq)) {
			double tstart = c.tstart;
			double tstop  = c.tstop;
			if(!onedone) {
			    bookmark(tstart+ (tstop-tstart)/2. , 
				     thr,
				     c.level,
				     false);
			    onedone=true;
			}
			cc++; 
		    }
		}
	    } catch (Exception e) {
	    }
	}
	Out.p(Out.SHOULD_SEE, "Found " + cc + " matching functions");
    }



    /**
     * Snapshot of the currently visible time window.
     */
    public TrView getView() {
	return new TrView(time_left, time_right);
    }


    /**
     * Uses the current and previous highlighted bookmarks as the interval in either order; returns
     * 0 and only logs when either is missing.
     */
    public int narrow_to_bookmarks() {

	if(highlighted == null || highlightex==null) {
	    Out.p(Out.MUST_SEE,"Need to highlight 2 bookmarks");
	    return 0;
	}
	
	double t0 = highlighted.time;
	double t1 = highlightex.time;

	narrow_view(t0, t1);
	return 1;
    }


    /**
     * Scales the zoom by the ratio of viewport width to drag width and queues the drag's midpoint
     * as the next centring target; the new zoom shows after need_new_draw.
     */
    public double narrow_view(int x1, int x2) {

      double t1 = port_pixel_to_time(x1);
      double t2 = port_pixel_to_time(x2);

      Dimension dim = viewport.getExtentSize(); 

      // An 800-pixel extent over a 300-pixel drag multiplies the zoom by 2.67. The caller only
      // passes drags wider than 5 pixels.
      requested_zoom *= ((double)dim.width /Math.abs(x2-x1));

      // decide_target consumes this value at the next redraw, so the view recentres on the dragged
      // region.
      narrow_target(t1+ (t2-t1)/2.);

      return requested_zoom;
    }

    /**
     * Narrowing and widening are delegated to the trace object; this panel keeps no view stack.
     */
    private void narrow_view(double t0, double t1)
    {
	if(tnf != null) {
	    tnf.narrow_view(t0, t1);
	}
    }


    public void widen_view() {
	if(tnf != null) {
	    tnf.widen_view();
	}
    }


    /**
     * Swaps the vertical order of the last two clicked threads; the strips move only when
     * layout_stuff runs again. Invalid or unallocated indices just log.
     */
    public void exchange_order() {
	
	int t1 = thread_sel1;
	int t2 = thread_sel2;

	if(OV == null) return;

	int ovsz = java.lang.reflect.Array.getLength(OV);

	if(t1 <0 || t1 >= ovsz  || 
	   t2<0 || t2>= ovsz || OV[t1] == null || OV[t2] == null) {
	    Out.p(Out.SHOULD_SEE, "Invalid argument in exchange_order");
	    return;
	} 
	
	int s = OV[t1].order;
	OV[t1].order=OV[t2].order;
	OV[t2].order=s;
    }
    

    /**
     * Adds the probe name of the selected call and of every call nested inside it (same or deeper
     * level, start and stop inside its interval) to tv.dtr.
     */
    public void  acu () { 
	if(selectedcall != null ) {
	    int thr =selectedcall.thread;
	    double t0 = selectedcall.tstart;
	    double t1 = selectedcall.tstop ;
	    int lev = selectedcall.level;

	    Iterator it= tnf.calls_sub_iterator(thr, t0, t1);

	    if(it == null) return;

	    SubrCall c=null;
	    while(it.hasNext()) {
		c = (SubrCall)it.next();
		if(c.level >=lev && c.tstart >= t0 && c.tstop <= t1) {
		    // only calls nested inside the selected one
		    tv.dtr.addcall(c.probe.name);
		}
	    }
	}
    }
    
    /**
     * Adds the probe names of the selected call and of every call enclosing it (same or shallower
     * level, spanning its whole interval).
     */
    public void  acd () { 
	if(selectedcall != null) {
	    int thr =selectedcall.thread;
	    double t0 = selectedcall.tstart;
	    double t1 = selectedcall.tstop ;
	    int lev = selectedcall.level;
	    
	    Iterator it= tnf.calls_sub_iterator(thr, t0, t1);

	    if(it == null) return;

	    SubrCall c=null;
	    while(it.hasNext() ) {
		c = (SubrCall)it.next();
		if(c.level <=lev && c.tstart <= t0 && c.tstop >= t1) {
		    tv.dtr.addcall(c.probe.name);
		}
	    }
	}
    }



    /**
     * Same nesting test as acu, but removes the names from tv.dtr.
     */
    public void  rcu () { 
	if(selectedcall != null) {
	    int thr =selectedcall.thread;
	    double t0 = selectedcall.tstart;
	    double t1 = selectedcall.tstop ;
	    int lev = selectedcall.level;
	    
	    Iterator it= tnf.calls_sub_iterator(thr, t0, t1);

	    if(it == null) return;

	    SubrCall c=null;
	    while(it.hasNext()) {
		c = (SubrCall)it.next();
		if(c.level >=lev && c.tstart >= t0 && c.tstop <= t1) {
		    tv.dtr.removecall(c.probe.name);
		}
	    }
	}
    }
    
    /**
     * Same enclosing test as acd, but removes the names.
     */
    public void  rcd () { 
	if(selectedcall != null) {
	    int thr =selectedcall.thread;
	    double t0 = selectedcall.tstart;
	    double t1 = selectedcall.tstop ;
	    int lev = selectedcall.level;
	    
	    Iterator it= tnf.calls_sub_iterator(thr, t0, t1);

	    if(it == null) return;

	    SubrCall c=null;
	    while(it.hasNext()) {
		c = (SubrCall)it.next();
		if(c.level <=lev && c.tstart <= t0 && c.tstop >= t1) { 
		    tv.dtr.removecall(c.probe.name);
		}
	    }
	}
    } 
    



    /**
     * Same nesting test as acu, but whitelists the names.
     */
    public void  wlcu () { 
	if(selectedcall != null) {
	    int thr =selectedcall.thread;
	    double t0 = selectedcall.tstart;
	    double t1 = selectedcall.tstop ;
	    int lev = selectedcall.level;
	    
	    Iterator it= tnf.calls_sub_iterator(thr, t0, t1);

	    if(it == null) return;

	    SubrCall c=null;
	    while(it.hasNext()) {
		c = (SubrCall)it.next();
		if(c.level >=lev && c.tstart >= t0 && c.tstop <= t1) {
		    tv.dtr.whitelistcall(c.probe.name);
		}
	    }
	}
    }
    
    /**
     * Same enclosing test as acd, but whitelists the names.
     */
    public void  wlcd () { 
	if(selectedcall != null) {
	    int thr =selectedcall.thread;
	    double t0 = selectedcall.tstart;
	    double t1 = selectedcall.tstop ;
	    int lev = selectedcall.level;
	    
	    Iterator it= tnf.calls_sub_iterator(thr, t0, t1);

	    if(it == null) return;

	    SubrCall c=null;
	    while(it.hasNext()) {
		c = (SubrCall)it.next();
		if(c.level <=lev && c.tstart <= t0 && c.tstop >= t1) { 
		    tv.dtr.whitelistcall(c.probe.name);
		}
	    }
	}
    } 
    




/**
 * Same nesting test as acu, but blacklists the names.
 */
public void  blcu () { 
	if(selectedcall != null) {
	    int thr =selectedcall.thread;
	    double t0 = selectedcall.tstart;
	    double t1 = selectedcall.tstop ;
	    int lev = selectedcall.level;
	    
	    Iterator it= tnf.calls_sub_iterator(thr, t0, t1);

	    if(it == null) return;

	    SubrCall c=null;
	    while(it.hasNext()) {
		c = (SubrCall)it.next();
		if(c.level >=lev && c.tstart >= t0 && c.tstop <= t1) {
		    tv.dtr.blacklistcall(c.probe.name);
		}
	    }
	}
    }
    
    /**
     * Same enclosing test as acd, but blacklists the names.
     */
    public void  blcd () { 
	if(selectedcall != null) {
	    int thr =selectedcall.thread;
	    double t0 = selectedcall.tstart;
	    double t1 = selectedcall.tstop ;
	    int lev = selectedcall.level;
	    
	    Iterator it= tnf.calls_sub_iterator(thr, t0, t1);

	    if(it == null) return;

	    SubrCall c=null;
	    while(it.hasNext()) {
		c = (SubrCall)it.next();
		if(c.level <=lev && c.tstart <= t0 && c.tstop >= t1) { 
		    tv.dtr.blacklistcall(c.probe.name);
		}
	    }
	}
    } 
    




/**
 * Reorders thread strips so that threads running on the same CPU sit together. Each thread's CPU
 * comes from the first level-0 call in the visible window; when no level-0 call follows, the last
 * call seen is used. A thread gets -1 when the call has no MPI details or no CPU id.
 */
public void sort_by_cpu() {

    // NB: assume that thread level order = cpu order.

    if(OV == null) return;

    int ovsz = java.lang.reflect.Array.getLength(OV);

    try {
	int[] cpu_array = new int[nthreads_displayed];

	// First get all threads cpu into cpu_array
	for(int thr=0; thr<nthreads_displayed; thr++) {
	    Iterator it= tnf.calls_sub_iterator(thr, time_left, time_right);
	    SubrCall c;

	    if(it == null) {
		cpu_array[thr]=-1;
		continue;
	    } else if(it.hasNext() ) {
		c = (SubrCall)it.next();  // get first call
	    } else {
		cpu_array[thr]=-1;
		continue;
	    }


	    // look for outer call (level 0) and take its cpu
	    while(c.level != 0 && it.hasNext() ) {
		c = (SubrCall)it.next();  // get next call
	    } 


	    // worthless if no mpi details.
	    if(!c.hasMPIdetails()) {
		cpu_array[thr]=-1;
	    } else if(!c.mpi.hascpuid()) {
		cpu_array[thr]=-1;
	    } else {
		// A call that reaches this branch carries a CPU id, which becomes the thread's grouping
		// key.
		cpu_array[thr] = c.mpi.cpuid;
	    }

	    Out.p(Out.SHOULD_SEE, "thr = " +thr+" cpuid = " + cpu_array[thr]);
	}


	Out.p(Out.MUST_SEE,"hi1");

	// Now sort cpu_array

	// new_order will get the new order; -2 means not yet assigned
	int[] new_order= new int[nthreads_displayed];

	// Threads with a CPU take orders counting up from 0, which are the bottom slots; those without
	// take orders counting down from the top.
	int up=0;
	int down=nthreads_displayed;

	// init new_order
	for(int thr=0; thr<nthreads_displayed; thr++) {
	    new_order[thr]=-2;
	}

	// With CPUs [5, -1, 3, 5], thread 0 and thread 3 get orders 0 and 1, thread 1 gets 3 and
	// thread 2 gets 2; groups follow first appearance.
	for(int thr=0; thr<nthreads_displayed; thr++) {

	    if(new_order[thr] != -2) continue;

	    // threads without cpu go to the bottom
	    if(cpu_array[thr] == -1) {
		down--;
		new_order[thr]=down;
		continue;
	    } 
	    int cpu = cpu_array[thr];

	    for(int thr2=thr; thr2<nthreads_displayed; thr2++) {
		if(cpu_array[thr2]!= cpu) continue;
		new_order[thr2]=up;
		up++;
	    }
	}

	Out.p(Out.SHOULD_SEE,"hi2");

        
	for(int thr=0; thr<nthreads_displayed; thr++) {
	    Out.p(Out.MUST_SEE, "thr = " +thr+" cpuid = " 
		  + cpu_array[thr] + " order = " + new_order[thr]);
	    // Any exception here is caught below, so a partial sort can leave some orders changed.
	    OV[thr].order = new_order[thr];
	}

    } catch (Exception e) {
	Out.p(Out.MUST_SEE,"Exception");
	e.printStackTrace();
    }




}

    // Check that threads arrays are up to date.
    private int got_new_threads (int new_nthr) {

	// Make sure there is enough space in OV, growing it if too small.


	if(new_nthr > java.lang.reflect.Array.getLength(OV)) {
	    // Grows to twice the requested count, so 41 threads in a 40-slot array give 82 slots;
	    // existing entries keep their positions.
	    ThreadGraphics[] OVx= new ThreadGraphics[2*new_nthr];

	    for(int i=0; i<java.lang.reflect.Array.getLength(OV); i++) {
		OVx[i]=OV[i];
	    }
	    OV=OVx;
	}

	int thr=0;
	
	try {
	    // Creates graphics for new threads and resizes existing ones to the current stack depth.
	    for(thr = 0; thr<new_nthr; thr++) { // loop until no more threads
		ThreadGraphics t = OV[thr]; 
		if(t == null) {
		    // not yet allocated
		    OV[thr]= new ThreadGraphics(this, tnf.get_thr_stack_depth(thr), thr);
		} else {
		    t.validateSize(tnf.get_thr_stack_depth(thr));
		}
	    } 
	}  catch  (Exception e) {
	    Out.p(Out.SHOULD_SEE, "OV[thr] probably not kosher");
	    // On a failure at index thr, only the threads before it are counted as displayed.
	    new_nthr=thr;
	}
	return new_nthr;
    }

    

    /**
     * Computes each displayed strip's height and position, which image rows it shows, and the
     * pixel-to-thread and pixel-to-level maps. Returns the panel height, which is at least the
     * viewport height.
     */
    private int layout_stuff() {
	int new_height = 0;

        int  bar_height=ThreadSchedulingVisualizer.IsCPUView()
	    ? CPU_BAR_HEIGHT : THREAD_BAR_HEIGHT;


	for(int thr  = 0; thr<nthreads_displayed; thr++) {

	    OV[thr].bld = base_level_displayed; 
	    // A strip has one bar per level from the base level to the depth: depth 4, base 0 and
	    // 10-pixel bars give 50 pixels; a base above the depth gives 0.
	    OV[thr].painth = Math.max(0, 1+OV[thr].depth-OV[thr].bld)*
		bar_height;
		new_height += OV[thr].painth;
	    }
    

	// Panels shorter than the viewport are padded so the strips still stack from the bottom edge.
	if(new_height<viewport.getExtentSize().height) {
	    new_height=viewport.getExtentSize().height;
	}

	// The maps only grow; a shorter layout uses a prefix of them.
	if(new_height > java.lang.reflect.Array.getLength(pixelToThr)) {
	    pixelToThr= new int[new_height];
	    pixelToLev= new int[new_height];
	}

	/////////////////////////////////////////

	// Now assign each thread a spot, which only depends on sizing parameters

	int previous_spot = new_height;

	// Stacks strips bottom-up by order: order 0 ends at new_height and each next order sits
	// directly above. A thread whose order matches no value in 0..nthreads-1 gets no new spot.
	for(int ord =0; ord<nthreads_displayed; ord++) {

            int thr=0;

	    // Linear search for the thread holding this order.
	    for(thr=0; 
		thr<nthreads_displayed && OV[thr].order != ord;
		thr++) {
		}
	    
	    if(thr != nthreads_displayed) {
                OV[thr].paintspot = previous_spot - OV[thr].painth;

		previous_spot = OV[thr].paintspot;
	    } 
	}


	/////////////////////////////////////////

	for(int thr  = 0; thr<nthreads_displayed; thr++) {
	    // The image may be shorter than the strip; drawspot aligns it to the strip's bottom, and
	    // paint fills the gap above it.
	    OV[thr].imgh = Math.min(OV[thr].h, OV[thr].painth);
	    OV[thr].drawspot = OV[thr].paintspot + (OV[thr].painth - OV[thr].imgh );
	    OV[thr].imgspot = 0;
	}


	/////////////////////////////////////////


	for(int i=0; i<new_height;  i++) {
	    // Clears the whole used range first, so rows outside every strip resolve to no thread.
	    pixelToThr[i]=-1;
	    pixelToLev[i]=0;
	}
	
	for(int thr=0; thr<nthreads_displayed; thr++) {

	    int base = OV[thr].paintspot+ OV[thr].painth-1;

	    for(int i=0; i<OV[thr].painth;  i++) {

		int pix = OV[thr].paintspot+i;
		if(pix<0) {
		    Out.p(Out.VERY_INFORMATIVE,"thr/pix " + thr + " " + pix);
		}
		pixelToThr[pix]=thr;
		// Level grows upward from the strip's bottom row: with paintspot 0, painth 30, 10-pixel
		// bars and base 0, row 29 is level 0 and row 0 is level 2.
		pixelToLev[pix]=OV[thr].bld+(base-pix)/bar_height;
	    }
	}

	return new_height;
    }


  /**
   * Requests a layout and position update, redrawing the images only if the scale changes.
   */
  public void need_new_draw() 
  {
      need_new_draw(false);
  }


  public void need_new_draw(boolean force) 
  {
      need_new_draw_synch(force);
  }



  /**
   * Synchronized so concurrent callers cannot interleave layout, scale and position changes. The
   * step order matters: the target is chosen from the old window before the state changes, the
   * layout needs the new thread count, and the view is positioned after the resize.
   */
  private synchronized void  need_new_draw_synch(boolean force_redraw) 
  {
     requestFocus();

     if(tnf == null) {  // no tnf file to display
	return;
    }

    double t_target = decide_target();

    // Vertical position measured from the bottom of the panel, which stays meaningful when the
    // height changes.
    int y_target = getHeight() - ((viewport.getViewPosition()).y);

    double new_zoom=requested_zoom;
    int new_base = requested_base;

    double new_time_min = tnf.get_mintime();
    double new_time_max = tnf.get_maxtime();

    int new_nthr = got_new_threads(tnf.get_total_threads());

    // Width scales with zoom but never falls below the viewport: 800 pixels at zoom 2.5 give 2000.
    int new_width = Math.max( (int)(initialSize.width * new_zoom),
			      viewport.getExtentSize().width); 

    double new_scaleX = compute_scaleX(new_width, new_time_min, new_time_max);

    // Only a scale change or a forced redraw restarts the draw threads; pure scrolling and
    // reordering only repaint.
    boolean new_draw_required = ( scaleX != new_scaleX)||force_redraw; 


    nthreads_displayed = new_nthr;
    time_min= new_time_min;
    time_max= new_time_max;
    base_level_displayed= new_base;


    zoomX = new_zoom;
    scaleX = new_scaleX;
    scaleY = -1.;


    // With largeZoom 8, zoom 5 uses both images, zoom 10 only the small one and zoom 2 only the
    // full one.
    if(zoomX < largeZoom) {
        bigOffscreenActive = true;
    } else {
        bigOffscreenActive = false;
    }

    if(zoomX > smallZoom) {
        smallOffscreenActive = true;
    } else {
        smallOffscreenActive = false;
    }

    if(bigOffscreenActive) {
	bgc=background1;
    } else {
	bgc=background2;  // grays out call stacks
    }	


    // Layout runs after nthreads_displayed and base_level_displayed are updated, as it reads both.
    int new_height= layout_stuff();


    // When the new layout is taller than the panel, the bottom-relative y is reduced by the extra
    // height beyond the viewport.
    if(new_height>getSize().height) {
	y_target -= (new_height - (viewport.getExtentSize()).height) ;
    }

    Dimension new_size = new Dimension(new_width, 
				       new_height);


    setPreferredSize(new_size); 

    viewport.revalidate();


    set_vp_keeping_target(t_target, y_target);
    // An unchanged position fires no change event, so the times and labels are updated here too.
    update_viewport_time_left_right();
    tv.setTimeLabels(time_left, time_right, (time_left+time_right)/2.);

    if(new_draw_required) {

	// Probe colours are prepared before the draw threads restart, since drawing reads each probe's
	// colour.
	ProbeInfo.maybe_gen_probes_colors();

	if(bigOffscreenActive) {
	    draw_full_offscreen.stop_and_run();
	}
	
	if(smallOffscreenActive) {

	    draw_small_offscreen2.stop_and_run();
	}
	
    }
    
    repaint(); // needed after setPreferredSize
    Out.p(Out.INFORMATIVE, "need_new_draw done " );
}


/**
 * Chooses the time to keep centred: a pending drag target first, then the highlighted bookmark if
 * strictly inside the window, then the visible bookmark nearest the middle, else the middle
 * itself.
 */
private double decide_target() {
    // if required to, it sets a narrow target

    if(nt != 0) {
	// The pending target is used once and reset; 0 means none pending.
	double rt = nt;
	nt= 0;
	return rt;
    }

    if(bookmarks == null) return 0.;

    double t_mid = (time_right+time_left)/2.;

    // get interactive/highlight  target

    if(highlighted != null) {
	double ht= highlighted.time;
	if(ht > time_left && ht < time_right) {
	    return highlighted.time;
	}
    }

    // get reachable bookmark closest to middle, to bookmark target
    boolean found = false;
    // Since time_min lies at or before the left edge, any bookmark strictly inside the window is
    // nearer the middle and replaces this start value.
    double best   = time_min;

    BookMark bm ;
    for(int i = 0; i < bookmarks.size(); i++) {

	bm = (BookMark) (bookmarks.elementAt(i));

	if(bm.time > time_left&& bm.time < time_right) {
	    found=true;

	    if(Math.abs(bm.time-t_mid) < Math.abs(best - t_mid)) {
	        best = bm.time;
	    }
	}
    }

    if(found) {
	return best;
    }

    return t_mid;
}


/**
 * Pending centring target from narrow_view; 0 means none.
 */
private double nt=0;

private void narrow_target(double t) {
    nt=t;
}


/**
 * Keeps the current bottom-relative vertical position while recentring horizontally.
 */
private void set_vp_keeping_target(double t_target) {
    int ycoord =  getHeight() - (viewport.getViewPosition()).y;
    set_vp_keeping_target(t_target, ycoord);
}


/**
 * Centres t_target horizontally and places the view so its top is coord pixels above the panel's
 * bottom; negative positions clamp to 0.
 */
private void set_vp_keeping_target(double t_target, int coord) {
    double time_span_by_viewport = port_pixw_to_time_delta((viewport.getExtentSize()).width);

      Point p  = new Point();         

      // The left edge is half a viewport before the target: a 100-unit span centred on 500 starts
      // at the pixel of 450.
      p.x = time_to_port_pixel(t_target - time_span_by_viewport/2.);
      p.y = getHeight() - coord;

      if(p.x < 0) p.x = 0;
      if(p.y < 0) p.y = 0;


      viewport.setViewPosition(p);


      Point p2 = viewport.getViewPosition(); 

      
      // When the viewport does not take the position, the mismatch is logged and the position set
      // once more.
      if(p2.x != p.x || p2.y != p.y) { // position not taken, set it again

        if(p2.y != p.y) {
          Out.p(Out.INFORMATIVE, " Error: y setViewPosition != getViewPosition "
		+ p.y + " " + p2.y);
	} else {
          Out.p(Out.INFORMATIVE, " Error: x setViewPosition != getViewPosition "
		+ p.x + " " + p2.x);
	}
        viewport.setViewPosition(p);
      }

  }




  /**
   * Renders one thread's calls between t0 and t1 into an image whose x origin is t0 and whose
   * level 0 is at the bottom of the thread's image height h. It returns as soon as the DrawThread
   * raises signal_draw, leaving a partial image.
   */
  protected void draw_calls_thr(Graphics gg, double t0, double t1, 
				DrawThread dtc, int thread_id) {
    int level;

      int j=0;

    int dlevel=0;

      int levels = OV[thread_id].depth;

    int thread;


    int np = time_delta_to_pixw(t1, t0);     

    int  bar_height=ThreadSchedulingVisualizer.IsCPUView()
	? CPU_BAR_HEIGHT : THREAD_BAR_HEIGHT;



    try {


    double min_width_in_nanosecond = port_pixw_to_time_delta(1);


    // marks pixel columns already drawn with a 1-pixel call, per level
    boolean contour[][]= new boolean[np][levels];

    


    // signal_draw asks for an early exit, which lets a restarted drawing begin without finishing
    // the stale one.
    if(dtc.signal_draw) {
	return;
    }


    Graphics g = gg;
    

          // Exact full-range drawing gets background1; any sub-range, such as the small image,
          // gets background2.
          if(t0==time_min&&t1==time_max) {
            g.setColor(background1);
        } else {
            g.setColor(background2);
        } 


	      int yyy= 0;
		  int hhh= OV[thread_id].h;
		  int xxx= 0;
		  int www= time_delta_to_pixw(t1, t0);
		  
		  g.fillRect(xxx, yyy,
			     www, 
			     hhh);

       	if(dtc.signal_draw) {
	    return;
	}


        Out.p(Out.INFORMATIVE," fetching iterator for thread " + thread_id + " "+t0 + " " +t1); 

	double time_done=t0;
	// A null iterator leaves only the background.
	Iterator it= tnf.calls_sub_iterator(thread_id, t0, t1);

	if(it == null) {
			  Out.p(Out.INFORMATIVE," iterator null ");  // debug 
	    return;
	}

        for(int k=0; k<levels; k++) {

		  if(dtc.signal_draw) {
		      return;
		  }
	
	    for(int ii=0; ii<np; ii++) contour[ii][k]=false;
	}

 	SubrCall c=null;
	boolean done = false;

	while(!done ) {

	    try {
		
		while(it.hasNext()) {

		    if(dtc.signal_draw) {
			return;
		    }
		    
		    c = (SubrCall)it.next();
		
		    double tstart = c.tstart;
		    double tstop  = c.tstop;
                
		    level = c.level;
		    thread= c.thread;
		
		    dlevel = level;
	
		    // Calls outside (t0, t1) are skipped but still advance time_done.
		    if(tstop > t0 && tstart < t1) {  // draw only calls in range
		
		    // Level k occupies rows h-(k+1)*bar_height upward from the bottom of the image.
		    int yy =   OV[thread_id].h - (dlevel +1)*bar_height;
		
		    int hh= bar_height ;
		
		    int xx= time_delta_to_pixw(tstart, t0);
		    int ww= time_delta_to_pixw(tstop, t0) - xx; 
		
		    // Zero or negative widths are treated as one pixel so even very short calls are
		    // marked.
		    if(ww <= 0) ww=1;
		
		    if(ww == 1) {
			
			if(xx<0 || xx>= np) continue;
	
			// Only the first one-pixel call in a column and level is drawn; later ones are
			// skipped.
			if (contour[xx][dlevel]) continue;

			contour[xx][dlevel] = true;
		    }
		
		    
		    g.setColor(c.probe.getColor());
		
		    // One row and, for bars wider than 2, one column are dropped as gaps between
		    // neighbours: a 5-pixel call draws 4 wide, a 1-pixel call is widened to MIN_WIDTH.
		    hh--;
		    if(ww < MIN_WIDTH) ww =MIN_WIDTH;
		    if(ww>2) ww--;
		    
		    g.fillRect(xx, yy, ww, hh);
		    }
		    // The start of the last call read, so a restart resumes near where drawing stopped.
		    time_done = tstart;
		    
		}
		done = true;
		
	    }   catch (ConcurrentModificationException e) {
		Out.p(Out.INFORMATIVE, "Concurent mod");
		
		// After a concurrent change to the trace, iteration restarts from time_done; calls redrawn
		// from there simply overpaint.
		it= tnf.calls_sub_iterator(thread_id, time_done, t1);
		
	    }
	}

    } catch (Exception e) {
	e.printStackTrace();
	Out.p(Out.SHOULD_SEE, "np,j,l,dev"+np+ " " + j + " " + levels + " " + dlevel);
	Thread.dumpStack();
    }
  }




    /**
     * Returns the visible slice of a thread's rendered image, or null if the slice cannot be cut,
     * such as when the image is too small.
     */
    private BufferedImage thread_img(int thr) {

	// x und width
	Rectangle rrr= new Rectangle();
	 rrr.x=(viewport.getViewPosition()).x;
	 rrr.width=(viewport.getExtentSize()).width;
	 rrr.y = OV[thr].imgspot;
	 rrr.height = OV[thr].imgh;
	 BufferedImage im;

	 try {


	 // The small image, aligned to the viewport so its x starts at 0, is used when it is active
	 // and the full image is either inactive or not in state2; otherwise the full image is cut at
	 // the view's x.
	 if(smallOffscreenActive && 
	    (!bigOffscreenActive || OV[thr].state != state2)) {
	     im = OV[thr].im2.getSubimage(0, rrr.y,
					  rrr.width, rrr.height);
	 } else {
	     im = OV[thr].im1.getSubimage(rrr.x, rrr.y,
					  rrr.width, rrr.height); 
	 }
	 } catch (Exception e) {
	     Out.p(Out.INFORMATIVE, " thr = " + thr + " y= " + rrr.y + 
		   " h = " + rrr.height);  // debug 
	     im = null;
	 }

	 return im;
    }

    

    /**
     * Paints images, separators, bookmarks and the drag outline over the current layout; while a
     * draw thread is still running it asks tv to repaint again soon.
     */
    @Override
    public void paint(Graphics g) {

	// Full trace width in pixels, used as the width of the fills and separators.
	int w = time_delta_to_pixw(time_max, time_min);
	int x = (viewport.getViewPosition()).x;


	BufferedImage im = null;
	int highspot= 1000000;

	for(int thr=0; thr<nthreads_displayed; thr++)  {
	    im = thread_img(thr);
	    if(im != null) {

		// Each slice is drawn at the viewport's x, so only the visible part of the panel is
		// covered.
		g.drawImage(im, x, OV[thr].drawspot, null);
	    } else {
	  	Out.p(Out.INFORMATIVE," null img" + thr);  // debug 
	    }

	    // Fills the part of the strip above the image with the current background.
	    if( OV[thr].painth != OV[thr].imgh) {
		// if thread is not fully covered by its offscreen image(s),
		// then directly paint it.
		g.setColor(bgc);  // clear is possible alternative
		
		g.fillRect( x, OV[thr].paintspot+1, 
			    w, OV[thr].painth - OV[thr].imgh);
	    }

	    g.setColor(threadSepColor);  // clear is possible alternative

	    // A one-pixel separator along the top of each strip.
	    g.fillRect(x, OV[thr].paintspot ,
		       w, 1);


	    highspot=Math.min(highspot,OV[thr].paintspot);
	}


	Rectangle vp_vr =viewport.getViewRect();

	// Fills any space above the topmost strip; with no threads the whole visible area shows
	// background1.
	if(nthreads_displayed != 0) {
	    g.setColor(threadSepColor);  // clear is possible alternative
	    g.fillRect( vp_vr.x, vp_vr.y,
			w, highspot-vp_vr.y);
	    
	} else {

	    g.setColor(background1);  // clear is possible alternative
	    g.fillRect( vp_vr.x, vp_vr.y,
			vp_vr.width, vp_vr.height );
	}
    
	paint_bookmarks(g);


	// XOR mode makes the outline visible over any colour.
	if(dragged) {
	    // NB: xOutline yOutline and others are already in viewport
	    // coordinate system, which is all I use here

	    g.setXORMode(Color.white);
	    
	    g.drawRect(xOutline, yOutline,
		       wOutline, hOutline);
	    
	    outlinePainted= true;
	    g.setPaintMode();
	}



	// Repaints every 20 ms while either draw thread is busy, so partly rendered images appear.
	if(   (tv != null && 
	         (draw_small_offscreen2.isrunning()) 
	         || draw_full_offscreen.isrunning()  )) {
		  tv.repaint(20);

	}

    }
    
    
  /**
   * Draws each bookmark as a one-pixel vertical line over the full panel height at its time; the
   * highlighted one uses the highlight colour.
   */
  private void paint_bookmarks(Graphics gg) {
     if(bookmarks == null) return;


     Graphics g = gg;
     
     int h = getHeight();
     for(int i = 0; i < bookmarks.size(); i++) {
        BookMark bm = (BookMark) bookmarks.elementAt(i);
	    int xx= time_delta_to_pixw(bm.time, time_min);
          g.setColor( bookmarkColor );
          if(bm  ==  highlighted) {
	        g.setColor( bookmarkColor_highlighted );
	    }	    
	    g.fillRect(xx, 0, 1, h);

     }
  }

}
