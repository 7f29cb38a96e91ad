package com.sun.javax.realtime.tools.tsv.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The readers that run host tools (through the stand-ins in stubs/): .tnf through tnfdump, .snoop
 * through /usr/sbin/snoop, .er experiments through er_print and er_export.
 */
public class HostToolsTest extends WindowTest {

    @Test
    public void tnfFileIsReadThroughTnfdump() throws Exception {
	w = Tsv.open(true);
	TNFinfo tnf = Tsv.load(w, Tsv.copy(tmp.getRoot(), "kernel.tnf", "kernel.tnf"));
	assertEquals(2, tnf.get_total_threads());
	assertEquals("0x30001", tnf.thr_2_tid(1));
	SubrCall c = (SubrCall) Tsv.calls(tnf, 1).get(0);
	assertEquals("disk", c.probe.name);
	assertEquals(3, c.mpi.cpuid); // from the kernel schedule record
	assertEquals(2000100e-9, c.tstart, 1e-15);
	assertEquals(2000900e-9, c.tstop, 1e-15);
    }

    @Test
    public void snoopListingGivesAThreadPerDirectionAndSpacedPackets() throws Exception {
	w = Tsv.open(false);
	TNFinfo tnf = Tsv.load(w, Tsv.copy(tmp.getRoot(), "nfs.snoop", "nfs.snoop"));
	assertEquals(4, tnf.get_total_threads());
	assertEquals("client->server", tnf.thr_2_tid(2));
	assertEquals("server->client", tnf.thr_2_tid(3));
	SubrCall nfs = (SubrCall) Tsv.calls(tnf, 2).get(0);
	SubrCall tcp = (SubrCall) Tsv.calls(tnf, 3).get(0);
	assertEquals("NFS_LOOKUP3", nfs.probe.name);
	assertEquals(120, nfs.mpi.getbytes());
	assertEquals("TCP", tcp.probe.name);
	assertEquals(9, tcp.mpi.blk);
	assertEquals(5, tcp.mpi.ctxt);
	// the packets are 100 ns apart; snoop points are drawn at least 500 ns apart
	assertTrue(tcp.tstop - nfs.tstop >= 500e-9 - 1e-12);
    }

    @Test
    public void experimentIsExportedConvertedAndLoaded() throws Exception {
	w = Tsv.open(false);
	File exp = new File(tmp.getRoot(), "test.er");
	Tsv.copy(exp, "profile.erx", "er_export.txt");
	TNFinfo tnf = Tsv.load(w, exp);
	assertTrue(new File(exp, "cached.loh").isFile());
	assertEquals(Arrays.asList("main", "work", "main"), Tsv.names(tnf, 1));
	ReadersTest.assertSampled(tnf);
    }
}
