/*
 * Turns trace and log files of several text formats into timed events and call records, then
 * answers queries about a time window. ProcessFile picks a reader from the file name. Most readers
 * feed Event and Schedule objects into an EventCollection, which is then sorted and processed; the
 * cached-format reader instead adds SubrCall records straight to allcalls. Thread strings become
 * dense indices through tid_2_thr, and times are shifted to the first time seen by tl2d or td2d.
 * After a load, the store and its time range are kept as the wide view, and narrow_view and
 * widen_view swap allcalls between that store and filtered copies kept on a stack.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is the class that parses all log files.
 * The format is chosen from the file name:
 * <pre>
 * TNF:   .tnf files, converted with tnfdump -r
 * RAW:   tnfdump -r output
 * DMP:   tnfdump output
 * LOH:   cached Analyzer data (.er / .erx files are converted first)
 * DTR:   dtrace/csa and JavaRTS/dtrace output
 * TRU:   truss output
 * snoop: snoop capture files
 * GRD:   Grid Engine accounting files
 * </pre>
 * <P>
 * It also reads the Kernel ELF (kelf) data
 * so that kernel addresses may be mapped to names.
 */
public class TNFinfo {

    private JCallStackAnalyzer tv;
    /**
     * Size of the per-thread arrays below; the depth setter and getter ignore thread indices at or
     * above it.
     */
    protected static int MAXTHREADS      = 50000;
    protected static int MAXLEV          = 600;
    protected static int MAXCPUID        = 1024;
    /**
     * Marks a Schedule whose CPU is not known, as for TNF scheduling records and dump lines whose
     * CPU column holds a dash.
     */
    protected static int NOCPUID         =   -1;

    /**
     * Call store the display reads. A non-append load replaces it, and narrow_view and widen_view
     * swap it with narrowed copies.
     */
    protected AllCalls allcalls 	 = null;
    // thread id's of asynchronous events.
    protected int thr_async = 0;
    /**
     * When set, tid_2_thr flags every thread index it creates afterwards in thr_is_async; only the
     * accounting-file branch sets it, before parsing.
     */
    protected boolean all_async = false;  // for Grid Engine
    /**
     * Record limit passed to the constructor; zero means no limit. Readers break as soon as rec
     * reaches it, so the line that reaches the limit is not handled.
     */
    protected int maxrec = 0;
    /**
     * Lines read by the current reader, or calls added for the cached format. Each reader resets
     * it, and ProcessFile compares it with maxrec after loading to warn about truncation.
     */
    protected int rec   = 0;
    /**
     * Bad lines a reader tolerates before it stops; the named JavaRTS reader stops on the first
     * one instead.
     */
    protected int maxexception = 20;
    /**
     * Kernel symbol table from loadKelf; it stays null when no symbol source was given or loading
     * failed.
     */
    protected Elf kelf = null;
    protected static PidToComm pid2comm = new PidToComm();

    /**
     * Thread count published only after a load completes; tot_thr is the running count used while
     * parsing.
     */
    private int total_threads  = 0;

    /**
     * Number of thread ids seen so far.
     */
    private int tot_thr;

    /**
     * maximum depth of any thread callstack found in log file
     */
    private int max_stack_depth = 0;

    /**
     * Maximum callstack depth per thread.
     */
    private int[] thr_stack_depth = new int[MAXTHREADS];

    /**
     * Flags threads whose calls may leave gaps between levels; for these, fill_stacks_at_time
     * scans every level instead of stopping at the first empty one.
     */
    protected boolean[] thr_is_async = new boolean[MAXTHREADS];

    /**
     * Sentinel meaning no time has been seen yet; get_mintime and get_maxtime then report 0 and
     * 30.
     */
    private  final double NOVALUE	 =  1e60;
    protected double tview_min	 = NOVALUE;
    private  double tview_max	 = NOVALUE;

    /**
     * Format code of the last file dispatched by ProcessFile. DTR covers both the dtrace file and
     * all three JavaRTS variants.
     */
    protected int filetype = NOTYPE;
    protected static int NOTYPE = 0;
    protected static int TNF = 1;
    protected static int RAW = 2;
    protected static int DMP = 3;
    protected static int ER  = 4;
    protected static int ERX = 5;
    protected static int LOH = 6;
    protected static int DTR = 7;
    protected static int TRU = 8;
    protected static int SNO = 9;
    protected static int GRD = 10;

    /**
     * Pending narrow request recorded by delaynarrow: the flag plus the requested start and end
     * times.
     */
    protected boolean delaynarrow = false;
    protected double dt0	  = 0;
    protected double dt1	  = 0;

    static class LogFileWrongSyntaxException extends RuntimeException{}
    /**
     * One shared instance, thrown by the named JavaRTS reader on any bad line; ProcessFile's
     * catch-all handler catches it and skips event processing.
     */
    static LogFileWrongSyntaxException parsingException = new LogFileWrongSyntaxException();

    /**
     * The first tid_2_thr call happens here while tot_thr is still zero, so thread index 0 always
     * belongs to the asynchronous-event string. A null symbol file name skips kernel symbol
     * loading.
     */
    TNFinfo(JCallStackAnalyzer t, int m, String fname) {
        // maximum number of records (0 = no limit)
        tv	 = t;
	maxrec = m;
	thr_async = tid_2_thr("asynchronous event");
	loadKelf(fname);
    }

    /**
     * Hands the file to a new RunTnf in append mode and starts it; loadFile below does the same in
     * load mode.
     */
    public void appendFile(String file){
	RunTnf rt = new RunTnf(this,RunTnf.APPENDFILE,file);
	rt.start();
    }

    /**
     * Only records the range and sets the pending flag; nothing is narrowed by this call.
     */
    public void delaynarrow(double delay_t0,double delay_t1){
	delaynarrow = true;
	dt0 = delay_t0;
	dt1 = delay_t1;
    }
    public void loadFile(String file){
	RunTnf rt = new RunTnf(this,RunTnf.LOADFILE,file);
	rt.start();
    }

    /**
     * Loads kernel symbol data from an elfdump file,
     * or runs elfdump on /dev/ksyms when given "_elfdump_".
     */
    public void loadKelf(String kelfname) {
	// A null name means there is no symbol source; kelf keeps whatever it held before.
	if (kelfname==null) return;
	try  {
	    BufferedReader reader;
	    // This special name runs the symbol dump command on the live kernel symbols and parses its
	    // output instead of reading a saved file.
	    if (kelfname.equals("_elfdump_") ) {
		final String[] cmd1 = new String[] {"/usr/ccs/bin/elfdump","/dev/ksyms"};
		Out.p(Out.SHOULD_SEE,"running elfdump in this host");
		Process proc = Runtime.getRuntime().exec(cmd1);
		reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	    } else {
		File kfile = new File(kelfname);
		if (!kfile.exists()){
		    Out.p(Out.SHOULD_SEE,"File not found: "+kelfname);
		    return;
		}
		Out.p(Out.SHOULD_SEE,"reading elf file: "+kelfname);
		reader = new BufferedReader(new FileReader(kfile));
	    }
	    // kelf is assigned only after Elf finishes reading, so a failure inside leaves the
	    // previous table in place; every exception is logged, not thrown.
	    kelf = new Elf(reader);
	    Out.p(Out.VERY_INFORMATIVE,"reading elf file done");
	} catch(Exception e) {
	    Out.p(Out.SHOULD_SEE,"Problem Creating Elf data: "+kelfname);
	}
    }

    /**
     * Returns the count published by the last completed load, not the running tot_thr.
     */
    public int get_total_threads(){ return total_threads;}
    public int get_thr_stack_depth(int thr){
	// Out-of-range indices, including negative ones, report depth 0 instead of throwing.
	if (thr<0 || thr>=MAXTHREADS) return 0;
	return thr_stack_depth[thr];
    }

    public double get_maxtime(){
	// Before any time has been seen, the view spans 0 to 30 seconds.
	return (tview_max==NOVALUE) ? 30 : tview_max;
    }
    public double get_mintime(){
	return (tview_min==NOVALUE) ? 0 : tview_min;
    }

    /**
     * This overload always walks the full loaded store between the wide bounds and ignores any
     * narrowing. It returns null until a load has finished and set wide_calls.
     */
    public Iterator calls_sub_iterator(int thread){
	if (wide_calls==null) return null;
	return wide_calls.calls_sub_iterator(thread,wide_tmin,wide_tmax);
    }
    /**
     * Walks the current store, which may be a narrowed copy; returns null before the first load
     * creates one.
     */
    public Iterator calls_sub_iterator(int thread, double t1, double t2){
	if (allcalls==null) return null;
	return allcalls.calls_sub_iterator(thread,t1,t2);
    }

    /**
     * pid2comm is created statically, so the empty-string branch runs only if the field is
     * cleared; the lookup itself goes through the static PidToComm.getcomm.
     */
    public static String getComm(int pid){
	if (pid2comm==null) return ""; else
	    return PidToComm.getcomm(pid);
    }

    /**
     * Returns the probe name from a tag by dropping an optional leading quote and everything from
     * the last _start or _end. Example: for the tag "foo_start" in quotes, s1 is 1, the _start
     * search sets s2 to 4, and substring(1,4) gives foo. A tag with neither suffix keeps
     * everything after the leading quote, including a closing quote.
     */
    protected static String strip(String tag){
	int s1=0;
	int s2=0;
	if (tag.startsWith("\"")) {
	    s1=1;
	    s2 = tag.indexOf("\"",1);
	}
	if (tag.indexOf("_start")!=-1) {
	    s2 = tag.lastIndexOf("_start");
	} else if (tag.indexOf("_end")!=-1) {
	    s2 = tag.lastIndexOf("_end");
	} else {
	    return tag.substring(s1);
	}

	return tag.substring(s1,s2);

    }
    /**
     * Classifies a tag by its suffix: _start begins a call, _end closes one, _p is a point event,
     * and anything else is UNKNOWN. Example: read_end gives END.
     */
    protected static int tag_to_type(String tag){
	int t=Event.UNKNOWN;
            if (tag.endsWith("_start")) {
                t=Event.START;
            } else if (tag.endsWith("_end")) {
                t=Event.END;
            } else if (tag.endsWith("_p")) {
                t=Event.POINT;
	    }
	return t;
    }

    /**
     * Stores depth as level plus one, so a call at level 0 gives depth 1. Both the per-thread and
     * the overall maxima only grow.
     */
    protected void set_thr_stack_depth(int lev,int thr){
	if (thr>=MAXTHREADS) return;
	if (lev+1>max_stack_depth) max_stack_depth = lev + 1;
	if (lev+1>thr_stack_depth[thr]) thr_stack_depth[thr] = lev+1;
    }

    /**
     * Produces the cached-format file for an analyzer experiment and returns its path, or null
     * when the name has no .er in it. The cache is rebuilt only when it is missing or older than
     * the source; otherwise its path is returned without running anything.
     */
    private String convert_to_loh(String tnfFname) throws IOException, ExitNonZeroException{

	File tnfFile = new File(tnfFname);

	Process proc = null;
	String[] cmd = null;

	if (tnfFname.indexOf(".er") == -1) return null;

	// .erx names are read directly as export text; plain .er names need the analyzer commands to
	// produce that text.
	boolean raw = (tnfFname.indexOf(".erx") != -1);

	String lohfilename;
	if (raw){
	    lohfilename = tnfFname+".loh";
	} else {
	    // Example: for /d/t.er the cache is /d/.t.er/cached.loh when the hidden directory /d/.t.er
	    // exists, and /d/t.er/cached.loh otherwise. A name with no parent directory uses the
	    // current directory.
	    File erdir = new File((tnfFile.getParent() != null ? tnfFile.getParent() : ".") + "/." + tnfFile.getName());
	    lohfilename = new String((tnfFile.getParent() != null ? tnfFile.getParent() : ".")
				     + (erdir.isDirectory() ? "/." : "/")
				     + tnfFile.getName() + "/cached.loh");
	    Out.p(Out.SHOULD_SEE,""+lohfilename+" / "+erdir.getName()+"-"+erdir.isDirectory());
	}
	File lohfile = new File(lohfilename);

	// A cache exactly as new as its source counts as current.
	if (!lohfile.exists() || lohfile.lastModified() < tnfFile.lastModified()){
	    Out.p(Out.VERY_INFORMATIVE,"need convertion of: "+tnfFile.getName());
	    if (!lohfile.exists()) Out.p(Out.VERY_INFORMATIVE,lohfilename+" does not exists");
	    else if (lohfile.lastModified() < tnfFile.lastModified())
		Out.p(Out.VERY_INFORMATIVE,lohfilename+" is out of date");
	    Runtime rt;
	    BufferedReader in;
	    if (raw)
		{
		// a .erx file
		in = new BufferedReader(new InputStreamReader(new FileInputStream(tnfFname)));
		} else
		    //    .er file
		    // check workshop version
		{
		// Versions 62 and 7 run a function listing before the export in the same shell. Every
		// other value, including -1 when the version check failed, runs the export alone.
		int version = analyzer_version();
		Out.p(Out.INFORMATIVE,"Found Workshop: "+version);
		// the path is passed as a positional parameter, not parsed by the shell
		if (version==62 ||version == 7){
		    final String cc[] = {"sh","-c",
					 "er_print -dfunc \"$1\" ; er_export \"$1\"","sh",tnfFile.getPath() };
		    cmd=cc;
		} else
		    {
		    final String[] cc = {"sh","-c","er_export \"$1\"","sh",tnfFile.getPath() };
		    cmd=cc;
		}
		rt  = Runtime.getRuntime();
		proc = rt.exec(cmd);
		in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	    }


	    //create a temp file, converted data goes there first
	    File filetmp = new File(lohfilename+".tmp");
	    // Output goes to a .tmp file first and is renamed over the cache only at the end, so a
	    // conversion that throws part way leaves the old cache as it was. The temp file is also
	    // marked for deletion when the program exits.
	    PrintWriter out = new PrintWriter (new FileWriter(filetmp), true);
	    filetmp.deleteOnExit();

	    // The whole input is converted before the process status is checked, so the command's
	    // output is read to its end first.
	    Erfile erfile = new Erfile();
	    erfile.convert_er_to_loh(in) ;
	    erfile.dump_lohfile(out);
	    in.close();
	    out.close();

	    // check if process is (nicely) finished
            if(proc!=null) {
	    try{
		// exitValue throws while the process is still running; that case destroys it and keeps the
		// converted output. A non-zero status throws ExitNonZeroException before the rename, so
		// the old cache is kept.
		if (proc.exitValue() != 0){
		    Out.p(Out.SHOULD_SEE,"command failed : "+concat(cmd," "));
		    throw new ExitNonZeroException();
		}
	    } catch(IllegalThreadStateException e){
		// process not finished.
		Out.p(Out.INFORMATIVE,"command still running :"+concat(cmd," "));
		proc.destroy();
	    }
            }
	    // move over old cache
	    filetmp.renameTo(lohfile);
	}
	// Returns the cache path whether or not a conversion ran.
	return (lohfilename);
    }


