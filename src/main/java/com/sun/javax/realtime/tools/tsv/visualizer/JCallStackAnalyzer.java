/*
 * Builds the main window of the trace visualizer and routes user actions to the trace graphics,
 * the information panel and the D-script builder. The constructor creates the graphics area, the
 * sliders, the color chooser, the buttons and the text panels, and wires their listeners to the
 * shared TraceGraphics. It then lays everything out with GridBagLayout, builds the menus and shows
 * the frame. Most menu actions call a Help method and then act on trGraphics or dtr, reading names
 * and pids from textFields. Loading a trace file creates a fresh TNFinfo and hands it to the
 * graphics before loading starts, while .d and .dd files go to the Dtrace object instead. Groups
 * of D-script menu items are enabled and disabled together as a script is started, loaded or
 * predicated.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeListener;

/**
 * This is the main GUI window of the visualizer.
 */
@SuppressWarnings("serial")
class JCallStackAnalyzer extends JFrame {
    /**
     * Shared drawing area, created once in the constructor; every listener, the information panel
     * and the scroll viewport are bound to this one instance.
     */
    public
	TraceGraphics trGraphics;
    /**
     * Trace data of the last loaded trace file. readInputFile replaces it on each load and
     * appendFile adds to it, so it stays null until a non-D file has been read.
     */
    public TNFinfo tnf;
    /**
     * D-script builder bound to this frame. The "New ... D-script" menu items replace it with a
     * fresh instance, dropping the calls and predicates gathered so far.
     */
    public Dtrace dtr = new Dtrace(this);

    /**
     * Free text area shown in the lower left panel, under the color list, buttons and baselevel
     * slider.
     */
    public JTextArea scrolltext;
    protected Help help = new Help();
    private JLabel startTimeLabel;
    private JLabel stopTimeLabel;
    private JLabel deltaTimeLabel;
    protected JSlider zoomslider;
    JComboBox colorList;
    JButton chooserButton;
    JButton randomizerButton;
    private JSlider baselevel;
    /**
     * Information panel that menu actions read the selected call name, pid, exec name and run time
     * from.
     */
    protected TextFields textFields;
    private JScrollPane 
	textscroller; // scroll control for scrolltext field

    /**
     * Passed to each new TNFinfo when a trace is loaded.
     */
    private int maxrec = 0;
    /**
     * Passed once to the TraceGraphics constructor.
     */
    private int maxzoom = 0;
    /**
     * When true, every trace loaded afterwards gets tnf.nonorm() called before its file is loaded.
     */
    private boolean nonorm = false;
    /**
     * Set by delayednarrow and consumed by the next trace load, which passes the saved range to
     * its TNFinfo and then clears the flag.
     */
    private boolean delayednarrow = false;

    /**
     * Fixed 1000 by 800 size, used both for the graphics area and for the initial frame size.
     */
    private Dimension size;
    private final Border loweredBorder = new SoftBevelBorder(SoftBevelBorder.LOWERED);

    private static final long serialVersionUID = 1L;

