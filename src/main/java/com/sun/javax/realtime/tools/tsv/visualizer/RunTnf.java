/*
 * Loads trace data on a separate thread: the constructor stores a TNFinfo, a command code and a
 * file name, and run dispatches on the code, then applies any narrow_view deferred through
 * delaynarrow.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

class RunTnf extends Thread
{
    static final int LOADFILE 	= 1;
    static final int APPENDFILE = 2;
    static final int LOADKELF 	= 3;

    TNFinfo tnf;
    int cmd;
    String arg1;  // FILENAME

    RunTnf(TNFinfo t, int c, String a)
    {
	tnf = t;
	cmd = c;
	arg1 = a;
	setName("RunTnf Thread");
    }

    public void run() {
	Out.p(Out.INFORMATIVE,"RunTnf called");
	try {
	    switch (cmd) {
	    case LOADFILE:  tnf.ProcessFile(arg1, false);  break;
	    case APPENDFILE:  tnf.ProcessFile(arg1, true);  break;
	    case LOADKELF:  tnf.loadKelf(arg1);  break;
	    }
	    // An unknown command code loads nothing but still reaches this check.
	    if (tnf.delaynarrow) {
		tnf.delaynarrow=false;
		tnf.narrow_view(tnf.dt0,tnf.dt1);
	    }
	} catch (Throwable t) {
	    Out.p(Out.MUST_SEE, "ERROR while processing file: "+t);
	    t.printStackTrace();
	}
    }
}