    /**
     * opens the log file, dispatches parsing
     * to the reader for its file format,
     * then processes the collected events.
     */
    protected void ProcessFile(String tnfFname,
				 boolean append) {
	String[] cmd=null;
	Process proc=null;


	// A missing or unreadable file returns before any state changes, so the current view stays as
	// it was.
	File tnfFile = new File(tnfFname);
	if (tnfFile==null) return;
	if (!tnfFile.exists()){
 	    Out.p(Out.MUST_SEE,"File not found: "+tnfFname);
	    return;
	}
	if (!tnfFile.canRead()){
 	    Out.p(Out.MUST_SEE,"Cannot read (permission ?) "+tnfFname);
	    return;
	}

	// Looks for a symbol file beside the log with its extension replaced. Example: run.tnf gives
	// run.ksyms; a name with no dot gives .ksyms, because the cut index is clamped to 0.
	String ksymsfilename = tnfFname.substring(0,Math.max(0,tnfFname.lastIndexOf('.')))+".ksyms";
	File ksymsfile = new File(ksymsfilename);
	if (ksymsfile.isFile() && ksymsfile.canRead()){
	    Out.p(Out.VERY_INFORMATIVE,"trying ksyms file "+ksymsfilename);
	    loadKelf(ksymsfilename);
	}

	/* so that we get correct tstart and tstop*/
	widen_view(true);

	// When a previous load set the wide bounds, widen_view above has already put the full store
	// back. An append then extends the full data rather than a narrowed copy, and a fresh load
	// discards it.
	if (!append){
	    allcalls	 = new AllCalls(false,this);
	}

	// essentially a queue.
	EventCollection evc = new EventCollection(this);

	// Experiment names are converted first, and the cache path replaces tnfFname, so the format
	// tests below see a .loh name.
	try {
	    // will store-and-forward this to EventCollection
	    if (tnfFname.indexOf(".er") != -1){
		// convert from er or erx to loh.
		Out.p(Out.SHOULD_SEE,"Converting er file to cached format");
		tnfFname = convert_to_loh(tnfFname);
		tnfFile = new File(tnfFname);
	    }

	    // The tests run in this order and the first match wins. Most use indexOf, so the marker
	    // may appear anywhere in the name. Example: data.dmp.tnf is read as a dump, not through
	    // the TNF converter.
	    if (tnfFname.endsWith(".raw")) {
		filetype=RAW;
		// a .raw file
                final BufferedReader in = new BufferedReader(new FileReader(tnfFile));
		Out.p(Out.SHOULD_SEE,"Processing tnfdump -r output file");
		TNFinfo_tnf(in,evc);
	    }
	    else if (tnfFname.indexOf(".dmp") != -1) {
		filetype=DMP;
		// a .dmp file
		final BufferedReader in = new BufferedReader(new FileReader(tnfFile));
		Out.p(Out.SHOULD_SEE,"Processing tnfdump (without -r option) output file");
		TNFinfo_dmp(in,evc);
	    }
	    else if (tnfFname.indexOf(".dtr") != -1) {
		filetype=DTR;
		// a .dtr file
	        final BufferedReader in = new BufferedReader(new FileReader(tnfFile));
		Out.p(Out.SHOULD_SEE,"Processing dtrace/csa output file");
		TNFinfo_dtr(in,evc);
	    }
	    else if (tnfFname.indexOf(".jrt1") != -1) {
		filetype=DTR;
		// a .jrt1 file
	        final BufferedReader in = new BufferedReader(new FileReader(tnfFile));
		Out.p(Out.SHOULD_SEE,"Processing JavaRTS/dtrace output file [Run mode]");
		TNFinfo_running_jrts(in,evc);
	    }
	    else if (tnfFname.indexOf(".jrt2") != -1) {
		filetype=DTR;
		// a .jrt2 file
	        final BufferedReader in = new BufferedReader(new FileReader(tnfFile));
		Out.p(Out.SHOULD_SEE,"Processing JavaRTS/dtrace output file [Block mode]");
		TNFinfo_blocking_jrts(in,evc);
	    }
	    else if (tnfFname.indexOf(".jrt3") != -1) {
		filetype=DTR;
		// a .jrt3 file
	        final BufferedReader in = new BufferedReader(new FileReader(tnfFile));
		Out.p(Out.SHOULD_SEE,"Processing JavaRTS/dtrace output file [Named mode]");
		TNFinfo_named_jrts(in,evc);
	    }
	    else if (tnfFname.indexOf(".truss") != -1) {
		filetype=TRU;
		// a .truss file
	        final BufferedReader in = new BufferedReader(new FileReader(tnfFile));
		Out.p(Out.SHOULD_SEE,"Processing truss output file");
		final String truss_cmd = "truss -d -u `*`";
		Out.p(Out.SHOULD_SEE,"Supported cmd: "+truss_cmd);
		TNFinfo_truss(in,evc);
	    }

	    else if (tnfFname.endsWith(".tnf")){
		// The .tnf file is piped through the dump command with -r and read by the same reader as
		// .raw files. exitValue is checked only after the output has been read to its end.
		filetype=TNF;
		// if it's a TNF compliant file, use tnfdump.
		// the file name is passed as a positional parameter, not parsed by the shell
		final String[] cmd1 = new String[] {"sh","-c","tnfdump -r \"$1\"","sh",tnfFname};
		cmd=cmd1;
		final Runtime rt  = Runtime.getRuntime();
		proc = rt.exec(cmd);
		final BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		// either a tnf file or a prex file wth -o option.
		Out.p(Out.SHOULD_SEE,"Processing tnfxtract output file or prex -o <> output file");
		TNFinfo_tnf(in,evc);
		// check if process is finished.
		// throw an exception if not...
		if (proc.exitValue() != 0) throw new ExitNonZeroException();

	    } else if (tnfFname.indexOf(".loh") != -1) {
		filetype=LOH;
		final BufferedReader in = new BufferedReader(new FileReader(tnfFile));

		// Unless appending, replaces the store created above with one built with true in place of
		// false.
		if (!append){
		    allcalls = new AllCalls(true,this);
		}
		Out.p(Out.SHOULD_SEE,"Processing cached er file format");
		// -1 means the key line had no time reference; the user is then told to delete the cache
		// file and retry.
		if (TNFinfo_loh(in,evc)==-1){
		    Out.p(Out.SHOULD_SEE,"Processing failed; please rm file "+tnfFname+" and retry ");
		};
	    } else if (tnfFname.endsWith(".snoop")) {
		filetype=SNO;
		// the file name is passed as a positional parameter, not parsed by the shell
		final String[] cmd1 = new String[] {"sh","-c","/usr/sbin/snoop -t a -i \"$1\"","sh",tnfFname};
		cmd=cmd1;
		final Runtime rt  = Runtime.getRuntime();
		proc = rt.exec(cmd);
		final BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		Out.p(Out.SHOULD_SEE,"Processing snoop file");
		TNFinfo_snoop(in,evc);
		// check if process is finished.
		// throw an exception if not...
		if (proc.exitValue() != 0) throw new ExitNonZeroException();

	    }
	    else if (tnfFname.indexOf("account") != -1 ||
		     tnfFname.indexOf(".grd") != -1) {
		filetype=GRD;
		// a Grid Engine accounting file
		final BufferedReader in = new BufferedReader(new FileReader(tnfFile));
		Out.p(Out.SHOULD_SEE,"Processing Grid Engine accounting file");
		// Set before parsing, so tid_2_thr flags as async every queue thread this reader creates.
		all_async = true;
		TNFinfo_grd(in,evc);
	    }
	    else {
		Out.p(Out.SHOULD_SEE,"Error: Unknown file extension for file "+tnfFname);
	    }
	} catch (ExitNonZeroException e){
	    // This handler and the IllegalThreadStateException handler keep evc, so whatever was read
	    // before the failure is still processed in the finally block.
	    Out.p(Out.SHOULD_SEE,"command failed : "+concat(cmd," "));
	    Out.p(Out.SHOULD_SEE,"possible problem with shell path or missing swap(1M) space.");
	} catch(IllegalThreadStateException e){
	    // process not finished.
	    Out.p(Out.INFORMATIVE,"command still running :"+concat(cmd," "));
	    proc.destroy();
	} catch (Throwable t) {
	  // Any other failure, including the named JavaRTS reader's parsingException and running out
	  // of memory, drops the collected events. The finally block then reports an error instead of
	  // showing partial data.
	  evc = null;
	  if (t instanceof OutOfMemoryError) {
            System.gc();
            Out.p(Out.MUST_SEE,"ERROR: an OutOfMemoryError has been thrown during log file loading");
            Out.p(Out.MUST_SEE,"Increase the heap size using the -Xmx option");
	  } else {
            Out.p(Out.MUST_SEE,"ERROR: " + t + " occurred while loading the log file");
	  }
	} finally {
        // Runs after success and after every caught failure; only a nulled evc skips processing.
        if (evc == null) {
          Out.p(Out.MUST_SEE,"ERROR: Unable to display scheduling because of an error that occurred during file processing");
        } else {
        try {
          Out.p(Out.VERY_INFORMATIVE,"Raw events = "+evc.raw_events.size());
          // Sorting must come before processing. process_event gets tot_thr, which counts every
          // index handed out so far, including the reserved index 0.
          evc.parse_event();
	      Out.p(Out.VERY_INFORMATIVE,"Sorted events = "+evc.sorted_events.size());
	      Out.p(Out.VERY_INFORMATIVE,"Out of nthr   = "+tot_thr);

	      evc.process_event(tot_thr);

  	      // total_threads is published only after events are processed, so queries made earlier
  	      // see the previous count.
  	      total_threads = tot_thr;
	      Out.p(Out.VERY_INFORMATIVE,"Found "+total_threads+" threads ");
	      Out.p(Out.VERY_INFORMATIVE,"Found max depth of "+max_stack_depth);

          // Readers cut off by the limit break with rec equal to maxrec, which is the case this
          // warning detects.
          if ((maxrec != 0) && (rec >= maxrec)) {
            Out.p(Out.MUST_SEE,"");
            Out.p(Out.MUST_SEE,"WARNING: The number of records reached the maximum requested");
            Out.p(Out.MUST_SEE,"WARNING: some threads recorded in the experiment may be missing");
            Out.p(Out.MUST_SEE,"WARNING: from the display; consider increasing -maxrec value");
            Out.p(Out.MUST_SEE,"");
          }

  	      Out.p(Out.SHOULD_SEE,"number of rec = "+rec
		       +"\ntime_min = "+get_mintime()
		       +"\ntime_max = "+get_maxtime());

	      // The loaded store and its time range become the wide view that calls_sub_iterator(int),
	      // narrow_view and widen_view return to.
	      wide_tmin = get_mintime();
	      wide_tmax = get_maxtime();
	      wide_calls = allcalls;

	      Out.p(Out.VERY_INFORMATIVE,"TNFinfo.run done; calling new draw");
              tv.trGraphics.need_new_draw(true);
	    } catch (Throwable t) {
	      if (t instanceof OutOfMemoryError) {
            evc = null;
            System.gc();
            Out.p(Out.MUST_SEE,"Unable to display file because of an OutOfMemoryError");
            Out.p(Out.MUST_SEE,"Increase the size of the heap using the -Xmx option");
	      } else {
            Out.p(Out.MUST_SEE, "Unable to display file because of " + t);
            t.printStackTrace();
	      }
	    }
        }
	}

    }

