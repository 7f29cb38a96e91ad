/*
 * Tests start the visualizer through ThreadSchedulingVisualizer.main, taking the window from its
 * static window field, or through Tsv.open. They then check the menus, the loaded named.jrt3
 * trace, slider redraws and command line options. Setting a slider only records the value; the
 * tests redraw by calling the Mouseinput listener's mouseReleased, as a released button would. The
 * usage case runs in a child JVM so its exit code can be read.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import org.junit.Test;

/**
 * Start: the window as main() makes it, a named JavaRTS trace loaded into it, the sliders and the
 * command line options.
 */
public class StartTest extends WindowTest {

    @Test
    public void startWithoutFileOpensTheWindowWithItsMenusAndControls() throws Exception {
	// No file argument, so no trace is loaded and tnf stays null.
	ThreadSchedulingVisualizer.main(new String[0]);
	w = ThreadSchedulingVisualizer.window;
	assertTrue(w.isVisible());
	JMenuBar bar = w.getJMenuBar();
	assertEquals(4, bar.getMenuCount());
	assertEquals("File", bar.getMenu(0).getText());
	assertEquals("Bookmarks", bar.getMenu(1).getText());
	assertEquals("Dtrace", bar.getMenu(2).getText());
	assertEquals("About", bar.getMenu(3).getText());
	assertEquals("Zoom factor: 1.0000", ((TitledBorder) w.zoomslider.getBorder()).getTitle());
	// The five colour choices used in PanelTest.
	assertEquals(5, w.colorList.getItemCount());
	assertTrue(w.scrolltext.getText().contains("Welcome to the Thread Scheduling Visualizer 2.0"));
	assertNull(w.tnf);
    }

    @Test
    public void namedJavaRTSTraceGivesThreadsCallsAndTimeRange() throws Exception {
	w = Tsv.open(false);
	TNFinfo tnf = Tsv.load(w, Tsv.copy(tmp.getRoot(), "named.jrt3", "x.jrt3"));

	assertEquals(3, tnf.get_total_threads()); // the asynchronous events' thread, 101, 102
	assertEquals("101", tnf.thr_2_tid(1));
	assertEquals("102", tnf.thr_2_tid(2));
	// Without -nonorm the times are shifted to start at zero and span 8 ms.
	assertEquals(0.0, tnf.get_mintime(), 1e-12);
	assertEquals(0.008, tnf.get_maxtime(), 1e-12);

	Vector main = Tsv.calls(tnf, 1);
	assertEquals(4, main.size());
	SubrCall run = (SubrCall) main.get(0);
	assertEquals("Main Thread (30) [0] {101}", run.probe.name);
	assertEquals(0, run.level);
	// The main thread's run starts 1 ns after the first time in the trace.
	assertEquals(0.000000001, run.tstart, 1e-12);
	assertEquals(0.004, run.tstop, 1e-12);
	assertEquals(30, run.mpi.priority);
	assertEquals(0, run.mpi.cpuid);
	SubrCall event = (SubrCall) main.get(1);
	assertEquals("Main Thread", event.probe.name);
	assertEquals(1, event.level);
	// The message keeps the backslash and n as two characters; the popup turns them into a line
	// break.
	assertEquals("hello\\nworld", event.mpi.msg);

	Vector worker = Tsv.calls(tnf, 2);
	assertEquals(2, worker.size());
	SubrCall before = (SubrCall) worker.get(0);
	SubrCall after = (SubrCall) worker.get(1);
	assertEquals("Worker (120) [1] {102}", before.probe.name);
	assertEquals(1, before.mpi.cpuid);
	// The priority change at 2 ms splits the worker's run in two: the first part ends 1 ns before
	// the second starts.
	assertEquals(0.001999999, before.tstop, 1e-12);
	assertEquals("Worker (130) [1] {102}", after.probe.name);
	assertEquals(130, after.mpi.priority);
	assertEquals(0.002, after.tstart, 1e-12);
	assertEquals(0.006, after.tstop, 1e-12);
    }

