/*
 * Each test opens a new window through Tsv.open and loads a copy of named.jrt3 in open(). It then
 * works the view through Tsv helpers or direct listener calls. Results are read from the bookmark
 * vector, from the view's private highlighted field (read through Tsv.field) and from the window's
 * text fields and log. The tests take bookmark(0) as the earlier of two bookmarks on the time
 * axis, so a click at 125 pixels is index 0 and one at 375 pixels is index 1.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Before;
import org.junit.Test;

/**
 * Bookmarks and selections in the trace view: the panel's Bookmark button, mouse clicks and drags,
 * arrow keys and the Bookmarks menu, on the named JavaRTS trace (8 ms over 1000 pixels: 1 ms is
 * 125 pixels).
 */
public class BookmarksTest extends WindowTest {

    /**
     * The trace loaded in open(); tests read its thread ids, calls and time range after menu
     * actions narrow or widen it.
     */
    private TNFinfo tnf;

    /**
     * Runs before each test, so each test starts with its own window and a fresh copy in the
     * inherited temporary folder.
     */
    @Before
    public void open() throws Exception {
	w = Tsv.open(false);
	// The copy keeps the .jrt3 ending, so the same reader is picked as for the resource.
	tnf = Tsv.load(w, Tsv.copy(tmp.getRoot(), "named.jrt3", "x.jrt3"));
    }

    /**
     * A plain left click in the band of thread 1, level 0. At 125 pixels per ms, x = 125 is 1 ms
     * and x = 375 is 3 ms.
     */
    private void left(int x) {
	Tsv.click(w, x, Tsv.y(w, 1, 0), MouseEvent.BUTTON1, 0);
    }

    private BookMark bookmark(int i) throws Exception {
	return (BookMark) Tsv.bookmarks(w).get(i);
    }

    /**
     * Null when no bookmark is highlighted.
     */
    private Object highlighted() throws Exception {
	return Tsv.field(w.trGraphics, "highlighted");
    }

