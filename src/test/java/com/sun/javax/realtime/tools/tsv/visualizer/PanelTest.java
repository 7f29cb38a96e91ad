/*
 * Each test opens a window and loads named.jrt3. Hovering calls update_panel with the x and y of a
 * time and band, as a mouse move would, and waits through Tsv.edt before the text fields and popup
 * are read. Colour tests select entries of colorList on the event dispatch thread. They read each
 * probe's colour through ProbeInfo's static lookup by probe name.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * The attribute panel and popup on hover, and the colour list and Randomizer, on the named
 * JavaRTS trace.
 */
public class PanelTest extends WindowTest {

    @Before
    public void open() throws Exception {
	w = Tsv.open(false);
	Tsv.load(w, Tsv.copy(tmp.getRoot(), "named.jrt3", "x.jrt3"));
    }

    /**
     * thr is a thread index and level a nesting level within its band.
     */
    private void hover(double time, int thr, int level) throws Exception {
	w.trGraphics.update_panel(Tsv.x(w, time), Tsv.y(w, thr, level));
	Tsv.edt();
    }

    @Test
    public void hoverShowsMessageAndCallStackInThePopup() throws Exception {
	// 1 ns past 3 ms lands inside the user event at level 1.
	hover(0.003000001, 1, 1); // the user event
	assertEquals("Main Thread", w.textFields.nameField.getText());
	// The text field shows the backslash and n as typed in the trace; the popup shows a real line
	// break.
	assertEquals("hello\\nworld", ((CsaField) Tsv.field(w.textFields, "msgField")).getText());
	assertEquals("30", ((CsaField) Tsv.field(w.textFields, "priorityField")).getText());
	assertEquals("   Message: ", w.trGraphics.popupLabel.getText());
	assertEquals("hello\nworld", w.trGraphics.popupText.getText());
	assertTrue(w.trGraphics.popupWindow.isVisible());

	hover(0.005000001, 1, 0); // the call-stack record
	assertEquals("Call Stack: ", w.trGraphics.popupLabel.getText());
	assertEquals("Main.run()\njava.lang.Thread.run", w.trGraphics.popupText.getText());

	// Thread 2's last run ends at 6 ms, so nothing is under 7.5 ms: the popup hides and the name
	// field empties.
	hover(0.0075, 2, 0); // nothing runs there
	Tsv.edt();
	assertFalse(w.trGraphics.popupWindow.isVisible());
	assertEquals("", w.textFields.nameField.getText());
    }

    @Test
    public void hoverOnASampledCallShowsItsProbeName() throws Exception {
	hover(0.003000001, 1, 1); // the user event, with its message popup
	// Loads another trace while the previous trace's message popup is showing. main is thread 1's
	// third call, starting at 0.0.
	TNFinfo tnf = Tsv.load(w, Tsv.copy(tmp.getRoot(), "sampled.loh", "x.loh"));
	SubrCall main = (SubrCall) Tsv.calls(tnf, 1).get(2);
	hover(main.tstart, 1, 0);
	assertEquals("main", w.textFields.nameField.getText());
	assertFalse(w.trGraphics.popupWindow.isVisible()); // the message popup of the last trace

    }

    /**
     * invokeAndWait lets the combo box listener finish recolouring before the colours are read.
     */
    private void choose(final String colours) throws Exception {
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		    w.colorList.setSelectedItem(colours);
		}
	    });
    }

    private Color colour(String probe) {
	return ProbeInfo.FindProbe(probe).getColor();
    }

    @Test
    public void colourChoicesAndRandomizerRecolourTheCalls() throws Exception {
	// Run probes are named "name (priority) [cpu] {thread id}", so one thread's runs at different
	// priorities are separate probes.
	String main = "Main Thread (30) [0] {101}";
	String worker = "Worker (120) [1] {102}";
	String worker2 = "Worker (130) [1] {102}";

	choose("Set by priorities");
	// By priority: priority 30 gives a green and 130 a red.
	assertEquals(new Color(0, 190, 0), colour(main));
	assertEquals(new Color(190, 0, 0), colour(worker2));
	choose("Set by CPU");
	// By CPU: CPU 0 is blue and CPU 1 red.
	assertEquals(Color.blue, colour(main));
	assertEquals(Color.red, colour(worker));
	choose("Set by Thread ID");
	// By thread id: both worker probes share thread 102's colour, which differs from main's.
	assertEquals(colour(worker), colour(worker2));
	assertNotEquals(colour(main), colour(worker));
	Color before = colour(worker);
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		    w.randomizerButton.doClick();
		}
	    });
	assertNotEquals(before, colour(worker));
	choose("Set to grey");
	Color grey = colour(main);
	assertTrue(grey.getRed() == grey.getGreen() && grey.getGreen() == grey.getBlue());

	// An MPI trace; only "Mark MPI" turns mpi_send green, while colouring by priority does not.
	Tsv.load(w, Tsv.copy(tmp.getRoot(), "tnfdump.dmp", "mpi.dmp"));
	choose("Set by priorities");
	assertNotEquals(Color.green, colour("mpi_send"));
	choose("Mark MPI");
	assertEquals(Color.green, colour("mpi_send"));
    }
}
