/*
 * Records one call interval on a thread: nesting level, start and stop times, probe, optional MPI
 * details and a sampled flag; the shorter constructors pass null details and false.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

public class SubrCall {
    int thread;
    int level;
    double tstart, tstop;
    double extra; /* additional stats */
    ProbeInfo probe;
    MPI_Details mpi;
    boolean sampled;
    int id;

    static int idc=0;

    boolean hasMPIdetails() { return mpi!=null; }

    SubrCall (int thr, int lev, double beg, double end, ProbeInfo p, boolean s) {
	this(thr,lev,beg,end,null,p,s);
    }

    SubrCall (int thr, int lev, double beg, double end, MPI_Details mpi, ProbeInfo p) {
	this(thr,lev,beg,end,mpi,p,false);
    }

    SubrCall (int thr, int lev, double beg, double end, ProbeInfo p) {
	this(thr,lev,beg,end,null,p,false);
    }

    SubrCall (int thr, int lev, double beg, double end, MPI_Details s, ProbeInfo p, boolean c) {
	mpi=null;
	sampled=false;
	thread=thr;
	level=lev;
	tstart=beg;
	tstop=end;
	mpi=s;
	probe=p;
	// Ids come from a static counter starting at 0, so they follow creation order across all
	// instances.
	id=idc++;
	sampled=c;
	extra=0.0;
    }
}
