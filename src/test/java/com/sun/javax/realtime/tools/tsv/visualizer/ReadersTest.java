/*
 * Each test copies a resource into the temporary folder and loads it in a new window. The file
 * name picks the reader, and the test checks thread ids, call names, levels and times through Tsv.
 * With nonorm true, times keep the file's absolute values, e.g. 1021 ns stays 1021e-9 s; otherwise
 * they are shifted to start at zero. assertSampled is static and shared with HostToolsTest.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The readers that TNFinfo.ProcessFile picks by file name and need no host tool, and
 * File > Append.
 */
public class ReadersTest extends WindowTest {

    /**
     * The copy keeps the resource's own name, so its ending selects the reader and any file named
     * alongside is found.
     */
    private TNFinfo load(String resource, boolean nonorm) throws Exception {
	w = Tsv.open(nonorm);
	return Tsv.load(w, Tsv.copy(tmp.getRoot(), resource, resource));
    }

    @Test
    public void runModeKeepsRunningIntervalsAndPriorityChanges() throws Exception {
	// nonorm keeps the file's nanosecond times, so expected values are the raw ones times 1e-9.
	TNFinfo tnf = load("run.jrt1", true);
	assertEquals(3, tnf.get_total_threads());
	// on-cpu at 1000 starts at 1021, off-cpu at 5000 ends at 5001; the stack frames give no call
	SubrCall c = (SubrCall) Tsv.calls(tnf, 1).get(0);
	assertEquals(1, Tsv.calls(tnf, 1).size());
	assertEquals("Running at priority 30", c.probe.name);
	assertEquals(1021e-9, c.tstart, 1e-15);
	assertEquals(5001e-9, c.tstop, 1e-15);
	// The priority change sits on level 1 above the running interval and ends at 3000 ns.
	assertEquals(Arrays.asList("Running at priority 40", "Priority change to 50"), Tsv.names(tnf, 2));
	SubrCall change = (SubrCall) Tsv.calls(tnf, 2).get(1);
	assertEquals(1, change.level);
	assertEquals(3000e-9, change.tstop, 1e-15);
    }

    @Test
    public void blockModeNestsTheBlockedStackFrames() throws Exception {
	TNFinfo tnf = load("block.jrt2", true);
	assertEquals(Arrays.asList("Running at priority 30", "main", "foo", "wait", "Running at priority 30"),
		     Tsv.names(tnf, 1));
	SubrCall main = Tsv.call(tnf, "main");
	SubrCall wait = Tsv.call(tnf, "wait");
	assertEquals(0, main.level);
	assertEquals(1, Tsv.call(tnf, "foo").level);
	assertEquals(2, wait.level);
	// blocked from the off-cpu at 1000 until the on-cpu at 5000, the outer frame longest
	assertEquals(1018e-9, main.tstart, 1e-15);
	assertEquals(5004e-9, main.tstop, 1e-15);
	assertEquals(1020e-9, wait.tstart, 1e-15);
	assertEquals(5002e-9, wait.tstop, 1e-15);
    }

    @Test
    public void dtraceOutputPairsCallsAndReadsStackAndDetails() throws Exception {
	TNFinfo tnf = load("csa.dtr", false);
	assertEquals("0xABC", tnf.thr_2_tid(1));
	// The command name is kept in a static table keyed by process id.
	assertEquals("java", TNFinfo.getComm(100));
	// the csathr stack: module and offset dropped, _resume_from_idle shown as resume
	assertTrue(Tsv.names(tnf, 1).contains("resume"));
	SubrCall stack = Tsv.call(tnf, "ufs_read");
	SubrCall read = Tsv.call(tnf, "read");
	SubrCall uiomove = Tsv.call(tnf, "uiomove");
	assertEquals(0, stack.level);
	assertEquals(1, read.level);
	assertEquals(2, uiomove.level);
	// read lasts 3 µs and uiomove, nested inside it, 1 µs; the stack frame encloses both.
	assertEquals(3000e-9, read.tstop - read.tstart, 1e-15);
	assertEquals(1000e-9, uiomove.tstop - uiomove.tstart, 1e-15);
	assertTrue(stack.tstart < read.tstart && stack.tstop > read.tstop);
	assertEquals(512, read.mpi.getbytes());
	// read is recorded among the calls that carry a byte count.
	assertTrue(tnf.allcalls.callswithbytes.contains("read"));
    }