    /**
     * ktid maps thread strings to indices and rkti maps them back. Both grow for the life of the
     * object, so indices stay the same across appended files.
     */
    private Hashtable ktid	 = new Hashtable();
    private Hashtable rkti	 = new Hashtable();
    /**
     * Indices are dense and handed out in first-seen order from tot_thr. Example: once the
     * constructor has taken 0, the first new string gets 1, and a repeated string gets its old
     * index back. The cached-format reader raises tot_thr directly, so its threads have no string
     * here.
     */
    public int tid_2_thr(String tid){
	int thr;
	if (ktid.containsKey(tid)) {
	    thr = ((Integer)ktid.get(tid)).intValue();
	} else {
	    thr = tot_thr;
	    tot_thr++;
	    ktid.put(tid,new Integer(thr));
	    rkti.put(new Integer(thr),tid);
	    Out.p(Out.INFORMATIVE,"new kid " + tid+"@"+thr);
            if (all_async)
	      thr_is_async[thr] = true;
	}
	return thr;
    }
    /**
     * Returns null for indices never handed out by tid_2_thr, which includes the threads created
     * by the cached-format reader.
     */
    public String thr_2_tid(int thr){
	if (rkti.containsKey(new Integer(thr))) {
	    return (String)rkti.get(new Integer(thr));
	} else return null;
    }

    /**
     * While tzerop is false the time origin is unset, and the next converted time becomes zero.
     */
    private boolean tzerop  = false;
    private double tzero;
    /**
     * Marks the origin as set without assigning tzero, so it stays 0.0 and times keep their
     * absolute values. To take effect it must be called before the first conversion.
     */
    public void nonorm() {
	tzerop=true;
    }

    /**
     * Converts nanoseconds to seconds relative to the first value seen, and widens the view bounds
     * to include the result. Example: a first call with 5000000000 sets the origin to 5.0 and
     * returns 0; a later 5250000000 returns 0.25 and raises the maximum to 0.25. The origin is
     * shared with td2d.
     */
    protected double tl2d(long ltime){  // Time long to double
	double dtime;
	if (!tzerop){
	    tzero = ltime*1.e-9;
	    tzerop = true;

	}
        dtime = ltime*1.e-9 - tzero;
	if (tview_max == NOVALUE
	    || dtime > tview_max) set_maxtime(dtime);
	if (tview_min == NOVALUE
	    || dtime < tview_min) set_mintime(dtime);
	return dtime;
    }

    /**
     * Same as tl2d for values already in seconds. A time before the origin comes out negative and
     * lowers the minimum.
     */
    protected double td2d(double arg){  // Time double to double
	double dtime;
	if (!tzerop){
	    tzero = arg;
	    tzerop = true;
	}
        dtime = arg - tzero;
	if (tview_max == NOVALUE
	    || dtime > tview_max) set_maxtime(dtime);
	if (tview_min == NOVALUE
	    || dtime < tview_min) set_mintime(dtime);
	return dtime;
    }

    private void set_maxtime(double t){
	tview_max=t;
    }
    private void set_mintime(double t){
	tview_min=t;
    }

    /**
     * Makes the parse warning and its stack trace print once per object, not once per bad field.
     */
    private boolean warned = false;