    @Test
    public void slidersRedrawTheViewWhenReleased() throws Exception {
	w = Tsv.open(false);
	Tsv.load(w, Tsv.copy(tmp.getRoot(), "named.jrt3", "x.jrt3"));
	int width = w.trGraphics.getPreferredSize().width;

	// Slider value 100 is a factor of 10^(100/100) = 10. The width stays as it was until the
	// release, then becomes 10 × 1000.
	w.zoomslider.setValue(100); // zoom factor 10
	assertEquals(width, w.trGraphics.getPreferredSize().width);
	release(w.zoomslider);
	assertEquals(10 * 1000, w.trGraphics.getPreferredSize().width);

	JSlider base = (JSlider) Tsv.field(w, "baselevel");
	base.setValue(1);
	// Thread 1's base level stays 0 until the release applies the slider's value of 1.
	assertEquals(0, w.trGraphics.OV[1].bld);
	release(base);
	assertEquals(1, w.trGraphics.OV[1].bld);
    }

    /**
     * Only Mouseinput listeners get the release, so other slider listeners see nothing. Tsv.edt
     * then waits for the redraw.
     */
    private void release(JSlider s) throws Exception {
	MouseListener[] ml = s.getMouseListeners();
	for (int i = 0; i < ml.length; i++) {
	    if (ml[i] instanceof Mouseinput) {
		ml[i].mouseReleased(new MouseEvent(s, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false,
						   MouseEvent.BUTTON1));
	    }
	}
	Tsv.edt();
    }

    @Test
    public void zoomIsClampedAndNonormKeepsAbsoluteTimes() throws Exception {
	String file = Tsv.copy(tmp.getRoot(), "named.jrt3", "x.jrt3").getPath();

	// The assertions show -zoom 50 brought down to 20 and, below, -zoom 1 raised to 3.
	ThreadSchedulingVisualizer.main(new String[] {"-zoom", "50", "-nonorm", file});
	Tsv.waitLoaded();
	w = ThreadSchedulingVisualizer.window;
	assertEquals(20.0, w.trGraphics.largeZoom, 0);
	// -nonorm keeps the file's times, which start at 1 s.
	assertEquals(1.0, w.tnf.get_mintime(), 1e-9);
	assertEquals(1.008, w.tnf.get_maxtime(), 1e-9);
	// The first window is disposed before main builds the second one.
	w.dispose();

	ThreadSchedulingVisualizer.main(new String[] {"-zoom", "1", file});
	Tsv.waitLoaded();
	w = ThreadSchedulingVisualizer.window;
	assertEquals(3.0, w.trGraphics.largeZoom, 0);
	assertEquals(0.0, w.tnf.get_mintime(), 1e-12);
    }

    @Test
    public void startWithATraceLabelsTheViewWithItsTimes() throws Exception {
	String file = Tsv.copy(tmp.getRoot(), "queue.grd", "queue.grd").getPath();
	ThreadSchedulingVisualizer.main(new String[] {"-nonorm", file});
	Tsv.waitLoaded();
	w = ThreadSchedulingVisualizer.window;
	// The start label shows the queue trace's absolute start of 1000 s to twelve decimals.
	assertEquals("1000.000000000000 s", ((JLabel) Tsv.field(w, "startTimeLabel")).getText());
    }

    @Test
    public void unknownOptionPrintsUsageAndExitsZero() throws Exception {
	// A child JVM, so the usage path's exit ends that process and its exit code can be read.
	ProcessBuilder pb = new ProcessBuilder(
	    new File(System.getProperty("java.home"), "bin/java").getPath(),
	    "-cp", System.getProperty("java.class.path"),
	    ThreadSchedulingVisualizer.class.getName(), "-bogus", "x.jrt3");
	// Merging standard error means the usage line is read whichever stream it is printed to.
	pb.redirectErrorStream(true);
	Process p = pb.start();
	BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	String first = in.readLine();
	// The rest of the output is drained so the child cannot block on a full pipe before waitFor.
	while (in.readLine() != null) {
	}
	assertEquals(0, p.waitFor());
	assertEquals("Usage: tsv  [-maxrec #] [-zoom #] [-nonorm] [file]", first);
    }
}