    @Test
    public void tnfdumpTextPairsStartAndEndProbes() throws Exception {
	TNFinfo tnf = load("tnfdump.dmp", true);
	SubrCall c = Tsv.call(tnf, "mpi_send");
	assertEquals("0xe000", tnf.thr_2_tid(c.thread));
	assertEquals(0.0001, c.tstart, 1e-12); // elapsed milliseconds
	assertEquals(0.00035, c.tstop, 1e-12);
	assertEquals(2, c.mpi.cpuid);
	assertEquals(100, c.mpi.getbytes());
    }

    @Test
    public void rawTnfdumpRecordsUseTheirScheduleRecord() throws Exception {
	// nonorm keeps the base time, so the expected times are that base plus each record's delta.
	TNFinfo tnf = load("tnfdump.raw", true);
	SubrCall c = Tsv.call(tnf, "io");
	assertEquals("7", tnf.thr_2_tid(c.thread));
	assertEquals(100, c.mpi.pid);
	// time base plus each record's delta
	assertEquals(1000500e-9, c.tstart, 1e-15);
	assertEquals(1002500e-9, c.tstop, 1e-15);
	assertEquals(64, c.mpi.getbytes());
    }

    @Test
    public void cachedSamplesGiveOneThreadPerCallstacksSection() throws Exception {
	TNFinfo tnf = load("sampled.loh", false);
	assertEquals(3, tnf.get_total_threads());
	assertSampled(tnf);
	Vector second = Tsv.calls(tnf, 2);
	assertEquals(1, second.size());
	// The second section's thread holds one call, ending at 0.25 s.
	assertEquals(0.25, ((SubrCall) second.get(0)).tstop, 1e-9);
    }

    /** Thread 1: main and work at 0.0, main alone from 0.0 to 0.5. */
    static void assertSampled(TNFinfo tnf) {
	Vector first = Tsv.calls(tnf, 1);
	assertEquals(3, first.size());
	SubrCall work = Tsv.call(tnf, "work");
	assertEquals(1, work.level);
	assertEquals(0.0, work.tstop, 1e-9);
	SubrCall later = (SubrCall) first.get(2);
	assertEquals("main", later.probe.name);
	assertEquals(0, later.level);
	assertEquals(0.0, later.tstart, 1e-9);
	assertEquals(0.5, later.tstop, 1e-9);
    }

    @Test
    public void erExportTextIsConvertedToLohAndLoaded() throws Exception {
	TNFinfo tnf = load("profile.erx", false);
	// The conversion writes its .loh output beside the input, named by adding ".loh".
	assertTrue(new File(tmp.getRoot(), "profile.erx.loh").isFile());
	assertEquals(2, tnf.get_total_threads());
	assertSampled(tnf);
    }

    @Test
    public void erExportSegmentsPlaceTheFunctionsAndEachExperimentKeepsItsOwn() throws Exception {
	// nonorm true, so both experiments keep their own absolute times.
	w = Tsv.open(true);
	File a = Tsv.copy(tmp.getRoot(), "segments.erx", "a.erx");
	// the segment named before its flags gets the base address; thread id 1 comes first, and its
	// samples 50 us apart both stay
	assertEquals(Arrays.asList("main", "work", "main"), Tsv.names(Tsv.load(w, a), 1));

	// a later experiment in the same run: its own segment and its own zero time
	File b = new File(tmp.getRoot(), "b.erx");
	// Moves the second experiment's times by replacing the hrt value. The samples stay 50 µs
	// apart, so the span is still 5e-5 s.
	String text = new String(Files.readAllBytes(a.toPath()));
	Files.write(b.toPath(), text.replace("hrt: 2", "hrt: 100002").getBytes());
	TNFinfo tnf = Tsv.load(w, b);
	assertEquals(Arrays.asList("main", "work", "main"), Tsv.names(tnf, 1));
	assertEquals(5e-5, tnf.get_maxtime() - tnf.get_mintime(), 1e-9);
    }