    /**
     * Reads keyword and value pairs from the rest of a tokenized line into mpi and reports whether
     * any detail keyword was found. Several keywords share a field, so a later one overwrites an
     * earlier one, and unknown tokens are skipped one at a time. Example: bytes 4096 tid 0x3 sets
     * priority to 4096 and addr to the thread index of 0x3.
     */
    private boolean fillmpidetails(StringTokenizer st, MPI_Details mpi){
	boolean hasdetails = false;
	try {
	    while (st.hasMoreTokens()){
		// Passing delimiters changes them for the tokenizer from here on, so the value reads below
		// also split on colons and double quotes.
		String token = st.nextToken(" :\""); // added " because snoop
		if (token.equals("bytes")) {
		    mpi.priority = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("size")) {
		    mpi.priority = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("length")) {
		    mpi.priority = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("source")) {
		    mpi.source   = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("dest")) {
		    mpi.dest     = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("block")) {
		    mpi.blk      = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("blkno")) {
		    mpi.blk      = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("tag")) {
		    mpi.tag      = Integer.parseInt(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("sysnum")) {
		    mpi.tag      = Integer.parseInt(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("off")) {
		    mpi.ctxt     = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("ctxt")) {
		    mpi.ctxt     = Long.parseLong(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("buf")) {
		    String t     = st.nextToken().toLowerCase();
		    // Drops the f digits after 0x one at a time. Example: 0xfffe1234 becomes 0xffe1234,
		    // then 0xfe1234, then 0xe1234, which Long.decode then parses.
		    while (t.startsWith("0xf")) {	// kernel addresses
			t = "0x" + t.substring(3);
		    }
		    mpi.addr     = Long.decode(t).longValue();
		    hasdetails   = true;
		} else if (token.equals("lock")) {
		    mpi.addr     = Long.decode(st.nextToken()).longValue();
		    hasdetails = true;

		} else if (token.equals("bp")) {
		    mpi.addr     = Long.decode(st.nextToken()).longValue();
		    hasdetails   = true;
		} else if (token.equals("address")) {
		    mpi.addr     = Long.decode(st.nextToken()).longValue();
		    hasdetails   = true;
		} else if (token.equals("addr")) {
		    mpi.addr     = Long.decode(st.nextToken()).longValue();
		    hasdetails   = true;


		} else if (token.equals("tid")) {
		    // A tid value is stored as its dense thread index, not as the raw text.
		    mpi.addr     = tid_2_thr(st.nextToken());
		    hasdetails   = true;
		} else if (token.equals("lock")) {
		    mpi.addr     = Long.decode(st.nextToken()).longValue();
		    hasdetails   = true;
		} else if (token.equals("modname")) {
		    // The first token after modname is skipped. The name is then read with delimiters that
		    // drop quotes but no longer split on colons.
		    String mod   = st.nextToken(); // should be "
		    mod          = st.nextToken(" \"");
		    mpi.hex1     = mod;
		    hasdetails   = true;
		} else if (token.equals("match")) {
		    mpi.hex1   = st.nextToken();
		    hasdetails = true;

		} else if (token.equals("mod1")) {
		    mpi.hex1   = st.nextToken();
		    hasdetails = true;

		} else if (token.equals("modname2")) {
		    String mod   = st.nextToken(); // should be "
		    mod          = st.nextToken(" \"");
		    mpi.hex2     = mod;
		    hasdetails   = true;
		} else if (token.equals("mod2")) {
		    mpi.hex2   = st.nextToken();
		    hasdetails = true;
		} else if (token.equals("timu")) {

		    mpi.hex2   = st.nextToken();
                    // If the first value after timu is a hex address, the token after it is kept
                    // instead.
                    if ( mpi.hex2.startsWith("0x")) {
                         mpi.hex2   = st.nextToken();
		    }
		    hasdetails = true;
		}
		else if (token.equals("alttime")) {
		    mpi.alttim = Long.parseLong(st.nextToken());
		    hasdetails   = true;
                }

		else if (token.equals("cpuid")) {
		    mpi.cpuid = Integer.parseInt(st.nextToken());
		    hasdetails   = true;
                }

		else if (token.equals("state")) {
		    mpi.step = Integer.parseInt(st.nextToken());
		    hasdetails   = true;
                }


		else if (token.equals("comm")) {
		    // A comm value records the process name for mpi.pid but does not count as a detail.
		    String s = st.nextToken();
		    PidToComm.pidcomm(mpi.pid,s);
		}
	    }
	} catch (Exception e) {
            // Any parse error ends the scan of this line; fields set before it are kept, and the
            // return value still reflects them.
            if (!warned){
		Out.p(Out.SHOULD_SEE,"Warning: problem with data file: all bets are off");
		e.printStackTrace();
		warned = true;
	    }
	}
	return hasdetails;
    }

    /**
     * Parses dump -r text, where a record starts on a line beginning with 0x and ends at a line
     * containing a closing brace. Scheduling records are stored with evc.put under their record
     * address. Probe records are added with evc.add and carry the scheduling address from their
     * tnf_tag_arg line plus a time delta. Probe type records only register the probe name.
     */
    private void TNFinfo_tnf(BufferedReader in,EventCollection evc) throws IOException{
	rec = 0;
	int exceptions = 0;
	String s;

	Out.p(Out.INFORMATIVE,"TNFinfo_tnf start");
	while ((s = in.readLine())!= null) {
	    try {
		rec++;
		if (rec%10000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
		// The limit check comes after the increment, so the line that reaches maxrec is not
		// handled.
		if (maxrec != 0 && rec >= maxrec) break;

		// new line beginning "0x" goes to TNF decoder.
		if (s.indexOf("0x") != 0) continue;


		// Get memory address of TNF_Record
		String recAddr = s.substring(2,s.indexOf(" "));

		// The record address is the text between 0x and the first space. The next line must carry
		// the tag, or the record is skipped.
		s = in.readLine();
		if (s == null) break;

		// Get the Tag Name
		if (s.indexOf("tnf_tag") == -1) continue;
		StringTokenizer st = new StringTokenizer (s);

		String token;
		// The third token on the tag line is the record type.
		token = st.nextToken();
		token = st.nextToken();
		String tagType = st.nextToken();
		Out.p(Out.VERY_VERBOSE,"tagType = " + tagType);


		if (tagType.equals("tnf_probe_type")) {
		    s = in.readLine();
		    if (s == null) break;
		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    token = st.nextToken();
		    token = st.nextToken();
		    String name = strip(token);

		    ProbeInfo.getOrCreateProbeFromTag(name);
		} else if (tagType.equals("tnf_sched_rec")) {
		    // Fields are read by fixed line position: tid, one skipped line, pid, then time_base.
		    // A line missing its keyword abandons the record.
		    s = in.readLine(); // read thread id
		    if (s == null) break;
		    if (s.indexOf("tid") == -1) continue;

		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    token = st.nextToken();
		    String thrtoken = token;

		    s = in.readLine();
		    if (s == null) break;
		    s = in.readLine();// read process id
		    if (s == null) break;
		    if (s.indexOf("pid") == -1) continue;


		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    token = st.nextToken();
		    int pid = Integer.parseInt(token);

		    s = in.readLine(); //time_base
		    if (s == null) break;
		    if (s.indexOf("time_base") == -1) continue;
		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    token = st.nextToken();
		    long tb = Long.parseLong(token);

		    s = in.readLine();
		    if (s != null && s.indexOf("vid") != -1){
			//	 worker thread: overwrite.
			st = new StringTokenizer (s);
			token = st.nextToken();
			token = st.nextToken();
			thrtoken = token;
		    }
		    // A vid line, when present, replaces the tid as the thread key; any other line stays
		    // in s for the skip-to-brace loop.
		    int thr = tid_2_thr(thrtoken);

		    // The time base is kept in the schedule; scheduling records of this kind have no CPU.
		    Schedule s0 = Schedule.getschedule(tb,thr,NOCPUID,pid);
		    evc.put(recAddr, s0);
		} else if (tagType.equals("tnf_kernel_schedule")) {
		    // Same layout as the record above, with an lwpid line in place of the skipped one and
		    // a trailing cpuid line; the tid here is a kernel address.
		    s = in.readLine(); // read thread id
		    if (s == null) break;
		    if (s.indexOf("tid") == -1) continue;

		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    token = st.nextToken();
		    String tid = token;// kernel address
		    int thr = tid_2_thr(tid);

		    s = in.readLine();
		    if (s == null) break;
		    if (s.indexOf("lwpid") == -1) continue;

		    s = in.readLine();// read process id
		    if (s == null) break;
		    if (s.indexOf("pid") == -1) continue;
		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    token = st.nextToken();
		    int pid = Integer.parseInt(token);

		    s = in.readLine(); //time_base
		    if (s == null) break;
		    if (s.indexOf("time_base") == -1) continue;
		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    token = st.nextToken();
		    long tb = Long.parseLong(token);


		    s = in.readLine(); // read cpuid
		    if (s == null) break;
		    if (s.indexOf("cpuid") == -1) continue;
		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    token = st.nextToken();
		    int cpuid = Integer.parseInt(token);

		    Schedule s0 = Schedule.getschedule(tb,thr,cpuid,pid);

		    evc.put(recAddr, s0);
		} else if (tagType.equals("tnf_block_header")
			   || tagType.equals("tnf_name")
			   || tagType.equals("tnf_string")){
		    // skip to next record
		    Out.p(Out.VERY_VERBOSE,"Other record:"+s);
		} else {

		    // Any other tag is a probe record. The tnf_tag_arg line must come next, giving the
		    // scheduling record address, followed by the time_delta line; otherwise the record is
		    // skipped.
		    MPI_Details mpi = new MPI_Details();
		    long delta = -1;

		    s = in.readLine();
		    if (s == null) break;
		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    if (!(token.equals("tnf_tag_arg"))) {
			continue;
		    };
		    token = st.nextToken();

		    // substring(2) drops the 0x prefix, the same way the record address was cut, so both
		    // forms of an address match.
		    String scheds = token.substring(2);
		    if (scheds == null) {
			Out.p(Out.SHOULD_SEE,"Null Schedule error; aborting");
			break;
		    }

		    s = in.readLine();
		    if (s == null) break;
		    st = new StringTokenizer (s);
		    token = st.nextToken();
		    if (!(token.equals("time_delta"))) {
			continue;
		    };
		    delta = Long.parseLong(st.nextToken());



		    // read the rest of the tnf_probe

		    do {
			// Field lines up to the closing brace go to fillmpidetails. The brace line stays in s,
			// so the skip loop after the branches ends at once.
			s = in.readLine();
			if (s == null) break;
			if (s.indexOf("}") != -1) break;

			st = new StringTokenizer (s);
			fillmpidetails(st,mpi);


		    } while (true);


		    // The event name is the tag with its quote and suffix removed, and its type comes from
		    // the suffix.
		    Event e = new Event(strip(tagType),scheds,delta,mpi,tag_to_type(tagType));
		    evc.add(e);
		}
		/* go to end of record */
		while (s!=null && s.indexOf("}")== -1){
		    s = in.readLine();
		}

	    } catch (Exception e) {
		// Each bad record costs one exception. After maxexception of them the reader stops, and
		// the events already collected are kept.
		exceptions++;
		Out.p(Out.MUST_SEE,"Exception "+e
			   +" reading data file line #"+rec+"\n"
			   +"    "+s);
		if (exceptions >= maxexception) {
		    Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
		    break;
		    }
	    }
	}
    }

    /**
     * Reads colon-separated accounting lines into one start and one end event per successful job,
     * with one thread per queue. Comment lines are skipped before rec is counted, and times are
     * whole seconds scaled to nanoseconds.
     */
    private void TNFinfo_grd(BufferedReader in,EventCollection evc) throws IOException{
	String s;
	int exceptions = 0;
	rec = 0;

	Out.p(Out.INFORMATIVE,"TNFinfo_grd start");
	int nfailed=0;
	while ((s=in.readLine())!= null) {
	    try {
		// skip getting comment lines.
	    if (s.startsWith("#")) continue;
	    rec++;
	    if (rec%10000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
	    if (maxrec != 0 && rec >= maxrec) break;

        StringTokenizer st = new StringTokenizer(s,":");
	String queue = st.nextToken(); // assumes no ":" in named queue.
        String longhost = st.nextToken();
	// Keeps the host name up to its first dot; a host with no dot throws and counts as a bad line.
	String host  = longhost.substring(0,longhost.indexOf('.'));
	String token = st.nextToken();
	token = st.nextToken(); // owner
	String job = st.nextToken();
	String match = st.nextToken();

	// Fields after the match field are positional: the fourth one read here is the start time, the
	// next the end time, and the next the exit status.
	token = st.nextToken();
	token = st.nextToken();
	token = st.nextToken();
	token = st.nextToken();
	// Example: a start of 100 seconds becomes 100000000000.
	long tstart = 1000000000L*Long.parseLong(token);

	token = st.nextToken();
	long tstop  = 1000000000L*Long.parseLong(token);

	token = st.nextToken();
	long l = Long.parseLong(token);
	boolean failed = (l!=0);
	nfailed += failed? 1 : 0;
	// Failed jobs are counted and reported at the end but produce no events.
	if (failed) continue; // ignore jobs with non-zero status.
        MPI_Details mpi = new MPI_Details();
	mpi.hex1 = match;
	mpi.hex2 = host; // host

	// The async_ prefix marks job events. Each queue becomes a thread, flagged async because
	// all_async was set before parsing.
	job = "async_" + job;
        int thr= tid_2_thr(queue);

	// One schedule with zero time base, CPU and pid carries both events of the job.
	Schedule s0 = Schedule.getschedule(0,thr,0,0);
	Event e = new Event(job,s0,tstart,mpi,Event.START);
	evc.add(e);
	e = new Event(job,s0,tstop, mpi,Event.END);
	evc.add(e);

	} catch (Exception e) {
            exceptions++;
            Out.p(Out.MUST_SEE,"Exception "+e
                   +" reading data file line #"+rec+"\n"
                   +"    "+s);
            if (exceptions >= maxexception) {
                Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
                // Unlike the other readers, this one returns outright, which also skips the
                // dropped-jobs message.
                return;
            }
            }
	}
	if (nfailed!=0)   Out.p(Out.SHOULD_SEE,"Dropped "+nfailed+" jobs with non-zero return status");
    }


    /**
     * parses a tnfdump output file.
     */
    private void TNFinfo_dmp(BufferedReader in,EventCollection evc) throws IOException{


	String s;
	rec = 0;
	int exceptions = 0;

	Out.p(Out.INFORMATIVE,"TNFinfo_dmp start");

	while ((s=in.readLine())!= null) {
	  try {
	    rec++;
	    if (rec%10000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
	    if (maxrec != 0 && rec >= maxrec) break;

	    // probe lines register the probe name from their third token and produce no event.
	    if (s.startsWith("probe")){
		StringTokenizer st = new StringTokenizer (s);
		String token = st.nextToken();
		token = st.nextToken();
		String name = strip(st.nextToken());
                ProbeInfo.getOrCreateProbeFromTag(name);
		continue;

	    }
	    if (s.startsWith("----------------")) continue;
	    if (s.startsWith("    Elapsed")) continue;

	    // Data lines are positional: elapsed time, a skipped column, pid, lwpid, thread id, CPU,
	    // probe name, then keyword details.
	    StringTokenizer st = new StringTokenizer (s);
	    String token = st.nextToken();

	    double delta = Double.parseDouble(token);

	    token = st.nextToken();
	    token = st.nextToken();
	    int pid = Integer.parseInt(token);

	    token = st.nextToken();
	    int lwpid = Integer.parseInt(token);

	    String tid = st.nextToken();

	    token = st.nextToken();
	    int cpuid;
	    // A dash in the CPU column means no CPU was recorded.
	    if (token.indexOf("-") != -1) {
		cpuid = NOCPUID;
	    } else {
		cpuid = Integer.parseInt(token);
	    }
	    token = st.nextToken();
	    String probename = token;


            int thr = tid_2_thr(tid);

	    Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);

	    MPI_Details mpi = new MPI_Details();
		fillmpidetails(st,mpi);

	    // The elapsed value is scaled by 1e6 and truncated. Example: 12.5 becomes 12500000.
	    long ll	 = (new Double(1.e6*delta)).longValue();

	    int type = tag_to_type(probename);
	    Event e = new Event(strip(probename),s0,ll,mpi,type);
	    evc.add(e);

	} catch (Exception e) {
            exceptions++;
            Out.p(Out.MUST_SEE,"Exception "+e
                   +" reading data file line #"+rec+"\n"
                   +"    "+s);
            if (exceptions >= maxexception) {
                Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
                break;
            }
         }
	}
    }


    /**
     * parses dtrace/csa output.
     */
    private void TNFinfo_dtr(BufferedReader in,EventCollection evc) throws IOException{


	// Parses dtrace-style lines. A plain line is one probe firing; a line naming csathr or
	// csasample switches to stack mode, in which each following line up to a blank line is one
	// stack frame. The mode flags, current thread, CPU, pid, delta, frame count and last details
	// object carry over from line to line.
	int exceptions = 0;
	rec = 0;

	Out.p(Out.INFORMATIVE,"TNFinfo_dtr start");

	String s;
	String curthr="nothr";
	String token;
	boolean csathrmode = false;
	boolean samplemode = false;
	int thr = 0;
	int cpuid = 0;
	int pid = 0;
	long delta = 0;
	long cnt = 0;

        MPI_Details mpi = null;
	String	function;
	int type;
	while ((s=in.readLine())!= null) {
	  try {
	    rec++;
	    if (rec%10000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
	    if (maxrec != 0 && rec >= maxrec) break;
	    if (s.startsWith("CPU")) continue ;  // skip header
	    if (s.length()==0) { // end of stack
		csathrmode = false;
		samplemode = false;
		continue;
	    }
	    // Frame lines keep the thread, CPU, pid and details of the mode line, and step delta down
	    // by one per frame, so frames get distinct, decreasing times.
	    if (csathrmode || samplemode) {
		StringTokenizer st = new StringTokenizer(s);
		// The first token ends at a plus sign, backquote or blank; when more tokens follow, the
		// second one is used. Example: genunix`cv_wait+0x60 gives cv_wait.
		function = st.nextToken("+` \t");
		if (st.hasMoreTokens()) function = st.nextToken();
		if (function.equals("_resume_from_idle")){
		    function = "resume";
		} else if (function.startsWith("0x")){
		    function = "unknown";
		}
		type = Event.START;
		delta = delta - 1;
		cnt++;
	    } else {
		StringTokenizer st = new StringTokenizer(s);
		token = st.nextToken();
		cpuid = Integer.parseInt(token);

		token = st.nextToken();
		// After the CPU and one skipped token, colons also become delimiters for the rest of the
		// line.
		token = st.nextToken(": \t");
 		function = token;

		token = st.nextToken(); // entry or return
		if (token.equals("entry")) {
		    type = Event.START;
		} else if (token.equals("return")) {
		    type = Event.END;
		} else {
		    type = Event.POINT;
		}
		token = st.nextToken();
		delta = Long.parseLong(token);

		curthr = st.nextToken();
		token = st.nextToken();

		pid = Integer.parseInt(token);
		token = st.nextToken(); // lwpid
	    // check for mode.
		if (s.indexOf("csathr")!=-1 || s.indexOf("csasample")!= -1){
		    // A mode line adds no event of its own. It lowers delta by one and resets the frame
		    // count, and a comm keyword records the process name.
		    while (st.hasMoreTokens()){
			token = st.nextToken();
			if (token.equals("csathr"))    {
			    csathrmode = true;
			    delta = delta-1; //turn off trace;
			    cnt   = 0;
			} else if (token.equals("csasample")) {
			    samplemode = true;
			    delta  = delta-1; //turn off trace;
			    cnt   = 0;
			} else if (token.equals("comm")) {
			    PidToComm.pidcomm(pid,st.nextToken());
			}

		    } continue;
		}
		// add pid
		mpi = new MPI_Details();
		// Only plain lines build new details. Frame lines reuse this object, so every frame shares
		// the fields of the last plain line.
		mpi.pid	 = pid;
		fillmpidetails(st,mpi);
	    }

	    thr = tid_2_thr(curthr);
	    Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);
	    Event e = new Event(function,s0,delta,mpi,type);
	    evc.add(e);

	    // In sample mode each frame also gets an END event 5 units per frame count after its
	    // start. Example: a mode line with delta 1000 leaves 999; the first frame starts at 998
	    // and ends at 1003, and the second starts at 997 and ends at 1007.
	    if (samplemode) {
		 long etime = delta+5*cnt;
		 e = new Event(function,s0,etime,mpi,Event.END);
		 evc.add(e);
	    }
	} catch (Exception e) {
            exceptions++;
            Out.p(Out.MUST_SEE,"Exception "+e
                   +" reading data file line #"+rec+"\n"
                   +"    "+s);
            if (exceptions >= maxexception) {
                Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
                break;
            }
         }
	}
    }

    /**
     *. truss output looks like:
	 Base time stamp:  1007790525.9469  [ Fri Dec 07 16:55:25 PST 2001 ]
    /474:       0.0333 wait (0, 0, 0xEFFFFB82, 0x00000000, 0x00000000, 0x00000000, 0x00000000) = 7585
    /474:       0.0333 -> ioctl(5, TCSETSW, 0xEFFFF71C)
    *  */
    private void TNFinfo_truss(BufferedReader in,EventCollection evc) throws IOException{

	// Turns timed truss output into events, one per line, where -> marks an entry, <- a return,
	// and anything else a point.
	String s;
	StringTokenizer st;

	int exceptions = 0;
	Out.p(Out.INFORMATIVE,"TNFinfo_truss start");

	rec = 0;
        // delta and timebase carry over between lines. timebase stays 0 until a Base line is seen
        // and is then attached to every later schedule.
        long delta = -1;
	long timebase = 0;
	while ((s=in.readLine())!= null) {
	  try {
	    rec++;
	    if (rec%10000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
	    if (maxrec != 0 && rec >= maxrec) break;

	    st	 = new StringTokenizer (s);
	    String token = st.nextToken();
	    // "Base time stamp: 1007790525.9469": the fourth token is the base, in seconds, scaled
	    // to nanoseconds.
	    if (token.startsWith("Base")) {
                token = st.nextToken();
                token = st.nextToken();
                token = st.nextToken();
                double deltad = Double.parseDouble(token);
                Double Deltad = new Double(deltad*1.e9);
                timebase  = Deltad.longValue();
	    } else {
		    String tid;
		    // A leading /N: token names the thread; without it the line goes to thread 0 and the
		    // first token is the time.
		    if (token.startsWith("/")){
			tid = token;
			token = st.nextToken();
		    } else {
                        tid = "0";
		    }
                    // Elapsed seconds become nanoseconds, truncated. Example: 0.5 gives 500000000.
                    double deltad = Double.parseDouble(token);
                    Double Deltad = new Double(deltad*1.e9);
                    delta  = Deltad.longValue();

		    // The open parenthesis is now a delimiter, so the name stops before its argument list.
		    // Example: -> ioctl(5, ... gives a START named ioctl.
		    String function = st.nextToken(" \t(");

		    int type;
		    if (function.equals("->")) {
					type = Event.START;
					function	 = st.nextToken();
		    } else if (function.equals("<-")) {
					type = Event.END;
					function	 = st.nextToken();
		    } else {
					type = Event.POINT;
		    }

                    int cpuid = NOCPUID;
        	    int pid = -1;
        	    int lwpid = -1;
		    // pid stays -1, so the key is 0x-1- plus the thread token, colon included. Example:
		    // /474: gives 0x-1-/474:.
		    int thr = tid_2_thr("0x"+pid+"-"+tid);

		    Schedule s0 = Schedule.getschedule(timebase,thr,cpuid,pid);

		    // add mpi
		    MPI_Details mpi = new MPI_Details();
		    // Arguments after the name are scanned for detail keywords like any other line.
		    fillmpidetails(st,mpi);
		    Event e = new Event(function,s0,delta,mpi,type);
		    evc.add(e);
	    }

	} catch (Exception e) {
            exceptions++;
            Out.p(Out.MUST_SEE,"Exception "+e
                   +" reading data file line #"+rec+"\n"
                   +"    "+s);
            if (exceptions >= maxexception) {
                Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
                break;
            }
         }
	}
    }


    /**
     * parses JavaRTS/dtrace output in block mode,
     * including the user stacks following on-cpu and off-cpu lines.
     */
    private void TNFinfo_blocking_jrts(BufferedReader in,EventCollection evc) throws IOException{
	// Reads JavaRTS dtrace lines of CPU, pid, thread, delta, priority and a mode word. on-cpu and
	// off-cpu lines open and close a Running at priority interval and are followed by user stack
	// frames up to a blank line, each turned into an event. old-prio and new-prio end and start
	// intervals, and change-pri adds a point event.
	String s;
	StringTokenizer st;
	String token;
	int exceptions = 0;

	rec = 0;

	Out.p(Out.INFORMATIVE,"TNFinfo_jrts start");

	String curthr="nothr";
	String function="running";
	int type = Event.POINT;
	int thr = 0;
	int cpuid = 0;
	int pid = 0;
	long delta = 0;
        long cnt = 0;
	int prio = 0;
        MPI_Details mpi = null;

	boolean decoding_oncpu_ustack = false;
	boolean decoding_offcpu_ustack = false;

	while ((s=in.readLine())!= null) {
	   try {
	    boolean prio_change = false;
	    rec++;
	    if (rec%10000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
	    if (maxrec != 0 && rec >= maxrec) break;
	    if (s.startsWith("CPU")) continue ;  // skip header
	    if (s.length()==0) { // end of stack
		decoding_oncpu_ustack = false;
		decoding_offcpu_ustack = false;
		continue;
	    }
	    // Frame times are offset from the mode line's adjusted delta. Traced: an on-cpu line at D
	    // becomes a START at D+21, and its frames END at D+2, D+3 and so on. An off-cpu line at D
	    // becomes an END at D+1, and its frames START at D+20, D+19 and so on.
	    if (decoding_oncpu_ustack || decoding_offcpu_ustack) {
		st  = new StringTokenizer(s);
		function = st.nextToken();
		type = Event.POINT;
		if (decoding_offcpu_ustack){
		    if (cnt==0) delta = delta + 20;
		    delta = delta - 1;
		} else {
		    if (cnt==0) delta = delta - 20;
		    delta = delta + 1;
		}
		cnt++;
	    } else {
		st  = new StringTokenizer(s);
		token = st.nextToken();
		cpuid = Integer.parseInt(token);

		token = st.nextToken(); // pid

		pid = Integer.parseInt(token);


		curthr = st.nextToken();
		token = st.nextToken(); // delta

		delta = Long.parseLong(token);


		token = st.nextToken(); // prio

		prio = Integer.parseInt(token);


		// check for mode.
		token = st.nextToken(); // mode

		if (token.equals("on-cpu")){
		    type = Event.START;
		    decoding_oncpu_ustack  = true;
		    delta = delta + 21; // turn on trace
		    cnt  = 0;
		} else if (token.equals("off-cpu")){
		    type = Event.END;
		    decoding_offcpu_ustack = true;
		    delta = delta + 1;   // turn off trace
		    cnt   = 0;
		} else if (token.equals("old-prio")){
		    type = Event.END;
		} else if (token.equals("new-prio")){
		    type = Event.START;
		} else if (token.equals("change-pri")){
		    // change-pri leaves type as the previous line set it; it is forced to POINT below
		    // before use.
		    prio_change = true;
		} else
		    {
		    type = Event.POINT;
		}
	    }

	    thr = tid_2_thr(curthr);

	    // A priority change is a point event named with the new priority, on this line's thread
	    // and CPU.
	    if (prio_change){
		type = Event.POINT;
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);
		Event e = new Event("Priority change to "+prio,s0,delta,mpi,type);
		evc.add(e);
		continue;
	    }
	    // Frames under off-cpu become STARTs and frames under on-cpu become ENDs; an unknown mode
	    // word outside a stack adds nothing.
	    if (type == Event.POINT){
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);
		if (decoding_offcpu_ustack ) {
		    Event e = new Event(function,s0,delta,mpi,Event.START);
		    evc.add(e);
		} else {
		    if (decoding_oncpu_ustack){
			Event e = new Event(function,s0,delta,mpi,Event.END);
			evc.add(e);
		    }
		}
	    } else {
		// mpi is never assigned in this reader, so all of its events have null details.
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);
		Event e = new Event("Running at priority "+prio,s0,delta,mpi,type);
		evc.add(e);
	    }

	} catch (Exception e) {
            exceptions++;
            Out.p(Out.MUST_SEE,"Exception "+e
                   +" reading data file line #"+rec+"\n"
                   +"    "+s);
            if (exceptions >= maxexception) {
                Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
                break;
            }
	   }
	}
    }

    /**
     * Same line format and delta arithmetic as the block-mode reader, but stack frames are read
     * without producing events. Only interval starts and ends and priority-change points are
     * added.
     */
    private void TNFinfo_running_jrts(BufferedReader in,EventCollection evc) throws IOException{
	String s;
	StringTokenizer st;
	String token;
	int exceptions = 0;

	rec = 0;

	Out.p(Out.INFORMATIVE,"TNFinfo_jrts start");

	String curthr="nothr";
	String function="running";
	int type = Event.POINT;
	int thr = 0;
	int cpuid = 0;
	int pid = 0;
	long delta = 0;
        long cnt = 0;
	int prio = 0;
        MPI_Details mpi = null;

	boolean decoding_oncpu_ustack = false;
	boolean decoding_offcpu_ustack = false;

	while ((s=in.readLine())!= null) {
	   try {
	    boolean prio_change = false;
	    rec++;
	    if (rec%10000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
	    if (maxrec != 0 && rec >= maxrec) break;
	    if (s.startsWith("CPU")) continue ;  // skip header
	    if (s.length()==0) { // end of stack
		decoding_oncpu_ustack = false;
		decoding_offcpu_ustack = false;
		continue;
	    }
	    if (decoding_oncpu_ustack || decoding_offcpu_ustack) {
		st  = new StringTokenizer(s);
		function = st.nextToken();
		type = Event.POINT;
		if (decoding_offcpu_ustack){
		    if (cnt==0) delta = delta + 20;
		    delta = delta - 1;
		} else {
		    if (cnt==0) delta = delta - 20;
		    delta = delta + 1;
		}
		cnt++;
	    } else {
		st  = new StringTokenizer(s);
		token = st.nextToken();
		cpuid = Integer.parseInt(token);

		token = st.nextToken(); // pid

		pid = Integer.parseInt(token);


		curthr = st.nextToken();
		token = st.nextToken(); // delta

		delta = Long.parseLong(token);


		token = st.nextToken(); // prio

		prio = Integer.parseInt(token);


		// check for mode.
		token = st.nextToken(); // mode

		if (token.equals("on-cpu")){
		    type = Event.START;
		    decoding_oncpu_ustack  = true;
		    delta = delta + 21; // turn on trace
		    cnt  = 0;
		} else if (token.equals("off-cpu")){
		    type = Event.END;
		    decoding_offcpu_ustack = true;
		    delta = delta + 1;   // turn off trace
		    cnt   = 0;
		} else if (token.equals("old-prio")){
		    type = Event.END;
		} else if (token.equals("new-prio")){
		    type = Event.START;
		} else if (token.equals("change-pri")){
		    prio_change = true;
		} else
		    {
		    type = Event.POINT;
		}
	    }

	    thr = tid_2_thr(curthr);

	    if (prio_change){
		type = Event.POINT;
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);
		Event e = new Event("Priority change to "+prio,s0,delta,mpi,type);
		evc.add(e);
		continue;
	    }
	    // Frame lines and unknown modes are typed POINT and are dropped here.
	    if (type != Event.POINT){
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);
		Event e = new Event("Running at priority "+prio,s0,delta,mpi,type);
		evc.add(e);
	    }

	} catch (Exception e) {
            exceptions++;
            Out.p(Out.MUST_SEE,"Exception "+e
                   +" reading data file line #"+rec+"\n"
                   +"    "+s);
            if (exceptions >= maxexception) {
                Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
                break;
            }
	   }
	}
    }


    /**
     * Reads JavaRTS lines of timestamp, event word and arguments, keeping per-thread state in four
     * maps: CPU, priority, name, and whether the thread is on a CPU. Each on-CPU stretch becomes a
     * START and END pair labelled with name, priority, CPU and thread id; renames and priority
     * changes split the stretch. Any bad line aborts the whole load by throwing parsingException.
     */
    private void TNFinfo_named_jrts(BufferedReader in,EventCollection evc) throws IOException{
	String s;
	StringTokenizer st;
	String token;
	int exceptions = 0;
	String msg;

	rec = 0;

	Out.p(Out.INFORMATIVE,"TNFinfo_jrts start");
	boolean cpuview=false;
	String curthr="nothr";
	int type = Event.POINT;
	int thr = 0;
	int cpuid = 0;
	int pid = 0;
	long delta = 0;
	// First and last timestamps start at opposite extremes, so the first counted line sets both.
	long first_timestamp = Long.MAX_VALUE;
	long last_timestamp = 0;
	int prio = 0;
	long timestamp;
        MPI_Details mpi = null;
	HashMap thread_cpu = new HashMap();
	HashMap thread_prio = new HashMap();
	HashMap thread_name = new HashMap();
	// Values are the string literals true and false. Several checks compare them with ==, which
	// matches only while those same literals are what gets stored.
	HashMap thread_oncpu = new HashMap();
        ProbeInfo.clearHashTables();
	while ((s=in.readLine())!= null) {
	  try {
	    rec++;
            if (rec%100000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
	    if (maxrec != 0 && rec >= maxrec) break;

    	    if (s.startsWith("CPU")) continue ; // skip header
	    if (s.length()==0) continue;

	    mpi = null;
	    st  = new StringTokenizer(s);
	    token = st.nextToken(); // TIMESTAMP
	    timestamp = Long.parseLong(token);
	    delta = timestamp;
	    String devent = st.nextToken();

	    // Naming lines, view-switch lines and zero timestamps are left out of the time range. tl2d
	    // here also fixes the time origin at the first counted timestamp.
	    if ("set-name".compareTo(devent) !=0 &&
		"cpu-view".compareTo(devent) !=0 &&
		timestamp !=0) {
		if (timestamp < first_timestamp) first_timestamp = timestamp;
		if (timestamp > last_timestamp) last_timestamp = timestamp;
		tl2d(delta);
	    }
	    // cpu-view only sets a flag, which is passed to the visualizer after the whole file is
	    // read.
	    if (devent.equals("cpu-view")) {
		cpuview = true;
		continue;
	    }
	    else if (devent.equals("on-cpu")) {
		curthr = st.nextToken();
		token = st.nextToken(); // cpuid
		cpuid = Integer.parseInt(token);
		token = st.nextToken(); // prio
		prio = Integer.parseInt(token);

		thr = tid_2_thr(curthr);

		// mark previous end of trace
		String tname = (String) thread_name.get(curthr);
		if (tname == null) tname = "Unnamed Thread " + curthr;
		// A thread already on a CPU has its open stretch closed at this timestamp under its old
		// CPU and priority, and the new stretch starts one unit later. Example: at 1000, a thread
		// on CPU 1 with priority 5 moving to CPU 2 with priority 10 gets an END labelled (5) [1]
		// at 1000 and a START labelled (10) [2] at 1001.
		if (thread_oncpu.get(curthr) == "true"){
		    int old_cpuid = ((Integer) thread_cpu.get(curthr)).intValue();
		    int old_prio = ((Integer) thread_prio.get(curthr)).intValue();
		    // pid is never read by this reader, so every schedule here has pid 0.
		    Schedule s0 = Schedule.getschedule(0,thr,old_cpuid,pid);
		    mpi = new MPI_Details();
		    mpi.priority = old_prio;
		    mpi.timestamp = timestamp -1;
		    mpi.name = tname;
		    type = Event.END;
		    Event e = new Event(tname +" (" +thread_prio.get(curthr) + ")"+ " [" + old_cpuid + "]" +" {"+ curthr +"}",
			    s0,delta,mpi,type);
		    evc.add(e);
		}
		// mark beginning of trace
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);
		mpi = new MPI_Details();
		mpi.priority = prio;
		mpi.timestamp = timestamp;
		mpi.name = tname;

		type = Event.START;
		Event e = new Event(tname +" ("+prio+")"+" [" + cpuid + "]" +" {" + curthr + "}" ,
			s0,delta+1,mpi,type);
		evc.add(e);
		// save information
		thread_cpu.put(curthr, new Integer(cpuid));
		thread_prio.put(curthr, new Integer(prio));
		thread_oncpu.put(curthr, "true");
		continue;
	    }
	    else if (devent.equals("off-cpu")) {
		curthr = st.nextToken();
		String oncpu = (String) thread_oncpu.get(curthr);
		// An off-cpu line for a thread not on a CPU, or never seen, is ignored.
		if (oncpu != null && oncpu.equals("true")){
		    thr = tid_2_thr(curthr);

		    int cpu = ((Integer) thread_cpu.get(curthr)).intValue();
		    Schedule s0 = Schedule.getschedule(0,thr,cpu,pid);

		    type = Event.END;
		    String tname = (String) thread_name.get(curthr);
		    if (tname == null) tname = "Unnamed Thread " + curthr;
		    mpi = new MPI_Details();
		    mpi.timestamp = timestamp;
		    mpi.name = tname;
		    mpi.priority = ((Integer)thread_prio.get(curthr)).intValue();
		    Event e = new Event(tname +" (" +thread_prio.get(curthr) + ")" +" [" + cpu + "]" + " {" + curthr + "}" ,
			    s0,delta,mpi,type);
		    evc.add(e);
		    thread_oncpu.put(curthr, "false");
		}
		continue;
	    }
	    else if (devent.equals("change-pri")) {
		curthr = st.nextToken();
		token = st.nextToken(); // prio
		prio = Integer.parseInt(token);

		// A priority change splits the open stretch: an END one unit earlier and a START at this
		// timestamp with the new priority. A change for a thread off its CPU is dropped and does
		// not update the stored priority.
		if (thread_oncpu.get(curthr) == "true"){
		    thr = tid_2_thr(curthr);

		    int cpu = ((Integer) thread_cpu.get(curthr)).intValue();
		    Schedule s0 = Schedule.getschedule(0,thr,cpu,pid);

		    type = Event.END;
		    String tname = (String) thread_name.get(curthr);
		    if (tname == null) tname = "Unnamed Thread " + curthr;
		    mpi = new MPI_Details();
		    mpi.priority = ((Integer)thread_prio.get(curthr)).intValue();
		    mpi.timestamp = timestamp -1;
		    mpi.name = tname;
		    Event e = new Event(tname +" (" + thread_prio.get(curthr) + ")" + " [" + cpu + "]"+ " {"+ curthr +"}",
			    s0,delta-1,mpi,type);
		    evc.add(e);

		    type = Event.START;
		    thread_prio.put(curthr, new Integer(prio));

		    mpi = new MPI_Details();
		    mpi.priority = prio;
		    mpi.timestamp = timestamp;
		    mpi.name = tname;
		    e = new Event(tname +" (" + thread_prio.get(curthr) + ")" + " [" + cpu + "]"+ " {"+ curthr +"}",
				    s0,delta,mpi,type);
		    evc.add(e);
		}
		continue;
	    }
	    else if (devent.equals("set-name")) {
		curthr = st.nextToken();
		String name = st.nextToken();
		// The name is the rest of the line, with tokens joined by single spaces.
		while (st.hasMoreTokens()){
		    name = name + " " + st.nextToken();
		}
		// For a thread on a CPU the stretch is split: an END at the timestamp under the old name
		// and a START one unit later under the new one. Otherwise the name is only stored for the
		// next stretch.
		if (thread_oncpu.get(curthr) == "true"){
		    mpi = new MPI_Details();
		    int prioint = ((Integer)thread_prio.get(curthr)).intValue();
		    mpi.timestamp = timestamp;
		    mpi.priority = prioint;

		    thr = tid_2_thr(curthr);

		    int cpu = ((Integer) thread_cpu.get(curthr)).intValue();
		    Schedule s0 = Schedule.getschedule(0,thr,cpu,pid);

		    type = Event.END;
		    String tname = (String) thread_name.get(curthr);
		    if (tname == null) tname = "Unnamed Thread " + curthr;
		    mpi.name = tname;
		    Event e = new Event(tname + " (" + thread_prio.get(curthr) + ")"+ " [" + cpu + "]" + " {"+ curthr +"}",
			    s0,delta,mpi,type);
		    evc.add(e);

		    type = Event.START;
		    thread_name.put(curthr, name);

		    mpi = new MPI_Details();
		    mpi.priority = prioint;
		    mpi.timestamp = timestamp +1;
		    mpi.name = name;
		    e = new Event(name +" ("+thread_prio.get(curthr)+")" +" [" + cpu + "]"+ " {"+ curthr +"}" ,
			    s0,delta+1,mpi,type);
		    evc.add(e);
		}else{
		    thread_name.put(curthr, name);
		}
		continue;
	    }
	    else if (devent.equals("user-event")) {
		curthr = st.nextToken();
		token = st.nextToken(); // cpuid
		cpuid = Integer.parseInt(token);
		token = st.nextToken(); // prio
		prio = Integer.parseInt(token);
		msg = st.nextToken();
		while (st.hasMoreTokens()){
		    msg = msg + " " + st.nextToken();
		}

		thr = tid_2_thr(curthr);
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);

		// A message from a thread not on a CPU first opens a stretch for it at this timestamp.
		if (thread_oncpu.get(curthr) != "true"){
		    // Thread was not on CPU start it

		    type = Event.START;

		    mpi = new MPI_Details();
		    mpi.priority = prio;
		    mpi.timestamp = timestamp;
		    String tname = (String) thread_name.get(curthr);
		    if (tname == null) tname = "Unnamed Thread " + curthr;
		    mpi.name = tname;
		    Event e = new Event(tname +" ("+prio+")"+ " [" + cpuid + "]" + " {"+ curthr +"}",
			    s0,delta,mpi,type);
		    evc.add(e);
		    // save information
		    thread_cpu.put(curthr, new Integer(cpuid));
		    thread_prio.put(curthr, new Integer(prio));
		    thread_oncpu.put(curthr, "true");
		}

		// mark a message

		mpi = new MPI_Details();
		// The message itself is a START and END pair one and two units after the timestamp,
		// labelled with the thread name only and carrying the text in msg.
		mpi.priority = prio;
		mpi.timestamp = timestamp;
                mpi.msg = msg;
		String tname = (String) thread_name.get(curthr);
		if (tname == null) tname = "Unnamed Thread " + curthr;
		mpi.name = tname;
		Event e = new Event(tname,
			s0,delta + 1,mpi,Event.START);
		evc.add(e);
		e = new Event(tname,
				s0,delta+2,mpi,Event.END);
		evc.add(e);
		continue;
	    }
	    else if (devent.equals("async-begin")) {
		curthr = st.nextToken();
		token = st.nextToken(); // cpuid
		cpuid = Integer.parseInt(token);
		token = st.nextToken(); // prio
		prio = Integer.parseInt(token);
		msg = st.nextToken();
		while (st.hasMoreTokens()){
		    msg = msg + " " + st.nextToken();
		}

		thr = tid_2_thr(curthr);
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);

		// mark begin of an async. event
		type = Event.START;



				mpi = new MPI_Details();
		mpi.priority = prio;
		mpi.timestamp = timestamp;
                mpi.msg = msg;
		// async-begin and async-end events carry the userasync flag with BEGIN or END, and do not
		// touch the on-CPU state.
		mpi.userasync = true;
		mpi.usertype = MPI_Details.BEGIN;
		String tname = (String) thread_name.get(curthr);
		if (tname == null) tname = "Unnamed Thread " + curthr;
		Event e = new Event(tname,
		s0,delta + 1,mpi,type);
				evc.add(e);
		continue;
	    }
	    else if (devent.equals("async-end")) {
		curthr = st.nextToken();
		token = st.nextToken(); // cpuid
		cpuid = Integer.parseInt(token);
		token = st.nextToken(); // prio
		prio = Integer.parseInt(token);
		msg = st.nextToken();
		while (st.hasMoreTokens()){
		    msg = msg + " " + st.nextToken();
		}
		thr = tid_2_thr(curthr);
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);

		// mark end of an async. event
		type = Event.END;


		mpi = new MPI_Details();
		mpi.priority = prio;
		mpi.timestamp = timestamp;
                mpi.msg = msg;
		mpi.userasync = true;
		mpi.usertype = MPI_Details.END;
		String tname = (String) thread_name.get(curthr);
		if (tname == null) tname = "Unnamed Thread " + curthr;
		Event e = new Event(tname,
			s0,delta,mpi,type);
		    evc.add(e);
		continue;
	    }
	    else if (devent.equals("call-stack")) {
		// The token after the event word is a second timestamp and is skipped.
		token = st.nextToken(); // timestamp
		curthr = st.nextToken();
		token = st.nextToken(); // cpuid
		cpuid = Integer.parseInt(token);
		token = st.nextToken(); // prio
		prio = Integer.parseInt(token);
		thr = tid_2_thr(curthr);
		Schedule s0 = Schedule.getschedule(0,thr,cpuid,pid);
		String tname = (String) thread_name.get(curthr);
		if (tname == null) tname = "Unnamed Thread " + curthr;
		Vector v = new Vector();
		String label;
		// parse stack returns
		do{
		    // Reads the following lines until one whose second token is call-stack-end. Each other
		    // line gives a frame whose tokens after the address are joined without spaces.
		    // Example: a frame foo (int, int) is stored as foo(int,int). Reaching end of file here
		    // throws and aborts the load.
		    String s2 = in.readLine();

		    StringTokenizer st2 = new StringTokenizer(s2);
		    token = st2.nextToken(); // timestamp
		    label = st2.nextToken();

		    if (!label.equals("call-stack-end")){
			token = st2.nextToken();//address
			String function = st2.nextToken();
			while (st2.hasMoreTokens()) {
				function += st2.nextToken();
			}
			v.add(function);
		    }
		} while (!label.equals("call-stack-end"));

		mpi = new MPI_Details();
		mpi.priority = prio;
		mpi.timestamp = timestamp;
		mpi.callStack = v;
		Event e = new Event(tname,
			s0,delta+1,mpi,Event.START);
		evc.add(e);
		e = new Event(tname,
			s0,delta+2,mpi,Event.END);
		evc.add(e);
		continue;
	    }
	    else if (devent.equals("call-stack-end")) {
		Out.p(Out.MUST_SEE,"call-stack-end without call-stack at line " + s);
		continue;
	    }
	    else {
		Out.p(Out.MUST_SEE,"Unknow line format at line " + s);
		continue;
	    }
	  } catch (Exception e) {
              exceptions++;
              // Missing or unparsable fields, and any other exception, both end the load by
              // throwing the shared parsingException; the second kind also prints a stack trace.
              if ((e instanceof NoSuchElementException) || (e instanceof NumberFormatException)) {
                Out.p(Out.MUST_SEE,"Syntax Error in Log File at line #" + rec + "\n" + "    " + s);
                throw parsingException;
              } else {
                Out.p(Out.MUST_SEE,"Exception " + e
                + " reading data file line #" + rec + "\n"
                + "    " + s);
                e.printStackTrace();
                throw parsingException;
              }
          } catch (Error e) {
	    // Errors such as running out of memory stop the reading and return, skipping the final
	    // time range and view flag updates.
	    if (e instanceof OutOfMemoryError) {
	      evc = null;
	      System.gc();
	    }
            Out.p(Out.MUST_SEE,"Error " + e + " reading data file line #" + rec + "\n" + "    " + s);
            e.printStackTrace();
            return;
	  }
	}
	// The final bounds are the normalized first and last counted timestamps.
	set_mintime( tl2d(first_timestamp));
	set_maxtime( tl2d(last_timestamp));
	ThreadSchedulingVisualizer.setCPUView(cpuview);
    }

