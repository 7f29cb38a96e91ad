/*
 * Tests build D scripts through the Dtrace menu or the window's Dtrace object, then check the
 * saved script text or the trace loaded from the .dtr file a run writes. The script's path is the
 * last "D Script:" entry in the log. The .dtr path is derived from it, and probe function names
 * are pulled out of the script text. Runs finish in the background: tests call noconfirm before
 * running, then block in Tsv.waitNewTrace until a new trace is loaded. Tests delete the script and
 * .dtr files they locate through the log.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The Dtrace menu and D files: scripts built from the menu, saved, read back and run through the
 * dtrace stand-in.
 */
public class DtraceTest extends WindowTest {

    /**
     * The scheduler functions that "Do sched" adds to the traced set, compared as a set against
     * the script's header and probes.
     */
    private static final String[] SCHED = {"resume", "cv_signal", "cv_broadcast", "cv_wait",
					   "cv_timedwait", "cv_wait_sig", "cv_timedwait_sig",
					   "mutex_vector_enter"};

    /** The last "D Script:" file the log names. */
    private File savedScript() {
	// Keeps the last match, so the newest script is returned. With no match, path stays null and
	// the File constructor throws NullPointerException.
	Matcher m = Pattern.compile("D Script: (\\S+)").matcher(w.scrolltext.getText());
	String path = null;
	while (m.find()) path = m.group(1);
	return new File(path);
    }

    /** The .dtr a run of the script writes beside it. */
    private File dtrOf(File script) {
	// Only a trailing ".d" is replaced: "/x/csa1.d" becomes "/x/csa1.dtr".
	return new File(script.getPath().replaceAll("\\.d$", ".dtr"));
    }

    /** The functions a script's probe clauses name. */
    private TreeSet probed(String script) {
	TreeSet s = new TreeSet();
	// Only fbt and syscall probes with entry or return are matched. A sorted set makes the entry
	// and return clauses of one function count once and compare equal to the expected set.
	Matcher m = Pattern.compile("(fbt|syscall)::(\\w+):(entry|return)").matcher(script);
	while (m.find()) s.add(m.group(2));
	return s;
    }

    /** What List D-script prints: the script's header. */
    private String listing() throws Exception {
	// Clearing the log first leaves only the listing in the returned text.
	w.scrolltext.setText("");
	Tsv.menu(w, "Dtrace", "List D-script (l)");
	return w.scrolltext.getText();
    }

    @Test
    public void savedScriptNamesTheAddedCallsAndPredicate() throws Exception {
	w = Tsv.open(false);
	w.dtr.addcall("ufs_read");
	Tsv.menu(w, "Dtrace", "Do sched");
	Tsv.menu(w, "Dtrace", "Filter out Kernel Idle loop");
	Tsv.menu(w, "Dtrace", "Save D-Script (d)");

	File f = savedScript();
	// Saved scripts are named from "csa" with a ".d" ending.
	assertTrue(f.getName().startsWith("csa") && f.getName().endsWith(".d"));
	String script = new String(Files.readAllBytes(f.toPath()));
	assertTrue(script.startsWith("#!/usr/sbin/dtrace -qZCs"));
	assertTrue(script.contains("/* Predicate: !ISIDLE */"));
	TreeSet traced = new TreeSet(Arrays.asList(SCHED));
	traced.add("ufs_read");
	TreeSet header = new TreeSet();
	// Collects the names from the header's "Tracing:" lines.
	Matcher m = Pattern.compile("/\\* Tracing: (\\w+) \\*/").matcher(script);
	while (m.find()) header.add(m.group(1));
	assertEquals(traced, header);
	assertEquals(traced, probed(script));
	// the predicate guards the traced call; scheduler calls only fire inside a traced one
	assertTrue(script.contains("fbt::ufs_read:entry\n/!ISIDLE/"));
	assertTrue(script.contains("/self->tdepth>0/"));
	f.delete();
    }

    @Test
    public void removeThisCallRemovesTheSelectedCallOnly() throws Exception {
	w = Tsv.open(false);
	// The call is added and then selected by hovering at the middle of uiomove on its own thread
	// and level. "Remove this call" therefore has a selection; with it gone, the listing has no
	// traced call.
	TNFinfo tnf = Tsv.load(w, Tsv.copy(tmp.getRoot(), "csa.dtr", "csa.dtr"));
	SubrCall uiomove = Tsv.call(tnf, "uiomove");
	w.dtr.addcall("uiomove");
	w.trGraphics.update_panel(Tsv.x(w, (uiomove.tstart + uiomove.tstop) / 2),
				  Tsv.y(w, uiomove.thread, uiomove.level));
	assertEquals("uiomove", w.textFields.nameField.getText());

	Tsv.menu(w, "Dtrace", "Remove this call");
	assertFalse(listing().contains("Tracing:"));
    }

    @Test
    public void descriptionFileRestoresTracedCallsAndPredicate() throws Exception {
	w = Tsv.open(false);
	// The .dd ending makes the file read as a description, not run; it restores the predicate and
	// the traced calls.
	w.readInputFile(Tsv.copy(tmp.getRoot(), "probe.d", "probe.dd").getPath(), null);
	assertEquals("(pid == 42)", w.getpredfield());
	w.scrolltext.setText("");
	// With the description restored, scriptit reuses it instead of announcing a new script.
	w.dtr.scriptit();
	assertFalse(w.scrolltext.getText().contains("New script will be generated"));
	String header = listing();
	assertTrue(header.contains("/* Tracing: ufs_read */\n/* Tracing: uiomove */\n/* Dtrace/Csa end */"));
	assertTrue(header.contains("/* Predicate: (pid == 42)"));
    }