    @Test
    public void gridEngineDropsFailedJobsAndPutsAQueueOnOneThread() throws Exception {
	// nonorm keeps the queue's absolute start, so jobA starts at 1000 s.
	TNFinfo tnf = load("queue.grd", true);
	assertEquals(3, tnf.get_total_threads());
	assertEquals("all.q", tnf.thr_2_tid(1));
	assertEquals(Arrays.asList("jobA", "jobB"), Tsv.names(tnf, 1));
	assertEquals(Arrays.asList("jobD"), Tsv.names(tnf, 2));
	// overlapping jobs of one queue take two levels
	assertEquals(0, Tsv.call(tnf, "jobA").level);
	assertEquals(1, Tsv.call(tnf, "jobB").level);
	assertEquals(1000.0, Tsv.call(tnf, "jobA").tstart, 1e-6);
	// The job's host name is stored in hex2.
	assertEquals("node1", Tsv.call(tnf, "jobA").mpi.hex2);
    }

    @Test
    public void trussPairsArrowsIntoNestedCallsInSeconds() throws Exception {
	TNFinfo tnf = load("nested.truss", true);
	assertEquals(Arrays.asList("libc:_fflush", "libc:_write", "wait"), Tsv.names(tnf, 1));
	SubrCall fflush = Tsv.call(tnf, "libc:_fflush");
	SubrCall write = Tsv.call(tnf, "libc:_write");
	SubrCall wait = Tsv.call(tnf, "wait");
	assertEquals(0, fflush.level);
	assertEquals(1, write.level);
	assertEquals(0, wait.level);
	// truss times are seconds: fflush from 1 ms to 34.3 ms encloses write from 2 ms to 30 ms; wait
	// is back at level 0.
	assertEquals(0.0010, fflush.tstart, 1e-9);
	assertEquals(0.0343, fflush.tstop, 1e-9);
	assertEquals(0.0020, write.tstart, 1e-9);
	assertEquals(0.0300, write.tstop, 1e-9);
	assertEquals(0.0400, wait.tstop, 1e-9);
    }

    @Test
    public void ksymsBesideATraceIsReadAsElfdumpListing() throws Exception {
	// A ksyms file with the trace's base name, named.ksyms beside named.jrt3, is read with the
	// trace.
	Tsv.copy(tmp.getRoot(), "trace.ksyms", "named.ksyms");
	TNFinfo tnf = load("named.jrt3", false);
	assertEquals("editfldthr_entry", tnf.kelf.addr2fname(0x2cf600));
	assertEquals("cv_wait", tnf.kelf.addr2fname(0x2cf620));
	// An address outside every listed symbol maps to the literal "unkown".
	assertEquals("unkown", tnf.kelf.addr2fname(0x100));
    }

    @Test
    public void appendedFileThreadsJoinTheLoadedTrace() throws Exception {
	TNFinfo tnf = load("named.jrt3", false);
	// Appending adds the .dtr's thread to the loaded trace instead of replacing it; waitLoaded
	// blocks until it is read.
	w.appendFile(Tsv.copy(tmp.getRoot(), "csa.dtr", "csa.dtr").getPath());
	Tsv.waitLoaded();
	assertEquals(tnf, w.tnf);
	// The three threads of named.jrt3 plus the appended one at index 3.
	assertEquals(4, tnf.get_total_threads());
	assertEquals("0xABC", tnf.thr_2_tid(3));
	assertTrue(Tsv.names(tnf, 3).contains("uiomove"));
	// Thread 1 keeps its own four calls, with none of the appended ones.
	assertEquals(4, Tsv.calls(tnf, 1).size());
	assertFalse(Tsv.names(tnf, 1).contains("uiomove"));
    }
}