    /**
     * dtod0 and hrtime0 tie a wall-clock time of day to a high-resolution time, both in seconds;
     * timeofday_to_time subtracts the first and adds the second.
     */
    private double dtod0=0.0;
    private double hrtime0=0.0;
    /**
     * Both are zeroed first, so converting tod yields its raw seconds since midnight. Example: tod
     * 10:00:00.5 with hrtime 2000000000 sets dtod0 to 36000.5 and hrtime0 to 2.0, so that time of
     * day later maps to 2.0. pow10 must already be filled by dopow.
     */
    public void timeofday_eqv_hrtime(String tod,long hrtime){
	dtod0    = 0.0;
	hrtime0  = 0.0;
	dtod0	 = timeofday_to_time(tod);
	hrtime0  = hrtime/1.e9;
    }
    /**
     * Fills pow10 with 1 through 10^9; the snoop reader calls it before any time conversion.
     */
    private void dopow(){ // compute 10^i for i < 10
	for (int i = 0; i < 10; i++){
	    pow10[i] = Math.pow(10,i);
	}
    }
    private double[] pow10 = new double[10];
    /**
     * Parses hours, minutes, seconds and a fraction whose digit count sets its scale. Example:
     * 15:55:25.952605 gives 57325 plus 952605 over 10^6, that is 57325.952605, before the offset.
     * pow10 has ten slots, so the fraction may have at most nine digits.
     */
    private double timeofday_to_time(String tod){
	StringTokenizer st  = new StringTokenizer(tod,":. \t");// same as snoop
	double time = 0.0;
	int ih = (Integer.parseInt(st.nextToken())); // hour
	int im = (Integer.parseInt(st.nextToken())); // minute
	int is = (Integer.parseInt(st.nextToken())); // second
	String r = st.nextToken(); // fraction
	int digits = r.length();
	int ir = (Integer.parseInt(r));
	time = (((ih*60.0+im)*60.0)+is+ir/pow10[digits]);
	time = time-dtod0+hrtime0;
	return time;
    }