    @Test
    public void runWritesTheDtrBesideTheScriptAndLoadsIt() throws Exception {
	w = Tsv.open(false);
	w.dtr.addcall("read");
	w.dtr.addcall("uiomove");
	// noconfirm before running means no confirmation dialog holds the run.
	w.dtr.noconfirm();
	Tsv.menu(w, "Dtrace", "Run (r)");
	TNFinfo tnf = Tsv.waitNewTrace(w, null);

	File script = savedScript();
	File dtr = dtrOf(script);
	assertTrue(dtr.isFile());
	assertEquals(new TreeSet(Arrays.asList("read", "uiomove")), new TreeSet(Tsv.names(tnf, 1)));
	assertViewInside(tnf);
	script.delete();
	dtr.delete();
    }

    @Test
    public void mutexStrategyAndUfsRunLoadsTheirCalls() throws Exception {
	// Dtl.validate is static and shared by every test in this JVM, so it is set back before
	// relying on the probe check.
	Dtl.validate = true; // a user-level script earlier in this JVM turns the probe check off
	w = Tsv.open(false);
	w.dtr.addcall("mutex");
	w.dtr.addcall("strategy");
	// Adds the ufs group, from which ufs_getattr is expected in the trace.
	w.dtr.dolist("ufs");
	w.dtr.noconfirm();
	w.dtr.runit(1.0, 0);
	TNFinfo tnf = Tsv.waitNewTrace(w, null);

	assertEquals(0, Tsv.call(tnf, "mutex").thread); // the asynchronous events' lane
	assertNotNull(Tsv.call(tnf, "strategymod"));
	assertNotNull(Tsv.call(tnf, "ufs_getattr"));
	File script = savedScript();
	script.delete();
	dtrOf(script).delete();
    }

    /** The view's times lie within the loaded trace, so its calls are drawn. */
    private void assertViewInside(TNFinfo tnf) {
	TrView v = w.trGraphics.getView();
	assertTrue(v.tleft >= tnf.get_mintime() && v.tright <= tnf.get_maxtime() + 1e-9);
    }

    @Test
    public void userScriptRunOverALoadedTraceLoadsTheCall() throws Exception {
	w = Tsv.open(false);
	TNFinfo old = Tsv.load(w, Tsv.copy(tmp.getRoot(), "csa.dtr", "csa.dtr"));
	// A new Dtrace object replaces the window's existing one before the calls are added.
	w.dtr = new Dtrace(w);
	w.dtr.userpid(42);
	w.dtr.addcall("compute");
	w.dtr.noconfirm();
	w.dtr.runit(1.0, 42);
	// Passing the old trace makes the wait end only when a different trace is loaded.
	TNFinfo tnf = Tsv.waitNewTrace(w, old);

	File script = savedScript();
	// The user-level probe names its process through the script's second macro argument, $2.
	assertTrue(new String(Files.readAllBytes(script.toPath())).contains("pid$2::compute:entry"));
	assertEquals(Arrays.asList("compute"), Tsv.names(tnf, 1));
	assertViewInside(tnf);
	script.delete();
	dtrOf(script).delete();
    }

    /** Run in a JVM whose dtrace lists no probes: prints whether uiomove passes the probe check. */
    public static void main(String[] args) {
	// Runs in the child JVM started below; prints true or false.
	System.out.print(new Dtl().isfbt("uiomove", Dtl.ENTRY));
    }

    @Test
    public void dtraceListingNoProbesTurnsTheProbeCheckOff() throws Exception {
	// An empty script named dtrace, put first on the child's PATH, so its probe listing is empty.
	// A separate JVM keeps Dtl's static state in this one unchanged. The child printing true means
	// uiomove passes the check.
	File dtrace = tmp.newFile("dtrace");
	Files.write(dtrace.toPath(), "#!/bin/sh\n".getBytes()); // as dtrace -l without privileges
	dtrace.setExecutable(true);
	ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					       System.getProperty("java.class.path"), getClass().getName());
	pb.environment().put("PATH", tmp.getRoot() + ":" + System.getenv("PATH"));
	Process p = pb.start();
	assertTrue(new String(p.getInputStream().readAllBytes()).endsWith("true"));
    }

    @Test
    public void openingADScriptRunsIt() throws Exception {
	w = Tsv.open(false);
	// With a .d ending, readInputFile runs the script; probe.dtr is written beside it in the
	// temporary folder.
	File d = Tsv.copy(tmp.getRoot(), "probe.d", "probe.d");
	w.dtr.noconfirm();
	w.readInputFile(d.getPath(), null);
	TNFinfo tnf = Tsv.waitNewTrace(w, null);
	assertTrue(new File(tmp.getRoot(), "probe.dtr").isFile());
	assertEquals(new TreeSet(Arrays.asList("ufs_read", "uiomove")), new TreeSet(Tsv.names(tnf, 1)));
    }
}
