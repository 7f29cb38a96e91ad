/*
 * Background thread that makes a script file executable, runs it through sh with output sent to a
 * fresh .dtr file, and polls it once per second within a parse delay, the timeout and a grace
 * period. A script still running at the end is destroyed. An empty output is reported with a short
 * stderr dump; otherwise, when load is set, jcsa reads the file. addarg must be called before
 * start for its argument to be appended.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

class RunD extends Thread {
	String dfile;
	String dtrfile;
	double timeout; // in seconds, may be 0
	int nfunc;
	boolean load;
	JCallStackAnalyzer jcsa;
	String arg=null;

	RunD(JCallStackAnalyzer j, String d1, double t, int n, boolean l) {
		jcsa=j;
		dfile=d1;
		timeout=t;
		load=l;
		nfunc=n;
	}
	public void addarg(String a) {
		arg=a;
	}

    public void run() {
		int c=1;
		// dfile must contain ".d", and the base is everything before its last occurrence.
		String dbase=dfile.substring(0, dfile.lastIndexOf(".d"));
		dtrfile=dbase + ".dtr";
		// Picks the first unused name in the sequence base.dtr, base-2.dtr, base-3.dtr.
		while(new File(dtrfile).exists()) {
			c++;
			dtrfile=dbase+"-"+c+".dtr";
		}
		String exec="exec "+dfile;
        // The timeout is passed to the script in tenths of a second, rounded, so 2.5 s becomes 25.
        int timems= (int)(timeout*10 + .5);
        exec+=" "+timems;
		if(arg!=null) {
			exec+= " "+arg;
		}
		exec+=" > "+dtrfile;
 		Out.p(Out.SHOULD_SEE,"Running: "+exec);

		try {
			String cmd1[] = {"chmod","+x",dfile};
			String cmd2[] = {"sh","-c",exec};

			// chmod is waited on so the script is executable before sh starts it.
			Process proc=Runtime.getRuntime().exec(cmd1);
			proc.waitFor();
			proc=Runtime.getRuntime().exec(cmd2);

			if (proc == null) {
        		return;
			}
			boolean done=false;
			BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			int j=0;
			// Delay is 2 s plus 0.2 s per function, truncated, so 12 functions give 4. With
			// timeout 2.5 the loop allows j from 0 to 13, and it ends early once stderr has data
			// or exitValue stops throwing.
			int delay = (int)(2+nfunc*.2);
			int grace = 7;
			while(j<delay+timeout+grace && !err.ready()) {    // Wait until time is out or the script ends
				if (j==0) {
					Out.p(Out.SHOULD_SEE,delay+" second parsing delay");
				}
				if (j==delay) {
					Out.p(Out.SHOULD_SEE,"\nRunning D-script for "+timems/10.0+" s.");
				}
				if (j==(int)(delay+timeout)) {
					Out.p(Out.SHOULD_SEE,"\nGrace period for "+grace+" s.");
				}
				done=true;
				try {
					proc.exitValue();
				} catch(Exception e) {
					done=false;
				}
				if (done) {
					break;
				}else {
					Thread.sleep(1000);
				}
				Out.pnnl(Out.SHOULD_SEE,".");
				j++;
			}
			Out.p(Out.SHOULD_SEE,"");
			if (! done) {
				Out.p(Out.SHOULD_SEE,"Script is still running but times up; destroying it");
				proc.destroy();
				try {
					proc.waitFor();
				} catch(Exception e) {
				}
			}

			// With empty output, up to five ready stderr lines are shown and nothing is loaded.
			if(new File(dtrfile).length()==0) {
				Out.p(Out.SHOULD_SEE,"Error: No Dtrace Output was generated");
				Out.p(Out.SHOULD_SEE,"Here is Dump of d script error stream:");
				for (int el=0; err.ready()&& el<5; el++) {
					Out.p(Out.SHOULD_SEE,err.readLine());
				}
				Out.p(Out.SHOULD_SEE,"");
				Out.p(Out.SHOULD_SEE,"Do you have dtrace priviledge or are you root ?");
				Out.p(Out.SHOULD_SEE,"For complex script you may need to tune the kernel");
				Out.p(Out.SHOULD_SEE,"echo dtrace_dof_maxsize/Z1000000 | mdb -kw");
				Out.p(Out.SHOULD_SEE,"Also check "+dfile+" or try running by hand as root:");
				Out.p(Out.SHOULD_SEE,"   "+dfile+" "+(arg!=null?arg:"")  +" > "+dtrfile);
				Out.p(Out.SHOULD_SEE,"You may load .dtr files in the viewer using menu: File/Open");
				err.close();

				return;
			}
			err.close();
			if (load) {
				if (jcsa != null) {
					Out.p(Out.SHOULD_SEE,"Reading: "+dtrfile);
					Thread.sleep(1000);
					jcsa.readInputFile(dtrfile,null);
				}
			}
		} catch (Exception e) {
			Out.p(Out.SHOULD_SEE,"Exception Running: "+dfile);
			e.printStackTrace();
		}
	}
}