    /**
     * parses snoop -t a output.
     */
    private void TNFinfo_snoop(BufferedReader in,EventCollection evc) throws IOException{


	// Turns snoop lines with absolute times into point events, one thread per direction between
	// two hosts, named after the protocol or, for NFS, NFS plus the operation. Lines without an
	// arrow after the first address are skipped.
	int exceptions = 0;
	Out.p(Out.INFORMATIVE,"TNFinfo_snoop start");
	rec = 0;

	this.dopow();
	String token = "";
	String s;

	// The snoop thread and probe are created even if no line parses.
	int thr = tid_2_thr("snoop");
	int cpuid = NOCPUID;
	Schedule s0 = Schedule.getschedule(0,thr,cpuid,0);
	double delta = -1;

	// create the input probe
        ProbeInfo.getOrCreateProbeFromTag("snoop");

	while ((s=in.readLine())!= null) {
	    try {
	    rec++;
	    if (rec%10000==0) Out.p(Out.VERY_INFORMATIVE,"Handled "+rec+" records");
	    if (maxrec != 0 && rec >= maxrec) break;

            MPI_Details mpi;

	    //00000:   15:55:25.952605 xxx.31.dtr ->
	    StringTokenizer st  = new StringTokenizer(s," ?=");

	    // Tokens split on blanks, question marks and equals signs, so FH=0080 yields FH and 0080.
	    token = st.nextToken(); // frame number
	    token = st.nextToken(); // time of day
	    String timeofday = token;
	    delta = timeofday_to_time(timeofday);


	    //0.287635 xxx.4528 -> xxx.50668 NFS C LOOKUP3 R FH=0080
	    token = st.nextToken(); // ip address 1
	    mpi = new MPI_Details();

	    mpi.hex1 = token;
	    token = st.nextToken(); // ->
	    if (!(  token.equals("->") )) continue;

	    token = st.nextToken();
	    mpi.hex2 = token; // ip address 2

	    // Example: hostA -> hostB becomes the thread key hostA->hostB; the reverse direction is a
	    // different thread.
	    thr = tid_2_thr(mpi.hex1 + "->" + mpi.hex2);

	    s0 = Schedule.getschedule(0,thr,cpuid,0);

	    token = st.nextToken(); // command NFS or TCP ?
	    String proto = token;

	    // C or R = call or return;
	    String function;
	    if (proto.equals("NFS")){
		// For NFS the call or reply marker is skipped and the next token names the operation.
		// Example: NFS C LOOKUP3 gives NFS_LOOKUP3.
		token = st.nextToken();
		token = st.nextToken(); // NFS function
		function = proto+"_"+token;
	    } else { // TCP usually; protocol name if known otherwise.
		function  = proto;
	    }
	    // parse other tokens
	    while (st.hasMoreTokens()) {
		token = st.nextToken();
		// A bad value after a keyword is ignored, and the line still becomes an event.
		try {
		    if (token.equals("Seq")) mpi.blk = Long.parseLong(st.nextToken());
		    else
			if (token.equals("Len")) mpi.priority = Long.parseLong(st.nextToken());
		    else
			if (token.equals("LEN")) mpi.priority = Long.parseLong(st.nextToken());// snoop -vv
		    else
			if (token.equals("for")) mpi.priority = Long.parseLong(st.nextToken());// snoop -vvv
		    else
			if (token.equals("Ack")) mpi.ctxt = Long.parseLong(st.nextToken());
			else
			    if (token.equals("Win")) mpi.tag = Integer.parseInt(st.nextToken());
			else
			    if (token.equals("D")) mpi.dest = Long.parseLong(st.nextToken());// snoop -vvv
			else
			    if (token.equals("S")) mpi.source = Long.parseLong(st.nextToken());// snoop -vvv
		} catch (Exception e){
		}
	    }

	    // Seconds from timeofday_to_time become nanoseconds, truncated.
	    long ll	 = (new Double(1.e9*delta)).longValue();
	    Event e = new Event(function,s0,ll,mpi,Event.POINT);
	    evc.add(e);

	} catch (Exception e) {
            exceptions++;
            Out.p(Out.MUST_SEE,"Exception "+e
                   +" reading data file line #"+rec+"\n"
                   +"    "+s);
            if (exceptions >= maxexception) {
                Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
                break;
            }
         }
	}
    }