    @Test
    public void bookmarkButtonBookmarksTheShownSelection() throws Exception {
	// Moves the selection as a hover would, to 2.544 ms in thread 2's band, so the Bookmark button
	// has a time and thread to record.
	w.trGraphics.update_panel(Tsv.x(w, 0.002544), Tsv.y(w, 2, 0));
	assertEquals("102 (2)", w.textFields.threadField.getText());
	final JButton button = (JButton) Tsv.component(w.textFields, JButton.class);
	// Clicking on the event dispatch thread and waiting lets the button's action finish before the
	// checks.
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		    button.doClick();
		}
	    });

	assertEquals(1, Tsv.bookmarks(w).size());
	assertEquals(2, bookmark(0).thread);
	// The tolerance of 8e-6 s is one pixel: 8 ms over 1000 pixels.
	assertEquals(0.002544, bookmark(0).time, 8e-6); // within the pixel hovered
	// Bookmarking added no thread: the trace still has no thread 3.
	assertNull(tnf.thr_2_tid(3));
	assertEquals("102 (2)", w.textFields.threadField.getText());
    }

    @Test
    public void clickAddsHighlightsAndRemovesBookmarks() throws Exception {
	left(125);
	left(375);
	assertEquals(2, Tsv.bookmarks(w).size());
	assertSame(bookmark(1), highlighted());
	// Each bookmark prints a "delta" line in the log. The loop keeps the last match, so ns is the
	// newest delta, or -1 if none matched. Hours and minutes fold into seconds before scaling: "0
	// h 0 mn 0 s 2 ms 0 us 0 ns" gives 2,000,000 ns, the gap between bookmarks at 1 ms and 3 ms.
	Matcher m = Pattern.compile("delta = (\\d+) h (\\d+) mn (\\d+) s (\\d+) ms (\\d+) us (\\d+) ns")
	    .matcher(w.scrolltext.getText());
	long ns = -1;
	while (m.find()) {
	    ns = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
		  + Long.parseLong(m.group(3))) * 1000000000L + Long.parseLong(m.group(4)) * 1000000L
		+ Long.parseLong(m.group(5)) * 1000L + Long.parseLong(m.group(6));
	}
	assertEquals((bookmark(1).time - bookmark(0).time) * 1e9, ns, 1.0);

	// One pixel from the bookmark at 125 is close enough to pick that bookmark instead of adding a
	// new one.
	left(126); // near the first one: highlights it
	assertEquals(2, Tsv.bookmarks(w).size());
	assertSame(bookmark(0), highlighted());
	left(126); // near the highlighted one: removes it
	assertEquals(1, Tsv.bookmarks(w).size());
	assertEquals(0.003, bookmark(0).time, 8e-6);
	assertNull(highlighted());
    }

    @Test
    public void arrowKeysMoveTheHighlight() throws Exception {
	left(125);
	left(375);
	left(625);
	// A cloned snapshot keeps the three bookmarks addressable by index while the highlight moves.
	Vector b = (Vector) Tsv.bookmarks(w).clone();
	key(KeyEvent.VK_LEFT);
	assertSame(b.get(1), highlighted());
	key(KeyEvent.VK_LEFT);
	assertSame(b.get(0), highlighted());
	key(KeyEvent.VK_LEFT); // none further left
	assertSame(b.get(0), highlighted());
	key(KeyEvent.VK_RIGHT);
	assertSame(b.get(1), highlighted());
    }

    /**
     * Only a key release is sent, straight to every key listener of the view and without focus.
     * These checks therefore rely on the view acting on keyReleased.
     */
    private void key(int code) {
	KeyListener[] kl = w.trGraphics.getKeyListeners();
	for (int i = 0; i < kl.length; i++) {
	    kl[i].keyReleased(new KeyEvent(w.trGraphics, KeyEvent.KEY_RELEASED, 0, 0, code,
					   KeyEvent.CHAR_UNDEFINED));
	}
    }

    @Test
    public void narrowWidenAndRemoveAllFromTheMenu() throws Exception {
	// 400 pixels is 3.2 ms, so narrowing spans 1 to 3.2 ms.
	left(125);
	left(400);
	double t0 = bookmark(0).time;
	double t1 = bookmark(1).time;
	// Narrowing sets the trace's minimum and maximum times to the two bookmark times exactly,
	// hence the zero tolerance.
	Tsv.menu(w, "Bookmarks", "Narrow to bookmarks");
	assertEquals(t0, tnf.get_mintime(), 0);
	assertEquals(t1, tnf.get_maxtime(), 0);
	// from 1 to 3.2 ms: the run to 4 ms and the user event at 3 ms stay; the call stack at 5 ms
	// and the run from 7 ms go
	assertEquals(Arrays.asList("Main Thread (30) [0] {101}", "Main Thread"), Tsv.names(tnf, 1));

	Tsv.menu(w, "Bookmarks", "Widen");
	assertEquals(0.0, tnf.get_mintime(), 1e-12);
	assertEquals(0.008, tnf.get_maxtime(), 1e-12);
	assertEquals(4, Tsv.calls(tnf, 1).size());

	Tsv.menu(w, "Bookmarks", "Remove all bookmarks");
	assertEquals(0, Tsv.bookmarks(w).size());
    }

    @Test
    public void middleClicksSelectTwoThreadsThatExchangeSwaps() throws Exception {
	Tsv.focus(w);
	// The orders are recorded before the clicks, so the swap can be checked against them.
	int order1 = w.trGraphics.OV[1].order;
	int order2 = w.trGraphics.OV[2].order;
	int y1 = Tsv.y(w, 1, 0);
	int y2 = Tsv.y(w, 2, 0);
	// Middle clicks at the same x in the bands of threads 1 and 2 select the two threads that the
	// menu item exchanges.
	Tsv.click(w, 200, y1, MouseEvent.BUTTON2, 0);
	Tsv.click(w, 200, y2, MouseEvent.BUTTON2, 0);
	Tsv.menu(w, "Bookmarks", "eXchange threads");
	assertEquals(order2, w.trGraphics.OV[1].order);
	assertEquals(order1, w.trGraphics.OV[2].order);
	// the bands swap places
	assertEquals(y1, Tsv.y(w, 2, 0));
    }

    @Test
    public void leftDragWiderThanFivePixelsZoomsIn() throws Exception {
	int y = Tsv.y(w, 1, 0);
	// A 3-pixel drag is under the five-pixel limit: it neither zooms nor leaves a bookmark.
	Tsv.drag(w, 100, 103, y);
	assertEquals(0, w.zoomslider.getValue());
	assertEquals(0, Tsv.bookmarks(w).size());

	// The factor is the visible width over the 300-pixel drag, read before the drag. The slider
	// value is 100·log10(factor), truncated. Example: a 900-pixel viewport gives factor 3 and
	// value (int) 47.7 = 47. The width is then (int) (1000·10^0.47) = 2951.
	double factor = w.trGraphics.viewport.getExtentSize().width / 300.0;
	Tsv.drag(w, 100, 400, y);
	int value = (int) ((100.0 * Math.log(factor)) / Math.log(10));
	assertEquals(value, w.zoomslider.getValue());
	assertEquals((int) (1000 * Math.pow(10, value / 100.0)), w.trGraphics.getPreferredSize().width);
    }

    @Test
    public void shiftClickShowsEveryThreadsStackAtThatTime() throws Exception {
	// Replaces the named trace with the blocked-stack trace in the same window.
	tnf = Tsv.load(w, Tsv.copy(tmp.getRoot(), "block.jrt2", "block.jrt2"));
	SubrCall wait = Tsv.call(tnf, "wait");
	// A shift-click at the middle of the wait call in thread 1 asks for every thread's stack at
	// that time.
	Tsv.click(w, Tsv.x(w, (wait.tstart + wait.tstop) / 2), Tsv.y(w, 1, 0), MouseEvent.BUTTON1,
		  InputEvent.SHIFT_DOWN_MASK);
	Tsv.edt();
	ThreadStacksTable table = null;
	// Only a visible ThreadStacksTable frame is taken.
	Frame[] f = Frame.getFrames();
	for (int i = 0; i < f.length; i++) {
	    if (f[i] instanceof ThreadStacksTable && f[i].isVisible()) table = (ThreadStacksTable) f[i];
	}
	assertTrue(table.getTitle().startsWith("Stacks at time = "));
	TableModel model = ((JTable) Tsv.component(table.getContentPane(), JTable.class)).getModel();
	// The model is kept after the window is disposed, so the table frame does not outlive the
	// test.
	table.dispose();
	assertEquals(2, model.getColumnCount()); // Level, and thread 1: the only one with a stack
	assertEquals("1", model.getColumnName(1));
	// Rows run from the outermost frame: level 0 is main, then foo, then wait.
	assertEquals("main", model.getValueAt(0, 1));
	assertEquals("foo", model.getValueAt(1, 1));
	assertEquals("wait", model.getValueAt(2, 1));
    }
}
