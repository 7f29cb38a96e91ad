package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Test helper: opens the window as main() does, loads files as the program does and waits for the
 * loading threads, and sends mouse events to the window's own listeners.
 */
class Tsv {

    static JCallStackAnalyzer open(boolean nonorm) {
	ThreadSchedulingVisualizer.window = new JCallStackAnalyzer(0, 5, nonorm);
	return ThreadSchedulingVisualizer.window;
    }

    static File copy(File dir, String resource, String name) throws IOException {
	File f = new File(dir, name);
	f.getParentFile().mkdirs();
	InputStream in = Tsv.class.getResourceAsStream("/" + resource);
	Files.copy(in, f.toPath());
	in.close();
	return f;
    }

    static TNFinfo load(JCallStackAnalyzer w, File f) throws Exception {
	w.readInputFile(f.getPath(), null);
	waitLoaded();
	return w.tnf;
    }

    /** Waits for every RunTnf thread, then for the event queue. */
    static void waitLoaded() throws Exception {
	for (int i = 0; i < 400 && loading(); i++) {
	    Thread.sleep(50);
	}
	edt();
    }

    private static boolean loading() {
	Iterator it = Thread.getAllStackTraces().keySet().iterator();
	while (it.hasNext()) {
	    Thread t = (Thread) it.next();
	    if (t.isAlive() && t.getName().equals("RunTnf Thread")) return true;
	}
	return false;
    }

    /**
     * Waits until a trace other than old has been loaded (a D-script run loads its .dtr): its
     * loading thread may start a moment after the window takes the new trace.
     */
    static TNFinfo waitNewTrace(JCallStackAnalyzer w, TNFinfo old) throws Exception {
	for (int i = 0; i < 400 && (w.tnf == old || field(w.tnf, "wide_calls") == null); i++) {
	    Thread.sleep(50);
	}
	waitLoaded();
	return w.tnf;
    }

    static void edt() throws Exception {
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		}
	    });
    }

    /** Gives the trace view the keyboard focus, which hover handling needs. */
    static void focus(JCallStackAnalyzer w) throws Exception {
	w.toFront();
	w.trGraphics.requestFocusInWindow();
	for (int i = 0; i < 100 && !w.trGraphics.hasFocus(); i++) {
	    Thread.sleep(50);
	}
    }

    static Vector calls(TNFinfo tnf, int thr) {
	Vector v = new Vector();
	Iterator it = tnf.calls_sub_iterator(thr, tnf.get_mintime() - 1, tnf.get_maxtime() + 1);
	while (it != null && it.hasNext()) {
	    v.add(it.next());
	}
	return v;
    }

    /** The first call named name, on any thread, or null. */
    static SubrCall call(TNFinfo tnf, String name) {
	for (int thr = 0; thr < tnf.get_total_threads(); thr++) {
	    Iterator it = calls(tnf, thr).iterator();
	    while (it.hasNext()) {
		SubrCall c = (SubrCall) it.next();
		if (c.probe.name.equals(name)) return c;
	    }
	}
	return null;
    }

    static Vector names(TNFinfo tnf, int thr) {
	Vector v = new Vector();
	Iterator it = calls(tnf, thr).iterator();
	while (it.hasNext()) {
	    v.add(((SubrCall) it.next()).probe.name);
	}
	return v;
    }

    static Object field(Object o, String name) throws Exception {
	Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    static Vector bookmarks(JCallStackAnalyzer w) throws Exception {
	return (Vector) field(w.trGraphics, "bookmarks");
    }

    /** Panel x of a time. */
    static int x(JCallStackAnalyzer w, double time) {
	return w.trGraphics.time_to_port_pixel(time);
    }

    /** Panel y of the middle of a level of a thread's band. */
    static int y(JCallStackAnalyzer w, int thr, int level) {
	ThreadGraphics t = w.trGraphics.OV[thr];
	int bar = w.trGraphics.THREAD_BAR_HEIGHT;
	return t.paintspot + t.painth - 1 - (level - t.bld) * bar - bar / 2;
    }

    private static MouseListener mouse(JCallStackAnalyzer w) {
	MouseListener[] ml = w.trGraphics.getMouseListeners();
	for (int i = 0; i < ml.length; i++) {
	    if (ml[i] instanceof MyMouseInputListener) return ml[i];
	}
	return null;
    }

    /** Press and release of a button (MouseEvent.BUTTON1..3) with extended modifiers. */
    static void click(JCallStackAnalyzer w, int x, int y, int button, int modifiers) {
	MouseListener m = mouse(w);
	m.mousePressed(event(w, MouseEvent.MOUSE_PRESSED, x, y, button, modifiers));
	m.mouseReleased(event(w, MouseEvent.MOUSE_RELEASED, x, y, button, modifiers));
    }

    static void drag(JCallStackAnalyzer w, int x0, int x1, int y) {
	MyMouseInputListener m = (MyMouseInputListener) mouse(w);
	m.mousePressed(event(w, MouseEvent.MOUSE_PRESSED, x0, y, MouseEvent.BUTTON1, 0));
	m.mouseDragged(event(w, MouseEvent.MOUSE_DRAGGED, x1, y, MouseEvent.NOBUTTON,
			     InputEvent.BUTTON1_DOWN_MASK));
	m.mouseReleased(event(w, MouseEvent.MOUSE_RELEASED, x1, y, MouseEvent.BUTTON1, 0));
    }

    private static MouseEvent event(JCallStackAnalyzer w, int id, int x, int y, int button, int mod) {
	return new MouseEvent(w.trGraphics, id, System.currentTimeMillis(), mod, x, y, 1, false, button);
    }

    /** Clicks the menu item with this text under the menu bar's menu of that name. */
    static void menu(JCallStackAnalyzer w, String menu, String item) throws Exception {
	JMenuBar bar = w.getJMenuBar();
	for (int i = 0; i < bar.getMenuCount(); i++) {
	    if (bar.getMenu(i).getText().equals(menu)) {
		final JMenuItem mi = find(bar.getMenu(i), item);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			    mi.doClick();
			}
		    });
		return;
	    }
	}
	throw new AssertionError("no menu " + menu);
    }

    private static JMenuItem find(JMenu m, String text) {
	Component[] c = m.getMenuComponents();
	for (int i = 0; i < c.length; i++) {
	    if (c[i] instanceof JMenu) {
		JMenuItem mi = find((JMenu) c[i], text);
		if (mi != null) return mi;
	    } else if (c[i] instanceof JMenuItem && ((JMenuItem) c[i]).getText().equals(text)) {
		return (JMenuItem) c[i];
	    }
	}
	return null;
    }

    /** The first component of a class inside a container, depth first. */
    static Component component(Container c, Class k) {
	Component[] cs = c.getComponents();
	for (int i = 0; i < cs.length; i++) {
	    if (k.isInstance(cs[i])) return cs[i];
	    if (cs[i] instanceof Container) {
		Component r = component((Container) cs[i], k);
		if (r != null) return r;
	    }
	}
	return null;
    }
}