    /**
     * newt is set at each new thread in the cached format so that get_ptime starts over; pptime
     * holds the current thread's previous sample time.
     */
    private boolean newt = true;
    private double pptime;
    /**
     * Snapshot of the last completed load: its time range and full call store, which widen_view
     * returns to and narrow_view filters from.
     */
    private double wide_tmin;
    private double wide_tmax;
    private AllCalls wide_calls;

    /**
     * Returns the previous sample time and remembers this one, so each sample's calls span from
     * the previous sample to this one; a thread's first sample starts 1e-6 earlier. Example:
     * samples at 2.0 then 2.5 return 1.999999 and then 2.0.
     */
    private double get_ptime(double time) {
	if (newt) {
	    newt = false;
	    pptime = time-1.e-6; //microsec. make up.
	}
	double ret  = pptime;
	pptime = time;
	return ret;
    }

    /**
     * Parses callstack et al from private format
     */
    private int TNFinfo_loh(BufferedReader in,EventCollection evc) throws IOException{
	// Reads the cached format: a key line with tref, then key and probe-name lines, then for each
	// thread a header ending in callstacks, followed by lines holding a time and probe keys from
	// outermost to innermost. Each key on a line becomes one call level in allcalls. Returns -1
	// when the key line lacks tref, and 0 otherwise. maxrec is not applied here.
	String s;
	int key;
	int exceptions = 0;
	rec = 0;
	boolean reading_probes = false;
        double tdelta = 0;
	int nc = 0; int level = 0; int pkey = 0;
	while ((s = in.readLine())!= null) {
		try {
		    // The key line also contains the callstacks text, so it is tested first.
		    if (s.indexOf("key to callstacks") == -1 ){
				if (s.endsWith("callstacks")){
					Out.p(Out.VERY_INFORMATIVE,"Got Data for new thread");
					reading_probes = false;
					// When only index 0 exists, the first thread header triggers an early redraw
					// showing one thread.
					if (tot_thr==1){
					// early redraw
					total_threads = 1;
					tv.trGraphics.need_new_draw(true);
					}
					tot_thr++;
					newt = true;
					continue;
				}
				if (reading_probes){
					StringTokenizer st = new StringTokenizer(s);
					key = Integer.parseInt( st.nextToken());
					String name = st.nextToken();
                    ProbeInfo.getOrCreateProbeFromStringKey(name,key);
				}
				else
				{ // reading calls.
					// Calls belong to the most recently opened thread, which is tot_thr minus one.
					int thr = tot_thr-1;
				StringTokenizer st = new StringTokenizer(s);
                                double time = Double.parseDouble(st.nextToken());
				    // tref is added before normalizing. Example: tref 2000000000 gives tdelta 2.0,
				    // so a line time of 0.5 becomes 2.5 before td2d shifts it to the origin.
				    time = td2d(time + tdelta);
                                    double ptime = get_ptime(time);
				    nc = 0;
				    level = 0;
				    pkey = 0;

				while (st.hasMoreTokens()) {
					key = Integer.parseInt( st.nextToken());
                    ProbeInfo pi = ProbeInfo.FindProbeFromKey(key);
					// An unknown key is reported and skipped without raising level, so the later
					// keys on the line each sit one level lower than their position.
					if (pi == null)
					Out.p(Out.MUST_SEE,"bug in process callstack; no probe with key: "+key);
					else
                    {

					allcalls.add(thr,
									new SubrCall	 (  thr, level,
									ptime, time,
										pi							));
					nc++;
					pkey = key;
					level++;
					}
				}
				// rec counts calls, not lines; progress is printed when the count crosses a
				// multiple of 10000.
				int cur = rec/10000;
				rec+= nc;
				if (rec/10000 != cur) Out.p(Out.VERY_INFORMATIVE,"Handled "+(rec+1)+" records");

				}
	    }
	    else
			{
					Out.p(Out.INFORMATIVE,"Found key lines");
	    int mark = s.indexOf("tref:");
	    // The reference time is the number after tref:, and the probe key lines follow it.
	    if (mark!=-1) {
		StringTokenizer st = new StringTokenizer(s.substring(mark));
		String token = st.nextToken(" :");
		long tref = Long.parseLong( st.nextToken());
                tdelta = tref * 1.e-9;
                reading_probes = true;
		    } else {
		    // the key line has no time reference
		    return -1;
	    }
			}
	} catch (Exception e) {
            exceptions++;
            Out.p(Out.MUST_SEE,"Exception "+e
                   +" reading data file line #"+rec+"\n"
                   +"    "+s);
            if (exceptions >= maxexception) {
                Out.p(Out.MUST_SEE,"Got too many bad lines ("+maxexception+"); aborting");
                break;
            }
         }   }
	return 0;
    }

    // puts up a view of the threads stack at one point in time.
    public void fill_stacks_at_time(double time){
	// Builds a table of probe names by level and thread at the given time and shows it in a
	// ThreadStacksTable window. Rows are levels up to the deepest stack seen, and columns are
	// threads.
	Object stacks[][] = new Object[max_stack_depth][total_threads];
	int depths[] = new int[total_threads];
	for (int thread=0;thread<total_threads;thread++){
	    // Ordinary threads are read from level 0 upward until a level has no call covering the
	    // time. Async threads may have gaps, so every level is tried and the depth is one past the
	    // deepest hit.
	    if (!thr_is_async[thread]){
		int lev=0;
		SubrCall c = null;
		while ( (c = find_call(time,lev,thread)) != null) {
		    stacks[lev][thread] = c.probe.name;
		    lev++;
		    if (lev == max_stack_depth) {
			Out.p(Out.SHOULD_SEE,"really bizzz");
			break;
		    }
		}
		depths[thread] = lev;
	    } else {
		int llev = 0;
		for (int lev=0;lev<max_stack_depth;lev++){
		    SubrCall c = null;
		    c = find_call(time,lev,thread);
		    if (c != null) {
			stacks[lev][thread] = c.probe.name;
			llev = lev+1;
		    }
		}
		depths[thread] = llev;

	    }
	}
	String title = "Stacks at time = "+time+" seconds";
	new ThreadStacksTable(  title,
				total_threads,
				stacks,
				depths    );
    }
    /**
     * Scans the thread's calls from time to the view end in the current store and returns the
     * first at the level whose span covers time, start inclusive and stop exclusive. A concurrent
     * change to the store during the scan ends it with null.
     */
    public SubrCall find_call(double time,int level,int thread){
	Iterator it = calls_sub_iterator(thread,time,get_maxtime());
	if (it==null) return null;
        try {
          while (it.hasNext()) {
	    SubrCall c = (SubrCall)it.next();
	    double tstart = c.tstart;
	    double tstop  = c.tstop;
	    if (tstop > time && tstart <= time && level==c.level)
		return c;
	  }
        } catch(ConcurrentModificationException e) {
        }
	return null;
    }
    /**
     * Like find_call, but matches any call at the level that overlaps t0..t1, with both ends
     * inclusive.
     */
    public SubrCall find_call_near(double t0, double t1,int level,int thread){
	Iterator it = calls_sub_iterator(thread,t0,t1);
	if (it==null) return null;
        try {
          while (it.hasNext()) {
	    SubrCall c = (SubrCall)it.next();
	    double tstart = c.tstart;
	    double tstop  = c.tstop;
	    if (tstart<=t1	    &&
		 tstop>=t0	    &&
		 level==c.level     )
		return c;
	  }
        } catch(ConcurrentModificationException e) {
        }
	return null;
    }



   /**
    * returns the Analyzer version reported by er_print -V,
    * or -1 if it could not be determined.
    */
    static int analyzer_version(){
	Process procx = null;
	// Reads the first line of standard output, or of standard error when output is empty, and maps
	// known texts to codes. Any other non-empty line counts as 62, while no output or any
	// exception gives -1.
	final String[] cmdx = new String[] {"sh","-c","er_print -V "};
	final Runtime rtx  = Runtime.getRuntime();
	int version = -1;
	try {
	    procx = rtx.exec(cmdx);

            BufferedReader in = new BufferedReader(new InputStreamReader(
                                     procx.getInputStream ()));
	    String s = in.readLine();
	    if (s==null){
		in = new BufferedReader(new InputStreamReader(procx.getErrorStream ()));
		s = in.readLine();
	    }
	    if (s==null) {
		version = -1;
	    } else if (s.indexOf("Invalid")!= -1) {
		version = 5; // workshop 5.0
	    } else if (s.indexOf("er_print 6.0")!= -1) {
		version = 6; // workshop 6 FCS
	    } else if (s.indexOf("Forte Developer 7")!= -1) {
		version = 7; // Forte7
	    } else {
	        version = 62; // workshop 6 update  2 or later
	    }
	    try {
		procx.waitFor();
	    } catch (InterruptedException r){
	    }
	} catch (Exception ex) {};

	return version;
    }