    JCallStackAnalyzer(int mxr, int z, boolean nn) {
	setTitle("Thread Scheduling Visualizer");

	size = new Dimension(1000, 800);

	// Closing the window ends the whole JVM, not only this frame.
	addWindowListener(new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
		    System.exit(0);
		}
	    });

	maxrec = mxr;
	maxzoom = z; // Graphics
	nonorm = nn;

	startTimeLabel = new JLabel("Start");
	stopTimeLabel = new JLabel("Stop");
	deltaTimeLabel = new JLabel("Delta");

	// Main graphics area
	trGraphics = new TraceGraphics(size, this, maxzoom);

	// mouse handler
	MyMouseInputListener mm = new MyMouseInputListener(this, trGraphics);
	// The same listener object serves clicks and motion, and it is also handed to menuSetup so
	// that the thread exchange action can call its reenable.
	trGraphics.addMouseListener(mm);
	trGraphics.addMouseMotionListener(mm);

	// key handler
	trGraphics.addKeyListener(new MyKeyListener(trGraphics));

	// information handler
	textFields = new TextFields(trGraphics);

	//right button - popup window
	trGraphics.popupWindow.addMouseListener
	    (new PopupMouseListener(trGraphics, trGraphics.popupWindow));

	// Main graphics area, with scroller
	JScrollPane gscroller = new JScrollPane(trGraphics);
	// Arrow clicks scroll 5 pixels per step in both directions. The vertical bar always shows,
	// while the horizontal one appears only when the graphics are wider than the view.
	gscroller.getVerticalScrollBar().setUnitIncrement (5);
	gscroller.setVerticalScrollBarPolicy
	    (ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	gscroller.getHorizontalScrollBar().setUnitIncrement (5);
	gscroller.setHorizontalScrollBarPolicy
	    (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	//  tell which viewport is the one seen and hence Graphics has to draw
	trGraphics.setupviewport(gscroller.getViewport());

	// zoom slider
	zoomslider = new JSlider(0, 400, 100); // Min = 0, Max = 400, initz = 100
	ChangeListener listener = new SliderListener(zoomslider, trGraphics);
	Mouseinput mouseup = new Mouseinput(trGraphics);
	zoomslider.addChangeListener(listener);
	zoomslider.addMouseListener(mouseup);
	// The slider is created at 100 and set to 0 only after its listener is attached, so the change
	// reaches SliderListener and the graphics start unzoomed.
	zoomslider.setValue(0);

	// Button, colors, trace selection
	ButtonListener buttonListener = new ButtonListener(trGraphics, textFields);
	// One ButtonListener instance, holding trGraphics and textFields, serves both buttons.
	chooserButton = new JButton("Chooser");
	chooserButton.addActionListener(buttonListener);
	randomizerButton = new JButton("Randomizer");
	randomizerButton.addActionListener(buttonListener);
	String[] colorChoices = {"Set by priorities",
				 "Set by CPU",
				 "Set by Thread ID",
				 "Set to grey",
				 "Mark MPI"};
	colorList = new JComboBox(colorChoices);
	// Index 0 is selected before the listener is attached, so ComboListerner receives no action
	// for this initial choice.
	colorList.setSelectedIndex(0);
	colorList.addActionListener(new ComboListerner(trGraphics));
	// Uses a heavyweight popup, which Swing shows in its own window, so the list is not hidden
	// behind any heavyweight component beneath it.
	colorList.setLightWeightPopupEnabled (false);

    	// Two-position slider, 0 or 1, handled by SliderListener2. Setting 0 equals its initial
    	// value, so no change event is fired here.
    	baselevel = new JSlider(0, 1, 0);
	ChangeListener listener2 = new SliderListener2(baselevel, trGraphics);
	Mouseinput mouseup2 = new Mouseinput(trGraphics);
	baselevel.addChangeListener(listener2);
	baselevel.addMouseListener(mouseup2);
	baselevel.setValue(0);

	scrolltext = new JTextArea();

	textscroller = new JScrollPane(scrolltext);
	textscroller.setHorizontalScrollBarPolicy
	    (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	textscroller.setVerticalScrollBarPolicy
	    (ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);	    


	/***** Layout! GridBag it is !*****/
 	JPanel tlabels = new JPanel();
	// The bottom row holds two panels side by side: controllPanel on the left holds the color
	// list, the buttons, the baselevel slider and the text area, and controlrPanel on the right
	// holds textFields.
	JPanel controllPanel = new JPanel();
	JPanel controlrPanel = new JPanel();
 
	GridBagLayout contentGBL = new GridBagLayout();
	GridBagLayout tlabelsGBL = new GridBagLayout();
	GridBagLayout controllGBL = new GridBagLayout();
	GridBagLayout controlrGBL = new GridBagLayout();

	GridBagConstraints contentCSTR = new GridBagConstraints();
	GridBagConstraints tlabelsCSTR = new GridBagConstraints();
	GridBagConstraints controllCSTR = new GridBagConstraints();
	GridBagConstraints controlrCSTR = new GridBagConstraints();


	// Time labels layout management
	tlabels.setLayout(tlabelsGBL);
	// if the parent is resized
	tlabelsCSTR.gridx = 0; // start at x=0
	tlabelsCSTR.gridy = 0; // only one row
	// Equal weightx for the three labels makes them share the row's width evenly, with start,
	// delta and stop running from left to right.
	tlabelsCSTR.weightx = 1.0;
	tlabelsCSTR.weighty = 0.0;
	tlabelsCSTR.fill = GridBagConstraints.HORIZONTAL;
	tlabelsCSTR.anchor =GridBagConstraints.WEST;
	tlabelsGBL.setConstraints(startTimeLabel, tlabelsCSTR);
	tlabelsCSTR.gridx++;
	tlabelsCSTR.anchor = GridBagConstraints.CENTER;
	tlabelsGBL.setConstraints(deltaTimeLabel,tlabelsCSTR);
	tlabelsCSTR.gridx++;
	tlabelsCSTR.anchor = GridBagConstraints.EAST;
	tlabelsGBL.setConstraints(stopTimeLabel, tlabelsCSTR);
	tlabels.add(startTimeLabel);
	tlabels.add(deltaTimeLabel);
	tlabels.add(stopTimeLabel);


	// Control layout management
        controllPanel.setLayout(controllGBL);
 	controlrPanel.setLayout(controlrGBL);
       
	// Grid of the left panel: row 0 holds the color list and both buttons in columns 0 to 2, row 1
	// holds the baselevel slider across all three columns, and row 2 holds the text area across
	// all three.
	controllCSTR.gridx=0;
	controllCSTR.gridy=0;
	controllCSTR.weightx=1.0;
	controllCSTR.weighty=1.0;
	controllCSTR.fill=GridBagConstraints.HORIZONTAL;
	controllCSTR.anchor=GridBagConstraints.NORTH;
	controllCSTR.gridwidth = GridBagConstraints.REMAINDER;
	controllCSTR.gridx=0;
	// These settings override the REMAINDER width and the weighty set just above, so the color
	// list takes one cell in column 0 with no vertical weight.
	controllCSTR.gridwidth = 1;
	controllCSTR.gridheight = 1;
	controllCSTR.weighty=0.0;
	controllGBL.setConstraints(colorList, controllCSTR);
		
	controllCSTR.gridx++;
	controllCSTR.weighty=0.0;
	controllGBL.setConstraints(chooserButton, controllCSTR);

	controllCSTR.gridx++;
	controllCSTR.weighty=0.0;
	controllGBL.setConstraints(randomizerButton, controllCSTR);

	controllCSTR.gridx=0;
	controllCSTR.gridy++;
	controllCSTR.gridwidth = 3;
	controllCSTR.gridheight = 1;
	controllCSTR.weightx=1.0;
	controllCSTR.weighty=0.0;
	controllGBL.setConstraints(baselevel, controllCSTR);

	// A fresh constraints object resets fill, anchor and weightx to their defaults before the text
	// area's row. That row alone gets weighty 1.0 and BOTH fill, so it takes the panel's spare
	// height.
	controllCSTR = new GridBagConstraints();
	controllCSTR.gridx=0;
	controllCSTR.gridy=2;
	controllCSTR.gridwidth = 3;
	controllCSTR.gridheight = 1;
	controllCSTR.weighty=1.0;
	controllCSTR.fill=GridBagConstraints.BOTH;
	controllCSTR.anchor=GridBagConstraints.CENTER;
	controllGBL.setConstraints(textscroller, controllCSTR);

	// The add order differs from the grid order, because GridBagLayout places each component by
	// the constraints set for it, not by when it was added.
	controllPanel.add(baselevel);
	controllPanel.add(colorList);
	controllPanel.add(chooserButton);
	controllPanel.add(randomizerButton);
	controllPanel.add(textscroller);


	// The default gridx is GridBagConstraints.RELATIVE, which is -1, so this increment puts
	// textFields in column 0.
	controlrCSTR.gridx++;
	controlrCSTR.gridheight=10;
	controlrCSTR.gridwidth= GridBagConstraints.REMAINDER;
	controlrCSTR.fill=GridBagConstraints.HORIZONTAL;
	controlrCSTR.weightx=10.0;
	controlrGBL.setConstraints(textFields, controlrCSTR);

	controlrPanel.add(textFields);

	// Things directly on the content pane:
	Container contentPane = getContentPane();
	// Content pane rows: the graphics scroller spans rows 0 and 1 with all the vertical weight,
	// the time labels sit in row 2, the zoom slider in row 3, and the two control panels side by
	// side in row 4.
	contentPane.setLayout(contentGBL);
	contentCSTR.gridx=0;
	contentCSTR.gridy=0;
	contentCSTR.weightx = 1.0;
	contentCSTR.weighty = 1.0;
	contentCSTR.gridwidth = GridBagConstraints.REMAINDER;
	contentCSTR.gridheight=2;
	contentCSTR.fill = GridBagConstraints.BOTH;
	contentCSTR.anchor = GridBagConstraints.NORTHEAST;
	contentGBL.setConstraints(gscroller, contentCSTR);

	contentCSTR = new GridBagConstraints();
	contentCSTR.gridx=0;
	contentCSTR.gridy = 2;
	contentCSTR.gridwidth=GridBagConstraints.REMAINDER;
	contentCSTR.fill = GridBagConstraints.HORIZONTAL;
	contentGBL.setConstraints(tlabels, contentCSTR);

	contentCSTR = new GridBagConstraints();
	contentCSTR.gridx=0;
	contentCSTR.gridy = 3;
	contentCSTR.gridwidth=GridBagConstraints.REMAINDER;
	contentCSTR.fill = GridBagConstraints.HORIZONTAL;
	contentGBL.setConstraints(zoomslider, contentCSTR);

	contentCSTR=new GridBagConstraints();
	contentCSTR.gridx=0;
	contentCSTR.gridy = 4;
	contentCSTR.weightx = 1.0;
	contentCSTR.weighty = 0.0;
	contentCSTR.gridheight=1;
	contentCSTR.fill=GridBagConstraints.BOTH;
	contentCSTR.anchor=GridBagConstraints.NORTHEAST;
	contentGBL.setConstraints(controllPanel, contentCSTR);

	contentCSTR=new GridBagConstraints();
	// Column 1 of row 4, to the right of controllPanel, and taking the rest of that row.
	contentCSTR.gridx=1;
	contentCSTR.gridy=4;
	contentCSTR.weightx = 2.0;
	contentCSTR.weighty = 0.0;
	contentCSTR.gridwidth=GridBagConstraints.REMAINDER;
	contentCSTR.gridheight=1;
	contentCSTR.fill=GridBagConstraints.HORIZONTAL;
	contentGBL.setConstraints (controlrPanel, contentCSTR);

	contentPane.add(gscroller);
	contentPane.add(tlabels);
	contentPane.add(zoomslider);
	contentPane.add(controllPanel);
	contentPane.add(controlrPanel);

	// Menus are built only after textFields, zoomslider and trGraphics exist, since their actions
	// use them.
	menuSetup(mm);

	// redraw the graphics when the frame is resized
	addComponentListener(new ComponentL(trGraphics));

	// The frame is sized and shown only after every component and menu has been added.
	setSize(size);
	setVisible(true);

    }

    /**
     * Builds the menu bar: File (open, append, exit), Bookmarks, Dtrace with its Black&White and
     * Predicate submenus, and About. Items that act on a loaded D-script go into dtrmenus, and the
     * pid and exec predicate items go into pidmenus and execmenus, so the ctrl_ methods can toggle
     * them as groups. mm is used only by the thread exchange action.
     */
    private void menuSetup(final MyMouseInputListener 
			   mm) {

	// Both submenus are filled further down and attached to the Dtrace menu near its end.
	JMenu bwmenu = new JMenu("Black&White"); // black 'n white submenu of Dtrace
	JMenu predmenu = new JMenu("Predicate");


	JMenuBar menuBar = new JMenuBar();
	setJMenuBar(menuBar); 

	JMenu menu = new JMenu("File");
	menu.setMnemonic(KeyEvent.VK_F);
	menu.getAccessibleContext().setAccessibleDescription("Some text, no idea for what purpose");
	menuBar.add(menu);

	JMenuItem menuItem = new JMenuItem("Open...");
	menuItem.setMnemonic('o');
	// Open and Append each get their own MyActionListener; only the Append one is put in append
	// mode before it is attached.
	ActionListener
	    startFileChooser = new MyActionListener(this);
	menuItem.addActionListener(startFileChooser);
	menu.add(menuItem);

	menuItem = new JMenuItem("Append...");
	menuItem.setMnemonic('a');
	MyActionListener
	    startFileChooser2 = new MyActionListener(this);
	startFileChooser2.appendmode();
	menuItem.addActionListener(startFileChooser2);
	menu.add(menuItem);



	menuItem = new JMenuItem("Exit");
	menuItem.setMnemonic('x');
	menuItem.getAccessibleContext().setAccessibleDescription("Exit the application");
   	// Exit ends the JVM, just as closing the window does.
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
   		    System.exit(0);
   		}
   	    });
   	menu.add(menuItem);

	menu = new JMenu("Bookmarks");
	menu.setMnemonic(KeyEvent.VK_B);
	menuBar.add(menu);

	menuItem = new JMenuItem("Help");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Bookmarks();
   		}
   	    });
   	menu.add(menuItem);

	menuItem = new JMenuItem("Remove all bookmarks");
	menuItem.setMnemonic('r');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Bookmarks_remove_bookmarks();
		    trGraphics.clearBookmarks();
   		}
   	    });
   	menu.add(menuItem);

	menuItem = new JMenuItem("Narrow to bookmarks");
	menuItem.setMnemonic('n');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Bookmarks_narrow();
		    // When narrow_to_bookmarks returns 0, the action ends with the zoom and the drawing
		    // left as they were. Otherwise the zoom is reset and a full redraw is requested.
		    if (trGraphics.narrow_to_bookmarks() == 0)
			return;
		    zoomslider.setValue(0);
		    trGraphics.need_new_draw(true);
   		}
   	    });
   	menu.add(menuItem);

	menuItem = new JMenuItem("Widen");
	menuItem.setMnemonic('w');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Bookmarks_widen();
		    // While zoomed, Widen only resets the zoom slider and redraws. widen_view runs only
		    // when the slider is already at 0.
		    if (zoomslider.getValue() != 0) {
			Out.p (Out.SHOULD_SEE, 
			       "Widen was transformed into unzooming the window");
			zoomslider.setValue(0);
			trGraphics.need_new_draw(true);
		    } else {
			trGraphics.widen_view();
		    }
   		}
   	    });
   	menu.add(menuItem);


	menuItem = new JMenuItem("eXchange threads");
	menuItem.setMnemonic('x');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Bookmarks_exchange();
		    // After the thread order is swapped, the graphics are redrawn and the mouse listener's
		    // reenable is called.
		    trGraphics.exchange_order();
		    trGraphics.need_new_draw(true);
		    mm.reenable();
   		}
   	    });
   	menu.add(menuItem);


	menu = new JMenu("Dtrace");
	menu.setMnemonic('d');
	menuBar.add(menu);


	menuItem = new JMenuItem("Help");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace();
   		}
	    });
   	menu.add(menuItem);

	menuItem = new JMenuItem("Add this call (a)");
	menuItem.setMnemonic('a');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_add_call();
		    String name = textFields.nameField.getText();
		    dtr.addcall(name);
   		}
	    });
	// Registered in dtrmenus, so ctrl_load_d can disable it together with the other
	// script-building items.
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Add calls upward (b)");
	menuItem.setMnemonic('b');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_adds_upward();
		    trGraphics.acu();
   		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Add calls downward (c)");
	menuItem.setMnemonic('c');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_adds_downward();
		    trGraphics.acd();
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Remove this call");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_remove_call();
		    String name = textFields.nameField.getText();
		    dtr.removecall(name);
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Remove calls upward");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_remove_upward();
		    trGraphics.rcu();
   		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Remove call downward");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_remove_downward();
		    trGraphics.rcd();
   		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);
	
	menu.addSeparator();
	
	menuItem = new JMenuItem("Do mutex (m)");
	menuItem.setMnemonic('m');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_add_mutex();
		    dtr.addcall("mutex");
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Do putnext (p)");
	menuItem.setMnemonic('p');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_add_putnext();
		    dtr.addcall("putnext");
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Do strategy");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
  		    Help.Dtrace_add_strategy();
		    dtr.addcall("strategy");
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Do strategy/ZFS");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
  		    Help.Dtrace_add_strategy();
		    dtr.addcall("strategy");
		    // Adds three probe calls in this order, under the same help text as "Do strategy".
		    dtr.addcall("zil_flush_vdevs");
		    dtr.addcall("spa_sync");
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Do resume");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
  		    Help.Dtrace_add_strategy();
		    dtr.addcall("resume");
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Do all syscalls (s)");
	menuItem.setMnemonic('s');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
  		    Help.Dtrace_do_all_syscalls();
		    dtr.doallsyscall();
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Do Pat's list (all)");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
  		    Help.Dtrace_dorochslist();
		    dtr.dorochslist();
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	// One item per entry in Dtrace.listnames. The copy s is final, so each item's action keeps its
	// own list name.
	for (int j = 0; j < Array.getLength(Dtrace.listnames); j++) {
	    menuItem = new JMenuItem("Do " + Dtrace.listnames[j]);
	    final String s = Dtrace.listnames[j];
	    menuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e){
			Help.Dtrace_dorochslist();
			dtr.dolist(s);
		    }
		});
	    dtrmenus.add(menuItem);
	    menu.add(menuItem);
	}

	menuItem = new JMenuItem("Trace execname (costly)");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
  		    Help.Dtrace_trace_execname();
 		    dtr.doexecname();
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);

	menuItem = new JMenuItem("Trace initial stack (very costly)");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
  		    Help.Dtrace_trace_initial_stack();
		    dtr.doinitialstack();
		}
	    });
	dtrmenus.add(menuItem);
   	menu.add(menuItem);


	menu.addSeparator();

	menuItem = new JMenuItem("Help");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_black_and_white();
		}
	    });
	bwmenu.add(menuItem);

	menuItem = new JMenuItem("White List this call");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    String name = textFields.nameField.getText();
		    dtr.whitelistcall(name);
		}
	    });
	bwmenu.add(menuItem);

	menuItem = new JMenuItem("White List calls upward");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_black_and_white();
		    trGraphics.wlcu();
		}
	    });
	bwmenu.add(menuItem);

	menuItem = new JMenuItem("White List calls downward");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_black_and_white();
		    trGraphics.wlcd();
		}
	    });
	bwmenu.add(menuItem);

	menuItem = new JMenuItem("Black List this call");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    String name = textFields.nameField.getText();
		    dtr.blacklistcall(name);
		}
	    });
	bwmenu.add(menuItem);

	menuItem = new JMenuItem("Black List calls upward");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_black_and_white();
		    trGraphics.blcu();
		}
	    });
	bwmenu.add(menuItem);

	menuItem = new JMenuItem("Black List calls downward");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_black_and_white();
		    trGraphics.blcd();
		}
	    });
	bwmenu.add(menuItem);

	menuItem = new JMenuItem("Help");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_predicate();
		}
	    });
	predmenu.add(menuItem);

	menuItem = new JMenuItem("Filter out Kernel Idle loop");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_filter_idle();
		    dtr.filteridle();
		}
	    });
	predmenu.add(menuItem);

	menuItem = new JMenuItem("Filter out Dtrace itself");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_filter_dtrace();
		    dtr.filterdtrace();
		}
	    });
	predmenu.add(menuItem);

	menuItem = new JMenuItem("Filter out Java");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_filter_java();
		    dtr.filterjava();
		}
	    });
	predmenu.add(menuItem);

	menuItem = new JMenuItem("Predicate-in this execname");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    // getComm returns null when no name is in the pid:exec field, and then only a message
		    // is printed. After a successful predicate the exec predicate items are disabled, so
		    // one exec predicate can be added per script until a New D-script action enables them
		    // again.
		    String comm = textFields.getComm();
		    if (comm != null) {
			dtr.predicateinexec(comm);
			ctrl_execpredication (false);
		    } else
			Out.p(Out.SHOULD_SEE, 
			      "No name specified in the pid:exec field");
		}
	    });
	execmenus.add(menuItem);
	predmenu.add(menuItem);

	menuItem = new JMenuItem("Predicate-out this execname");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    String comm = textFields.getComm();
		    if (comm != null) {
			dtr.predicateoutexec(comm);
			ctrl_execpredication (false);
		    } else
			Out.p(Out.SHOULD_SEE, 
			      "No name specified in the pid:exec field");
		}
	    });
	execmenus.add(menuItem);
	predmenu.add(menuItem);

	menuItem = new JMenuItem("Predicate-in this pid");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    // A pid of -1 from getPid becomes 0 before it is passed on. Afterwards both pid
		    // predicate items are disabled, as with the exec items.
		    int pid = textFields.getPid();
		    if (pid == -1)
			pid = 0; /* dtrace that predicated on pid 0 */
		    dtr.predicateinpid(pid);
		    ctrl_pidpredication (false);
		}
	    });
	pidmenus.add(menuItem);
	predmenu.add(menuItem);

	menuItem = new JMenuItem("Predicate-out this pid");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    int pid = textFields.getPid();
		    if (pid == -1)
			pid = 0; /* dtrace that predicated on pid 0 */
		    dtr.predicateoutpid(pid);
		    ctrl_pidpredication (false);
		}
	    });
	pidmenus.add(menuItem);
	predmenu.add(menuItem);

	menu.add(bwmenu);
	menu.add(predmenu);

	// JMenu extends JMenuItem, so both submenus join dtrmenus and are enabled and disabled as
	// whole menus.
	dtrmenus.add(bwmenu);
	dtrmenus.add(predmenu);


	menu.addSeparator();

  	// Inside the listener classes below, this would mean the listener, so the frame is captured
  	// here for the new Dtrace instances.
  	final JCallStackAnalyzer j = this; // for new Dtrace
	menuItem = new JMenuItem("New Kernel D-script (k)");
	menuItem.setMnemonic('k');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_new_kernel();
	   	    // Replaces the current script with an empty one and re-enables every script, pid and
	   	    // exec menu item.
	   	    dtr = new Dtrace(j);
		    ctrl_load_d (true);
  		}
	    });
   	menu.add(menuItem);

	menuItem = new JMenuItem("New User D-script (u)");
	menuItem.setMnemonic('u');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_new_user();
	   	    dtr = new Dtrace(j);
		    // Same as the kernel script, except that the new script is first given the pid from
		    // the information panel.
		    dtr.userpid(textFields.getPid());
		    ctrl_load_d (true);
  		}
	    });
	menu.add(menuItem);

	menuItem = new JMenuItem("List D-script (l)");
	menuItem.setMnemonic('l');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_list();
		    // List and Save are in dtrmenus, while Run and both New items are not, so those three
		    // stay enabled whenever script items are disabled.
		    dtr.listit();
  		}
	    });
	dtrmenus.add(menuItem);
	menu.add(menuItem);

	menuItem = new JMenuItem("Save D-Script (d)");
	menuItem.setMnemonic('d');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    Help.Dtrace_save();
		    dtr.scriptit();
  		}
	    });
	dtrmenus.add(menuItem);
	menu.add(menuItem);

	menuItem = new JMenuItem("Run (r)");
	menuItem.setMnemonic('r');
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    String inputValue, predicate = null;
		    int pid=0;
		    Help.Dtrace_run_display();
		    // Any exception in this block, such as a time field holding "abc", leads to a run with
		    // time 3.0 and the pid read so far. pid stays 0 if getPid itself failed.
		    try {
			inputValue = textFields.timeField.getText();
			pid = textFields.getPid();
			double time = Double.parseDouble(inputValue);
			dtr.runit(time,pid);
		    } catch (Exception ee) {
			dtr.runit(3.0, pid);
		    }
  		}
	    });
	menu.add(menuItem);

	menu = new JMenu("About");
	menu.setMnemonic(KeyEvent.VK_A);
	menuBar.add(menu);

	menuItem = new JMenuItem("About");
   	menuItem.addActionListener(new ActionListener() {
   		public void actionPerformed(ActionEvent e){
		    
		    // The version comes from ThreadSchedulingVisualizer.VERSION_STRING. With a null
		    // parent, the dialog is not tied to this frame.
		    JOptionPane.showMessageDialog
			(null, 
			 "                    Thread Scheduling Visualizer "
			 + ThreadSchedulingVisualizer.VERSION_STRING + "\n"
			 + "Copyright 2009 Example Vendor Ltd. All rights reserved.");
		}
    });
   	menu.add(menuItem);
       
    }

    /**
     * Item groups filled by menuSetup. Field initializers run before the constructor body, so
     * these vectors exist when the constructor calls menuSetup even though they are declared
     * later.
     */
    private Vector pidmenus = new Vector();
    private Vector execmenus = new Vector();
    private Vector dtrmenus = new Vector();

    /**
     * Sets the enabled state of every item registered in pidmenus.
     */
    private void ctrl_pidpredication(boolean on) {
	for (int i=0; i < pidmenus.size(); i++) {
	    ((JMenuItem)pidmenus.elementAt(i)).setEnabled (on);
	}
    }

    private void ctrl_execpredication(boolean on) {
	for (int i=0; i < execmenus.size(); i++) {
	    ((JMenuItem)execmenus.elementAt(i)).setEnabled (on);
	}
    }	

    /**
     * Turns every script-dependent item on or off, pid and exec predicate items included. It is
     * called with true for a new script and with false when a .d file is read.
     */
    private void ctrl_load_d(boolean on) {
	ctrl_pidpredication (on);
	ctrl_execpredication (on);
	for (int i=0; i < dtrmenus.size(); i++) {
	    ((JMenuItem)dtrmenus.elementAt(i)).setEnabled (on);
	}
    }


    /**
     * Range stored by delayednarrow for the next trace load.
     */
    private double delay_t0, delay_t1;

    /**
     * Only records the range; nothing is narrowed until readInputFile creates the next TNFinfo. A
     * second call before a load overwrites the first range.
     */
    protected void delayednarrow(double t0, double t1) {
	delayednarrow = true;
	delay_t0 = t0;
	delay_t1 = t1;
    }

    /**
     * Loads with the default time of day "0:0:0.0" and an hrt of -1, so no time-of-day mapping is
     * set on the trace.
     */
    protected void readInputFile(String file, String kelf) {
	readInputFile(file, kelf, "0:0:0.0", -1L);
    }

    protected void readInputFile(String file, String kelf, String tod, long hrt) {
	StringTokenizer st = new StringTokenizer(file, "/");
	String filename = ""; 
	while (st.hasMoreElements()) {
	    filename = st.nextToken();
	}

	final String afile = file;
	// The title is changed through EventQueue.invokeLater, so the Swing update runs on the event
	// thread whichever thread called this method.
	EventQueue.invokeLater(new Runnable() {
		public void run() {
		    setTitle("Thread Scheduling Visualizer - " + afile);
		}
	    });

	// .dd files go to dtr.read_dd and .d files to dtr.read_d, with the script items disabled first
	// for .d. Neither path creates a TNFinfo, but both still get the new title set above.
	if (file.endsWith (".dd")) {
	    dtr.read_dd (file);
	    return;
	} else if (file.endsWith (".d")) {
	    ctrl_load_d (false);
	    dtr.read_d (file);
	    return;
	} 
	
	// Every other file is treated as a trace, and a new TNFinfo built with maxrec and kelf
	// replaces tnf.
	tnf = new TNFinfo (this, maxrec, kelf);
	
	if (nonorm)
	    tnf.nonorm();

	// A pending narrow range is applied to this trace only; clearing the flag keeps it from
	// reaching later loads.
	if (delayednarrow) {
	    tnf.delaynarrow(delay_t0, delay_t1);
	    delayednarrow = false;
	}

	// An hrt of -1 means no time-of-day pair was given.
	if (hrt != -1L) {
	    tnf.timeofday_eqv_hrtime(tod, hrt);
	}
	// The zoom reset and the bookmark clearing happen before the graphics get the new trace, so no
	// zoom or bookmark from the previous trace carries over.
	zoomslider.setValue(0);
	trGraphics.clearBookmarks();
	trGraphics.settnffile(tnf);
	// the graphics hold the new trace before its loading thread starts, so the draw at the end
	// of a quick load lays out this trace
	tnf.loadFile(file);
    }

    /**
     * Adds the file to the current trace, so a trace must first have been loaded by readInputFile;
     * tnf is null before that.
     */
    protected void appendFile(String file) {
	tnf.appendFile(file);
    }

    // update label text
    public void setTimeLabels(double tl,
			      double tr,
			      double tm) {
	// Always twelve fraction digits. For example, 1.5 becomes "1.500000000000 s". No grouping
	// separator appears. The decimal separator follows the default locale.
	DecimalFormat timeFormat = new DecimalFormat();

	timeFormat.setMinimumFractionDigits(12);
	timeFormat.setMaximumFractionDigits(12);
	timeFormat.setGroupingUsed (false);

	// tl fills the start label, tr fills the stop label, and tm fills the delta label shown
	// between them.
	startTimeLabel.setText(timeFormat.format(tl) + " s");
	stopTimeLabel.setText(timeFormat.format(tr) + " s");
	deltaTimeLabel.setText(timeFormat.format(tm) + " s");
    }
    

    /**
     * Does nothing while textFields or its predicate field has not yet been created.
     */
    public void setpredfield (String pred) {
	if (textFields != null && textFields.predicateField != null) 
	    textFields.predicateField.setText (pred);
    }


    /**
     * Returns null in the same not-yet-created case, so callers must handle null.
     */
    public String getpredfield () {
	if (textFields != null && textFields.predicateField != null) 
	    return textFields.predicateField.getText ();
	return null;
    }

    /**
     * Unlike the predicate methods, this has no null check, so it must not be called before the
     * constructor has created textFields.
     */
    public void setIntervals (int intervals) {
	textFields.intervalField.setValue(intervals);
    }


}