   /**
    * merge array of Strings into one,
    * separated by delim
    */
    static String concat(String[]s, String delim){
	// Example: sh, -c and x joined with a blank give sh -c x; a null array gives null.
	if (s==null) return null;
	String r= new String("");
	int l = Array.getLength(s);
	for (int i=0; i<l; i++){
		r=r+s[i];
		if (i!=l-1)
		r=r+delim;
	}
	return r;
}

    /**
     * One view level saved for undo: its time bounds and a clone of its call store.
     */
    private class NarrowData {
		double t0;
		double t1;
		AllCalls ac;
		NarrowData(double t00, double t11, AllCalls acc){
			t0 = t00;
			t1 = t11;
			ac = (AllCalls)acc.clone();
		}
    }
    private Stack narrowdatastack = new Stack();
    /**
     * Restricts the view to t0..t1 by copying the calls that overlap the range out of the full
     * store; the previous view is pushed so widen_view can undo one step. Reversed bounds are
     * swapped, and a range under 1e-6 is widened to 1e-6 from t0. Example: 2.0 to 2.0000002
     * becomes 2.0 to 2.000001.
     */
    public void narrow_view(double t0, double t1){
	if (wide_calls==null) {
	    Out.p(Out.SHOULD_SEE,"Can't narrow yet");
	    return;
	}

	if (t0>t1) {
	    double tmp=t0;
	    t0=t1;
	    t1=tmp;
	}
	if ((t1-t0)<1.e-6){
		Out.p(Out.SHOULD_SEE,"Resetting view width to 1usec");
	   t1=t0+1.e-6;
	}

	// save last narrow so can undo.
	narrowdatastack.push(
		new NarrowData(get_mintime(),get_maxtime(),allcalls));

	DecimalFormat df = new DecimalFormat();
	df.setMaximumFractionDigits(6);
	df.setMinimumFractionDigits(6);
	Out.p(Out.VERY_INFORMATIVE,"-narrow "+df.format(t0)+" "+df.format(t1));
	set_mintime(t0);
	set_maxtime(t1);
	AllCalls narrowed_calls	 = new AllCalls(wide_calls.time_sampled,this);
	// calls_sub_iterator reads allcalls, so allcalls is pointed at the full store for the scan;
	// narrowing therefore always filters the full data, not the current view.
	allcalls = wide_calls;
	//for thread id's alive at this moment...
	for (int thr=0; thr<total_threads; thr++) {
	    Iterator it = calls_sub_iterator(thr,wide_tmin,wide_tmax);
	    if (it==null) continue;
	    while (it.hasNext()) {
		SubrCall c = (SubrCall)it.next();
		double tstart = c.tstart;
		double tstop  = c.tstop;
		// Overlap is strict at both ends: a call ending exactly at t0 or starting exactly at t1 is
		// left out.
		if (tstop > t0 && tstart < t1) {
		narrowed_calls.add(thr,c);
		}
	    }
	}
	allcalls = narrowed_calls;
	tv.trGraphics.need_new_draw(true);
	}
    public void widen_view(boolean full){
	DecimalFormat df = new DecimalFormat();
	df.setMaximumFractionDigits(6);
	df.setMinimumFractionDigits(6);

	// restore last or original tmin/tmax
	if (!full && !narrowdatastack.empty()){
	NarrowData nd  = (NarrowData)narrowdatastack.pop();
	set_mintime(nd.t0);
	set_maxtime(nd.t1);
	allcalls = nd.ac;
	Out.p(Out.SHOULD_SEE,"-narrow"+df.format(nd.t0)+" "+df.format(nd.t1));
	} else
	    if (wide_tmin < wide_tmax) {
	set_mintime(wide_tmin);
	set_maxtime(wide_tmax);
	allcalls = wide_calls;
	Out.p(Out.SHOULD_SEE,"-narrow "+df.format(wide_tmin)+" "+df.format(wide_tmax));
	}
	tv.trGraphics.need_new_draw(true);
	}

    public void widen_view(){

	widen_view(false);

    }

    /**
     * Use this to widen sampled calls
     * so can see if/when they run together.
     */
    public void ticken_sampled_calls(double extra){
	// Widens each sampled call by extra on both sides, relative to the widening already applied,
	// so repeated calls set the amount rather than add to it. Example: a call with extra 0 given
	// 0.01 moves each end out by 0.01; a later 0.03 moves them out by 0.02 more.
	Out.p(Out.SHOULD_SEE,"tickening calls to time width of "+extra);
	// assumes a single sampling interval for sampled data
	for (int thr=0; thr<total_threads; thr++) {
	// Only calls in the current store that overlap the current view are changed.
	Iterator it = calls_sub_iterator(thr,this.get_mintime(),this.get_maxtime());
	    if (it==null) continue;
		while (it.hasNext()) {
		    SubrCall c = (SubrCall)it.next();
		    if (c.sampled==false) continue;
		    double diff = extra-c.extra;
		    c.extra = extra;
		    c.tstart -= diff;
		    c.tstop  += diff;
		}
	}
    }

    /**
     * Use this to find a number to use with ticken_sampled_calls.
     * Computes average diffs between
     * arrivals of first level samples.
     * This only really works for threads
     * which are always sampled.
     */
    public double estimate_sampling_intvl(){
	// count is the number of intervals; an empty trace returns 0. Example: samples at 0, 1 and 2
	// give sum 2 and count 2.
	int count = 0;
	double sum = 0.0;
	// tstart resets for each thread, so gaps are never measured across threads; only level-0
	// sampled calls count.
	for (int thr=0; thr<total_threads; thr++) {
		double tstart = -1;
		Iterator it = calls_sub_iterator(thr,this.get_mintime(),this.get_maxtime());
		if (it==null) continue;
		    while (it.hasNext()) {
			double intvl = 0.0;
			SubrCall c = (SubrCall)it.next();
			if (c.level!=0)
                          continue;
			if (c.sampled==false) continue;
			if (tstart != -1) {
			    count++;
			    intvl = c.tstart - tstart;
			    tstart = c.tstart;
			    sum += intvl;
			} else
			   tstart=c.tstart;
		    }
	}
	Out.p(Out.SHOULD_SEE,"Sampling interval estimated to "+sum+" "+count);
	return (count == 0 ? 0 : sum/count);
    }

    /**
     * Uses the current view bounds as the window.
     */
    public void compute_byteprobes_stat(){
	double t0 = this.get_mintime();
	double t1 = this.get_maxtime();
	compute_byteprobes_stat(t0,t1);
	}
    public void compute_byteprobes_stat(double t0, double t1){

	Iterator it;
	if (allcalls==null) return;
	// Builds a statistics table with a header row and one row per probe in callswithbytes, each
	// filled by compute_probe_stat over t0..t1; column 0 is left empty.
	if (!allcalls.callswithbytes.isEmpty()){
	    Out.p(Out.SHOULD_SEE,"Outer BW adds bytes and divides by window size ");
	    Out.p(Out.SHOULD_SEE,"Inner BW in () adds bytes and divides by time spent in function");
	    Out.p(Out.SHOULD_SEE,"B= gives the total bytes count seen in the current window");
	    int ncalls= allcalls.callswithbytes.size();
	    Object stacks[][] = new Object[ncalls+1][8];
	    int depths[] = new int[7];
	    int line = 0;
	    stacks[line][1]="Probe";
	    stacks[line][2]="BW (MB/s)";
	    stacks[line][3]="inner BW";
	    stacks[line][4]="Tot Bytes";
	    stacks[line][5]="n calls";
	    stacks[line][6]="avg lat (usec)";
	    line++;
	    it = allcalls.callswithbytes.iterator();
	    while (it.hasNext()){
	    String probe = (String)it.next();
		compute_probe_stat(probe,-1,0,stacks[line],t0,t1);
		line++;
	    }
	    for (int i=1;i<7;i++) depths[i]=ncalls+1;
	    new ThreadStacksTable(  "stats",
				    7,
				stacks,
				depths    );

	}
    }

    public void compute_probe_stat(String probename){
	double t0 = this.get_mintime();
	double t1 = this.get_maxtime();
	compute_probe_stat(probename, -1, 0, null,t0,t1);
    }
    public void compute_probe_stat(String probename, double t0, double t1){
	compute_probe_stat(probename, -1, 0, null,t0,t1);
    }
    public void compute_probe_stat(String probename, String tid, double t0, double t1){
	// The thread index is the number inside the last parentheses of the label. Example: worker (3)
	// gives 3.
	String xtid = tid.substring(tid.lastIndexOf('(')+1,tid.lastIndexOf(')'));
	int thr = new Integer(xtid).intValue();
	Out.p(Out.SHOULD_SEE,"TID/THR:"+tid+"/"+xtid+"/"+thr);
	compute_probe_stat(probename, thr, 0, null,t0,t1);
    }
    /**
     * Totals the bytes, time and call count of one probe over the window, across all threads or
     * only one. Each call is clipped to the window and its bytes prorated. Example: a 1000-byte
     * call from 1.0 to 3.0 in the window 2.0 to 4.0 adds 500 bytes and 1.0 second. Results go into
     * the given row or, when there is none, to the log.
     */
    private void compute_probe_stat(String probename, int whichthr, int mincount, Object stacks[], double t0, double t1){

	DecimalFormat bwf = new DecimalFormat();
	DecimalFormat   bf = new DecimalFormat();
	DecimalFormat latf = new DecimalFormat();
	DecimalFormat thrf = new DecimalFormat();
	DecimalFormat pctf = new DecimalFormat();

	String probe = null;
	String mod1 = null;
	String mod2 = null;
	String formattedprobe = null;
	StringTokenizer st = new StringTokenizer(probename,"_");
	latf.setMaximumFractionDigits(    3);
	latf.setMaximumIntegerDigits ( 6);
	thrf.setMaximumIntegerDigits ( 3);
	pctf.setMaximumFractionDigits(2);
	// A name of the form putnext_A_B is split, and only calls whose details name A as hex1 and B
	// as hex2 are counted.
	if (probename.startsWith("putnext_")&&st.countTokens()==3){
	    probe = st.nextToken();
	    mod1 = st.nextToken();
	    mod2 = st.nextToken();
	    formattedprobe = probe+" "+mod1+"/"+mod2;
	} else
	    {
	    probe =  probename;
	    formattedprobe = probe;
	}

	bwf.setMaximumFractionDigits(     2);
	bf.setMaximumFractionDigits(0);
	double bytes=0.0;
	double attrtime=0.0;
	int callcount=0;
	for (int thr=0; thr<total_threads; thr++) {
	    if ((whichthr != -1) && (whichthr!=thr)) continue;
		Iterator it = calls_sub_iterator(thr,t0,t1);
		if (it==null) continue;
		    while (it.hasNext()) {
			SubrCall c = (SubrCall)it.next();
			if (!(c.probe.name.equals(probe))) continue;
			MPI_Details m = c.mpi;
			long callbytes = m!=null?m.getbytes():0L;
			if (probe.equals("putnext")
			     && (  m==null
				|| !m.hex1.equals(mod1)
				|| !m.hex2.equals(mod2))) continue;
			double ta=c.tstart;
			double tb=c.tstop;
			if (ta>t1 || tb<t0) continue;
			if(ta<t0) ta=t0;
			if(tb>t1) tb=t1;
			double portion = (tb-ta)/(c.tstop-c.tstart);
			bytes+=callbytes*portion;
			attrtime+=tb-ta;
			callcount++;
		    }
	}
	if (callcount >= mincount) {
	if (stacks!=null){
	   stacks[1]=formattedprobe;
	   // The outer bandwidth divides the bytes by the window length, in MB/s; the inner one
	   // divides them by the clipped time spent in calls; latency is the mean clipped time per
	   // call in microseconds.
	   stacks[2]=sw(bwf.format(bytes/(1.e6*(t1-t0))),6);
	   stacks[3]=sw(bwf.format(bytes/(1.e6*attrtime)),8);
	   stacks[4]=bf.format((bytes));
	   stacks[5]=sw(callcount+" ",  6);
	   stacks[6]=sw(latf.format(1.e6*attrtime/callcount),10);
	} else {
	    Out.p(Out.SHOULD_SEE,sw(formattedprobe,24)
		 +" BW = "+sw(bwf.format(bytes/(1.e6*(t1-t0))),6)+" MB/s ("
			  +sw(bwf.format(bytes/(1.e6*attrtime)),8)+")"
		 +" B="+bf.format((bytes))+"; n="
		 +sw(callcount+" ",  6)+" avg:"+sw(latf.format(1.e6*attrtime/callcount),10)+"usec"
		 );
	}
	}
    }

    /**
     * Pads with blanks or truncates to exactly w characters; widths above 30 are only truncated,
     * never padded. Example: 12.5 at width 6 becomes 12.5 followed by two blanks.
     */
    private String sw(String s,int w){
	if (s.length()>w) return s.substring(0,w);
	else if (w<=30) return (s+"                              ").substring(0,w);
	else return s;
    }

}
