/*
 * Builds DTrace D scripts from tracing settings (functions to trace, black and white lists, a
 * predicate and output flags), writes them to a file and starts them through RunD after an
 * optional confirmation dialog; it can also read back the commented description header of a
 * generated script. Setter methods such as addcall, removecall and doallsyscall change the shared
 * state and set script to null, so the next scriptit or runit writes a fresh file. pscriptit
 * writes the header, the listit description, the macros and an exit timer, then calls scriptany
 * for each function. scriptany sends each probe/action pair to Collapse, which groups probes that
 * share identical action text in actionlist, and handleprobelist writes the grouped clauses last.
 * The predicate is held both in predstring and in the analyzer's predicate field, and adjustpred
 * copies the field into predstring before any generation.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

/************************************************************
 * This classes is capable of generating a dtrace script based 
 * upon  a list of functions to trace, a running predication and 
 * default directives. It is capable of reading back the description
 * header of such a script.
 * 
 * The script reading assumes that the input D-script is compatible
 * with the CSA TSV.  
 ************************************************************/
public class Dtrace {

    /**
     * Owning window: its predicate field is read and written by the predicate methods, and it is
     * the parent of the run dialog and is passed to RunD.
     */
    private JCallStackAnalyzer jcsa;
    
    // dtrace output format flags
    private boolean doallsyscall=false;
    /**
     * When true, pscriptit appends a 10 ms profile sampling clause after the function clauses.
     */
    private boolean doprofile=false;
    /**
     * True until any call-list or syscall method runs; while true, pscriptit writes generic
     * clauses through scriptany with an empty name instead of one clause per entry of tracedfunc.
     */
    private boolean dofullcsa=true;
    /**
     * Ordered list of functions to trace, kept free of duplicates and capped at MAXFUNC by both
     * addcall and read_dd.
     */
    private Vector tracedfunc  = new Vector();
    /**
     * Set once the cap warning has been printed, so the warning appears at most once per instance;
     * nothing here clears it again.
     */
    private boolean maxtracedwarned=false;
    /**
     * A function that is not yet listed is refused once 100 are listed; functions already in the
     * list still get the "already traced" message.
     */
    private final int MAXFUNC		= 100;

    // Argument convention set as follow: (note that arg1 is used by csa)
    // 2: pid or execname
    private int argused = 2;
    
    // predication string; none | !ISIDLE | execname | pid | !ISJAVA  ....  
    private String predstring="none";
    /**
     * These three filters name macros that pscriptit #defines in the script header, so they are
     * valid only inside generated scripts.
     */
    private final String filteridlestr  = "!ISIDLE"; 
    private final String filterdtracestr= "!ISDTRACE"; 
    private final String filterjavastr  = "!ISJAVA";
    
    /**
     * Adds comm:%s with execname to each per-function printf; pscriptit forces this off when
     * doinitialstack is set.
     */
    private boolean doexecname=false;
    /**
     * Enables the once-per-thread stack clauses written by scripthrbegin.
     */
    private boolean doinitialstack=false;
    /**
     * Set by userpid; switches the probe provider to pid$N and makes runit pass the pid as an
     * extra script argument.
     */
    private boolean douserlevel=false;
    /**
     * Pid handed to RunD for user-level scripts; runit refuses to run only when this is -1, so the
     * 0 set by read_d passes.
     */
    private int userpid=0;

    // list for black/whitelist
    private Vector blacklist = new Vector();
    /**
     * A function sits in at most one of the two lists: whitelistcall and blacklistcall each remove
     * it from the other list first.
     */
    private Vector whitelist = new Vector();
    
    // current script:
    private File script= null;
    
    // dtrace library
    private Dtl  dtl=null;
    
    // flag for loaded  Dd file 
    private boolean loaded_d=false;
    
    // run configuration aspects:
    private final boolean ENTRY    = Dtl.ENTRY;
    /**
     * Direction flags handed to Dtl.isfbt to ask whether an entry or a return probe exists for a
     * function.
     */
    private final boolean RETURN   = Dtl.RETURN;

    // probe provider; becomes pid$N for user level tracing
    private String FBT ="fbt";

    // runit confirmation
    protected boolean confirm=true;

    /**
     * Predefined function sets selectable by name through dolist; "resume" appears in several
     * sets, and addcall keeps only one copy.
     */
    private String[] nfs3list           = {
					"nfs3_open",
					"nfs3_close",
					"nfs3_write",
					"nfs3_read",
					"nfs3write",
					"nfs3read",
					"nfs3setattr",
					"nfs3_bio",
					"nfs3_getpage",
					"nfs3_getapage",
					"nfs3_readahead",
					"nfs3_putpage",
					"nfs3_putapage",
					"nfs3_map",
					"nfs3_pageio",
					"nfs3_commit", 
					"nfs3_get_commit",
					"nfs3_putpage_commit",
					"nfs3_sync_commit",
					"resume",
    };
    private String[] nfs4list           = { 
					"nfs4_open",
					"nfs4_close",
					"nfs4_write",
					"nfs4_read",
					"nfs4write",
					"nfs4read",
					"nfs4setattr",
					"nfs4_bio",
					"nfs4_getpage",
					"nfs4_getapage",
					"nfs4_readahead",
					"nfs4_putpage",
					"nfs4_putapage",
					"nfs4_map",
					"nfs4_pageio",
					"nfs4_commit",
					"nfs4_get_commit",
					"nfs4_putpage_commit",
					"nfs4_sync_commit",
					"resume",
    };
    
    private String[] othernfslist     =  {
					"nfs_clget",
					"nfs_clcall",
					"nfssys_wait",
					"nfssys_run",
					"nfssetattr",
					
					"clnt_cots_kcallit",
					"clnt_waitrep",
					"cots_waitrep",
					"connmgr_wrapget",
					
					"clnt_dispatch_send",
					"clnt_dispath_notifyall",
					"svc_getreq",
					"svc_getreq_auth",
					"svc_poll",
					
					"svc_run",
					"svc_queuereq",
					"nfs_async_readahead",
					
					"rfs3_getattr",
					"rfs3_setattr",
					"rfs3_read",
					"rfs3_write",
					"rfs3_create",
					"rfs3_remove",
					"rfs3_readdirplus",
					"rfs3_commit",
					
					"rfs4_compound",
					"rfs4_op_getattr",
					"rfs4_op_setattr",
					"rfs4_op_read",
					"rfs4_op_write",
					"rfs4_op_create",
					"rfs4_op_remove",
					"rfs4_op_readdir",
					"rfs4_op_rename",
					"rfs4_op_renew",
					"rfs4_op_commit",
					"rfs4_op_inval",
					"rfs4_op_open",
					"rfs4_op_openattr",
					"rfs4_op_open_confirm",
					"rfs4_op_open_downgrade",
					
					"xdr_fattr3",
					"svc_clts_ksend",
					"svc_xdr_repl",
					
    };
    
    private String[] iolist           =  {
					"bp_mapout",
					"pageio_done", 
					"uiomove",
					"segmap_pagecreate",
					"segmap_getmapflt",
					"segmap_release",
					"anon_zero",
					"as_fault",
					"page_lookup_nowait",
					"page_create_va",
					"pvn_read_kluster",
					"pvn_write_kluster",
					"pvn_write_done",
					"pvn_getdirty",
					"pagezero",
					"strategy",
					"resume",
    };
    
    private String[] ufslist        =  { 
					"ufs_getattr",
					"ufs_setattr",
					"ufs_readlink",
					"ufs_fsync",
					"ufs_lookup",
					"ufs_create",
					"ufs_remove",
					"ufs_link",
					"ufs_rename",
					"ufs_getpage",
					"ufs_getpage_ra",
					"ufs_putpages",
					"ufs_putapage",
					"ufs_map",
					"wrip",
					"rdip",
    };
    
    private String[] netlist          = { 
					"rwnext",
					"uiomove",
					"ip_cksum_copyin",
					"putnext",
					"strput", 
					"strwrite",
					"kstrgetmsg",
					"strmakedata",
					"sqenable",
					"qdrain_syncq",
					"putnext_tail",
					"pci_intr_wrapper",
					"tcp_sack_rxmit",
					"tcp_ack_timer",
					"tcp_push_timer",
					"tcp_rsrv_timer",
					"tcp_multisend",
					"tcp_rput_data",
					"tcp_wput_data",
    };
    
    private String[] schedlist          = { 
					"resume",
					"cv_signal",
					"cv_broadcast",
					"cv_wait",
					"cv_timedwait",
					"cv_wait_sig",
					"cv_timedwait_sig",
					"mutex_vector_enter",
    };
    
    /**
     * Index-aligned with lists and listhelp: dolist finds a name here and adds the array at the
     * same index.
     */
    public static String[] listnames         = { "nfs3", "nfs4","nfsi","io","ufs","net","sched" };
    /**
     * Must keep the same order as listnames, or a list name would add the wrong functions.
     */
    private String[][] lists  = { nfs3list, nfs4list, othernfslist, iolist,ufslist,netlist,schedlist };
    /**
     * Help text, one line per listnames entry in the same order.
     */
    public static String[] listhelp  = {
					      "nfs3: some nfs version 3 functions",
					      "nfs4: some nfs version 4 functions",
					      "nfsi: some internal nfs,svc,clnt,rfs3 functions",
					      "io: some paging, segmap and pvn functions",
					      "ufs: some ufs functions",
					      "net: some tcp ip and streams functions",
					      "sched: scheduler related functions, only traced if called from another traced function",
    };
  
    // writer to script file.
    private PrintWriter writer=null;
    
    // extra probe entry and return value
    private Hashtable extratable = new Hashtable();
    // indentation in the script (tab or y chars):
    private String indent="\t";
    /**
     * Empty {prologue, printf format, printf arguments} triple for functions with no extra data;
     * scriptany tests element 1 for "" to skip the extra fields.
     */
    private String[] nodesc={"","",""};

    // probe list: first element is the unique action, subsequent elements are trace() entries. 
    // Collapse merges trace() actions in the generated script.
    
    private Hashtable actionlist = new Hashtable();
    private Vector probelist = new Vector(10);

    /**
     * Dtrace constructor
     */
    Dtrace(JCallStackAnalyzer j)
    {
        // The initial "none" predicate is pushed into the window field, so the first adjustpred
        // sees no change and keeps any existing script.
        jcsa=j;
        dtl = new Dtl();
	jcsa.setpredfield(predstring);
	// Fills extratable before any script can be generated, because scriptany looks it up through
	// probedesc.
	initextra();
    }

    /**
     * Output goes to the script file while pscriptit has a writer open and to the console
     * otherwise, so listit prints to the screen when called on its own.
     */
    private void Dout(String s){
	if (writer==null){
	    Out.p(Out.SHOULD_SEE,s);
	} else {
	    writer.println(s);
	}
    }

    /**
     * Skips the dialog for the next runit only, because runit sets confirm back to true when it
     * finishes.
     */
    public void noconfirm(){
	confirm=false;
    }
    /**
     * Whitelisting does not add the call to tracedfunc; it only makes removecall refuse to drop it
     * and takes it off the blacklist.
     */
    public void whitelistcall(String call){
	dofullcsa=false;
	if (blacklist.contains(call)){
	    blacklist.remove(call);
	}
	if (whitelist.contains(call)){
	} else {
	    whitelist.add(call);
	    Out.p(Out.VERY_INFORMATIVE,call+"added to whitelist");
	}
    }
    
    /**
     * The whitelist entry is removed before removecall runs; otherwise removecall would refuse the
     * call as whitelisted and leave it traced.
     */
    public void blacklistcall(String call){
	dofullcsa=false;
	if (whitelist.contains(call)){
	    whitelist.remove(call);
	}
	if (blacklist.contains(call)){
	} else {
	    blacklist.add(call);
	    removecall(call);
	    Out.p(Out.VERY_INFORMATIVE,call+"added to blacklist");
	}
    }

    /**
     * doallsyscall: activate the tracing of all syscalls in the kernel
     */
    public void doallsyscall(){
	// Turning this on clears script, so the next run writes the catch-all syscall clause.
	dofullcsa=false;
        if (doallsyscall){
            return;
        }
	doallsyscall=true;
	script=null;
        Out.p(Out.VERY_INFORMATIVE,"Enabling all Syscalls");
    }
    
    /**
     * addcall: add the function specified by call as function 
     * to be traced. Once MAXFUNC functions are traced, further ones are skipped.
     */

    public void addcall(String call){
	// Any call edit leaves full mode, even one that is then rejected as blacklisted or empty.
	dofullcsa=false;
	
	if (blacklist.contains(call)){
	    Out.p(Out.INFORMATIVE,call+" is currently blacklisted; skipping");
	    return;
	}
	
	if (call.equals("")){
	    Out.p(Out.VERY_INFORMATIVE,"No Call Specified");
	    return;
	}
	
	if (tracedfunc.contains(call)==false){ // prevents duplicate entries
	    // Example: with 100 distinct functions listed, a 101st new name is reported as "will not
	    // be traced" and not added, and script stays unchanged.
	    if (tracedfunc.size()>=MAXFUNC){
		if (maxtracedwarned==false){
		    Out.p(Out.SHOULD_SEE," Maximum number of traced function ("+MAXFUNC+") reached");
		    maxtracedwarned=true;
		}
		Out.p(Out.SHOULD_SEE," "+call+" will not be traced");
		return;
	    }
	    // A rejected call returns before this line, so it never discards an existing script.
	    script=null;  // forces the generation of a new dtrace script (if previously generated)
	    
	    tracedfunc.add(call); // adds the call to the functions traced in this csa subset
	    Out.p(Out.VERY_INFORMATIVE,call+" traced");
	} else {
	    Out.p(Out.INFORMATIVE,call+" already traced");
	}
    }
    

    /**
     * Whitelisted functions cannot be removed; the method logs and returns without changing
     * tracedfunc or script.
     */
    public void removecall(String call){
	dofullcsa=false;
	
	if (whitelist.contains(call)){
	    Out.p(Out.INFORMATIVE,call+" is currently whitelisted; skipping");
	    return;
	}

	if (tracedfunc.contains(call)==true){
	    script=null;  // forces the generation of a new dtrace script (if previously generated)
	    tracedfunc.remove(call);
	    Out.p(Out.VERY_INFORMATIVE,call+" removed from list");
	} else {
	    Out.p(Out.INFORMATIVE,call+" no currently traced");
	}
    }

    /**
     * Unlike addcall, this does not clear script, so an already generated file keeps its old
     * output format until something else clears it.
     */
    public void doexecname(){
        if (doexecname){
            return;
        }
	doexecname=true;
    }
    
    /**
     * Does not clear script, so it affects only scripts generated afterwards.
     */
    public void doinitialstack(){
        if (doinitialstack){
            return;
        }
	doinitialstack=true;
    }
    
    /**
     * Traces all syscalls plus every predefined set. Starting from an empty list with nothing
     * blacklisted, the sets hold 140 distinct names, so the cap is reached at ufs_getattr and the
     * rest of ufs, net and sched are skipped.
     */
    public void dorochslist(){

        /* predefined subset of functions from all lists */
        String rochslist [][]= {
            nfs3list, 
            nfs4list,
            othernfslist,
            iolist,
            ufslist,
            netlist,
	    schedlist,
        };

        doallsyscall();

        for (int i=0; i<Array.getLength(rochslist); i++){
            for (int j=0; j<Array.getLength(rochslist[i]); j++){
                addcall(rochslist[i][j]);
            }
        }
    }
    
    /**
     * An unknown name matches no entry and adds nothing, without any message.
     */
    public void dolist(String name){
	
	for (int j=0; j<Array.getLength(listnames); j++){
	    if (listnames[j].equals(name)){
		Out.p(Out.SHOULD_SEE,"got list :"+listnames[j]);
		for (int i=0; i<Array.getLength(lists[j]); i++){
		    addcall(lists[j][i]);
		}
	    }
	}
    }
    
    /****************************************************************
     * handle predication of the script:
     ****************************************************************/
    private boolean nopred(){
	// Checks the last synced predstring, not the current text of the window field.
	return(predstring==null || predstring.equals("none") || predstring.equals(""));
    }

    /**
     * Whether to replace or append depends on predstring, not on the field text. Example: with
     * predstring "none", filteridle sets the field to "!ISIDLE"; then predicateinpid(42) gives
     * "!ISIDLE && (pid == 42)".
     */
    private void addtopredstring(String pred){

	String curpredstring=jcsa.getpredfield().trim();
	if (nopred()){
	    curpredstring = pred;
	} else {
	    curpredstring = curpredstring + " && "+pred;
	}
	jcsa.setpredfield(curpredstring);
	// Copies the new field text into predstring and clears script if the text changed.
	adjustpred();
    }
    
    public void filteridle(){
	addtopredstring(this.filteridlestr);
    }

    public void filterdtrace(){
	addtopredstring(this.filterdtracestr);
    }

    public void filterjava(){
	addtopredstring(this.filterjavastr);
    }
 
    /**
     * The name is placed between quotes unchanged, so it must not contain a double quote.
     */
    public void predicateinexec(String exec){
	addtopredstring("(execname == \""+exec+"\")");
    }

    public void predicateoutexec(String exec){
	addtopredstring("(execname != \""+exec+"\")");
    }

    public void predicateinpid(int pid){
	addtopredstring("(pid == "+pid+")");
    }

    public void predicateoutpid(int pid){
	addtopredstring("(pid != "+pid+")");
    }
 
    /**
     * Uses the next free macro argument and then moves past it. Example: argused 2 gives (execname
     * == "$2"), and the next *arg call or userpid uses $3.
     */
    public void predicateinexecarg(){
	addtopredstring("(execname == \"$"+argused+"\")");
	argused++;
    }

    public void predicateoutexecarg(){
	addtopredstring("(execname != \"$"+argused+"\")");
	argused++;
    }

    public void predicateinpidarg(){
	addtopredstring("(pid == $"+argused+")");
	argused++;
    }

    public void predicateoutpidarg(){
	addtopredstring("(pid != $"+argused+")");
	argused++;
    }
    
    /**
     * Uses a macro argument slot for the pid. Example: after one *arg predicate, FBT becomes
     * "pid$3" and runit adds the pid as an argument.
     */
    public void userpid(int up){
	douserlevel=true;
 	FBT="pid$"+argused;
	argused++;
        userpid=up;
        dtl.douser(userpid);
    }
    
    /****************************************************************
     * make sure the current predication is updated prior to DO anyhting
     * See whether or not predication has changed:
     ****************************************************************/
    private void adjustpred(){
	// While a loaded D file is in use, the field shows "n/a" and predstring is kept, because that
	// script is not regenerated.
	if (loaded_d==true){
	    jcsa.setpredfield("n/a");
	    return;
	}
	String pred=jcsa.getpredfield().trim();
	// Only a real change clears the script; an unchanged predicate keeps the file already written.
	if (predstring.equals(pred)){
	} else {
	    Out.p(Out.SHOULD_SEE,"Setting predication to:"+pred+"\nWas                   :"+predstring);
	    predstring=pred;

	    if (script!=null){
		Out.p(Out.VERY_INFORMATIVE,"New script will be generated");
		script=null;
	    }
		
	}
    }

    /**
     * Syncs the predicate first, so runit regenerates when the field was edited after the last
     * script.
     */
    public void runit(double time, int pid){
	adjustpred();
	userpid=pid;
        runit(time);
    }
    
    /**
     * Generates only when no script exists, so a file set by read_dd or read_d is reused as it is.
     */
    public void scriptit(){
	adjustpred();
	if (script==null){
	    pscriptit();
	}
    }
    
    /**
     * The header format written here is exactly what read_dd parses back, line by line. doexecname
     * and doinitialstack are reported as yes whenever dofullcsa is set.
     */
    public void listit(){
	adjustpred();
	Out.p(Out.SHOULD_SEE,"");
	Dout("/* Dtrace/Csa start */");
	if (nopred()==false){
	    Dout("/* Predicate: "+predstring+" */");
	} else {
	    Dout("/* Predicate: none */");
	}
	if (dofullcsa){
	    Dout("/* fullcsa: yes*/");
	} else {
	    Dout("/* fullcsa: no */");
	}
	if (douserlevel){
	    Dout("/* douserlevel: yes (pid supplied as argument)*/");
	} else {
	    Dout("/* douserlevel: no */");
	}
	
	if (dofullcsa || doexecname){
	    Dout("/* doexecname: yes */");
	} else {
	    Dout("/* doexecname: no */");
	}

	if (dofullcsa || doinitialstack){
	    Dout("/* doinitialstack: yes */");
	} else {
	    Dout("/* doinitialstack: no */");
	}

	if (doallsyscall){
	    Dout("/* allsyscall: yes */");
	} else {
	    Dout("/* allsyscall: no */");
	}

	for (int i=0; i< tracedfunc.size();i++){
	    Dout("/* Tracing: "+tracedfunc.elementAt(i)+" */");
	}
	Dout("/* Dtrace/Csa end */");
    }

    /**
     * The given file is run as it is, without regeneration; loaded_d freezes the predicate field
     * at "n/a" from here on.
     */
    public void read_d(String dfile){

	// initialize script:
	script=new File(dfile);
	Out.p(Out.SHOULD_SEE,"Using: "+dfile+"; asserting CSA compatibility");
	// A script using pid$1 needs a pid argument, so userpid switches to user-level mode; the pid
	// stays 0 unless runit(time, pid) later supplies one.
	if (filecontains(script,"pid$1")==true){
	    Out.p(Out.SHOULD_SEE,"Script requires argument; pid will have to be supplied");
	    userpid(0);
	}
	loaded_d=true;
	jcsa.setpredfield("n/a");
	// Runs at once for 3 seconds, asking for confirmation unless noconfirm was called.
	runit(3);
    }
    
    //****************************************************************
    public void read_dd(String ddfile){
	// Only lines between the start and end markers are used; flags not named there keep their
	// current values.
	Out.p(Out.SHOULD_SEE,"Reading: "+ddfile);
	String line=null;

	try{
	    BufferedReader in= new BufferedReader(new FileReader(new File(ddfile)));
	    boolean start=false;
	    while ((line=in.readLine())!=null){

		if (line.startsWith("#")){
		    line=line.substring(1); // remove the # for #!/usr/sbin/dtrace -qs
		}
		
		if (line.startsWith("/* ")){
		    line=line.substring(3,line.indexOf("*/"));
		}

		if (line.indexOf("Dtrace/Csa start")!=-1){
		    // The start marker replaces the traced list instead of merging with it.
		    tracedfunc= new Vector();
		    start=true;
		    continue;
		}
		if (start==false){
		    continue;
		}

		if  (line.indexOf("Dtrace/Csa end")!=-1){
		    break;
		}

		if  (line.indexOf("Predicate: ")!=-1){
		    if  (line.indexOf("Predicate: none")!=-1){
			predstring="none";
			continue;
		    }
		    // Takes everything after the label, so a predicate that contains spaces or && survives
		    // the round trip.
		    predstring=line.substring(line.indexOf("Predicate: ")+"Predicate: ".length()).trim();
		    continue;
		}

		if (line.indexOf("fullcsa:")!=-1){
		    if  (line.indexOf("fullcsa: yes")!=-1){
			dofullcsa=true;
			continue;
		    } else {
			dofullcsa=false;
			continue;
		    }
		}

		if (line.indexOf("douserlevel:")!=-1){
		    if  (line.indexOf("douserlevel: yes")!=-1){
			douserlevel=true;
			continue;
		    } else {
			douserlevel=false;
			continue;
		    }
		}
		// backward compatibility when option was "pid2comm" 
		if (line.indexOf("pid2comm:")!=-1){
		    if  (line.indexOf("pid2comm: yes")!=-1){
			doexecname=true;
			doinitialstack=true;
			continue;
		    } else {
			doexecname=false;
			doinitialstack=false;
			continue;
		    }
		} 
		if (line.indexOf("doexecname:")!=-1){
		    if  (line.indexOf("doexecname: yes")!=-1){
			doexecname=true;
			continue;
		    } else {
			doexecname=false;
			continue;
		    }
		}
		
		if (line.indexOf("doinitialstack:")!=-1){
		    if  (line.indexOf("doinitialstack: yes")!=-1){
			doinitialstack=true;
			continue;
		    } else {
			doinitialstack=false;
			continue;
		    }
		}

		if (line.indexOf("allsyscall:")!=-1){
		    if  (line.indexOf("allsyscall: yes")!=-1){
			doallsyscall=true;
			continue;
		    } else {
			doallsyscall=false;
			continue;
		    }
		} 

		if (line.indexOf("Tracing:")!=-1){
		    if  (line.indexOf("Tracing: none")!=-1){
			continue;
		    } 
		    // The label token is skipped and every following token is added, so one line may list
		    // several functions.
		    StringTokenizer st = new StringTokenizer(line);
		    st.nextToken(); // skip the "Tracing:" label
		    while (st.hasMoreTokens()){
			String func=st.nextToken();
			if (tracedfunc.contains(func)==false){
			    // Here the "will not be traced" message is printed only together with the first
			    // cap warning, unlike addcall, which names each skipped function.
			    if (tracedfunc.size()>=MAXFUNC){
				if (maxtracedwarned==false){
				    Out.p(Out.SHOULD_SEE," Maximum number of traced function ("+MAXFUNC+") reached");
				    maxtracedwarned=true;
				    
				    Out.p(Out.SHOULD_SEE," "+func+" will not be traced");
				}
				continue;
			    }
			    tracedfunc.add(func);
			}
		    }
		}
	    }
	    in.close();
	    // Without a start marker, script and the window field are left unchanged.
	    if (start==false){
		Out.p(Out.SHOULD_SEE,"Problem parsing D-Description file");
		return;
	    }

	    // the D script is the description file name without its last character;
	    // set the external predication to the parsed value
	    script=new File(ddfile.substring(0,ddfile.length()-1));
	    jcsa.setpredfield(predstring);
	    
	} catch (Exception e) {
	    // Flags parsed before the failure stay applied; the message shows the last line read.
	    Out.p(Out.MUST_SEE,"Problem parsing D-Description file:\n"+line);
	}
    }
    
    private void runit(double time){

	// Always make sure that a script is available
	if (script==null){
	    // pscriptit sets script back to null when writing fails, and then nothing is run.
	    pscriptit();
	}
	
	if (script!=null){
	    int ret=0;
	    Object[] options = {"OK", "CANCEL"};

	    // Example: a time of 0.5 or 2000 is replaced by 3.0, while 1.0 and 1000.0 are accepted.
	    if (time<1.0 || time>1000.0){
		Out.p(Out.SHOULD_SEE,"specified input time outside allowed ranged [1,1000]; using default 3s.");
		Out.p(Out.SHOULD_SEE,"you may type-in the script runtime in the Time field prior to Run");
		time=3.0;
	    }
	    
	    // -1 is the only pid value treated as "not entered"; the run is cancelled before any
	    // dialog.
	    if (douserlevel && userpid==-1){
		Out.p(Out.SHOULD_SEE,"For user level scripts; first enter process id in the Pid field prior to Run");
		return;
	    }

	    // When confirm is false, ret stays 0, which selects "OK", so the script runs without
	    // asking.
	    if (confirm){
		String msg = "Run "+script.getAbsolutePath()+"\nFor: "+time+"sec.";
		if (douserlevel){
		    msg += "\nOn pid: "+userpid;
		}
		ret =  JOptionPane.showOptionDialog(jcsa,
						    msg,"Run:",
						    JOptionPane.DEFAULT_OPTION,
						    JOptionPane.WARNING_MESSAGE,
						    null, options, options[0]);
	    }
	    // a closed dialog returns -1
	    if (ret>=0 && ((String)options[ret]).equals("OK")){
                // The number of traced functions is passed along with the path and duration;
                // user-level runs also get the pid as the next script argument.
                RunD r = new RunD(jcsa,script.getAbsolutePath(),time,tracedfunc.size(),true);
		if (douserlevel){
		    r.addarg(userpid+"");
		}
                r.start();
	    }
	}
	// Reset on every path that reaches the end, so noconfirm never lasts beyond one call.
	confirm=true;
    }

    /**
     * Creates a "csa*.d" temp file in /tmp when no script is set; otherwise it overwrites the
     * existing file. If the temp file cannot be created, script stays null, and the following
     * script.exists() throws into the catch below.
     */
    private void pscriptit(){

	boolean tmp=false;
	if (script==null){
	    try {
		script=File.createTempFile("csa",  ".d", new File("/tmp"));
		tmp=true;
	    } catch (Exception e){
		Thread.dumpStack();
	    }
	}

	try{
	    
	    // Fresh tables for each generation, so clauses from an earlier script are not written
	    // again.
	    actionlist = new Hashtable();
	    probelist = new Vector(10);
	    
	    if (tmp==false && script.exists()){
		Out.p(Out.MUST_SEE,"Overwritting D script: "+script.getAbsolutePath());
	    } else {
		Out.p(Out.MUST_SEE,"D Script: "+script.getAbsolutePath()+"\n");
	    }

	    writer = new PrintWriter(new FileWriter(script));
	    
	    // assert required variables 
	    if (doinitialstack){
		// The stack clauses from scripthrbegin already print comm, so per-event execname printing
		// is turned off. This change persists, and listit, called below, reports it.
		doexecname=false;
	    }
	    
	    
	    // pipeline option, etc: bufpolicy: fill, ring, switch (default:switch)
	    Dout("#!/usr/sbin/dtrace -qZCs");
	    Dout("#pragma D option strsize=32");
	    Dout("#pragma D option bufsize=1M");
	    Dout("/*#pragma D option bufpolicy=fill*/");
	    Dout("/*#pragma D option bufpolicy=ring*/");
	    Dout("#pragma D option bufpolicy=switch");
	    Dout("/* For complex scripts you may need to tune dtrace parameter: */");
	    Dout("/* echo dtrace_dof_maxsize/Z1000000 | mdb -kw */");
	    
	    // writer is open at this point, so the description header goes into the script, where
	    // read_dd can find it.
	    listit();
	    Dout("");
	    
	    Dout("/* Utility defines */");
	    // These macros back the filter strings added by filteridle, filterdtrace and filterjava,
	    // and scripthrbegin uses ISINTR.
	    Dout("#define ISIDLE (curthread->t_cpu->cpu_idle_thread == curthread)");
	    Dout("#define ISDTRACE (pid == $pid)");
	    Dout("#define ISJAVA (execname == \"java\")");

	    Dout("#define ISINTR (curthread->t_cpu->cpu_intr_actv != 0)");

	    Dout("");
	    // Per-thread nesting depth: entry clauses increment it and return clauses decrement it,
	    // and sched functions are traced only while it is above zero.
	    Dout("self int tdepth; /* depth of traced functions */");
	    Dout("");
	    // script time-out
	    scripexit();

	    // The following executes prior to any traces of functions:
	    if (dofullcsa || doinitialstack){
		// Written straight to the file; the function clauses are only collected and are written at
		// the end by handleprobelist.
		Dout("/*");
		Dout(" * Initial stack and comm/pid mapping");
		Dout(" */");
		scripthrbegin();
	    }
	    
	    if (dofullcsa){
		// In full mode the generic clauses use an empty function name; whether they are written
		// depends on Dtl reporting a probe for that name.
		scriptany("",false);
		if (doallsyscall){
		    scriptany("",true);
		}
		// Mutex and strategy clauses use kernel probe names, so they are left out of user-level
		// scripts.
		if (douserlevel==false){
		    scriptany("mutex",false);
		    scriptany("strategy",false);
		}
	    } else {
		// When all syscalls are enabled, individual syscalls are skipped because the catch-all
		// clause below already covers them; blacklisted functions are skipped too.
		for (int i=0; i<tracedfunc.size();i++){
		    String func=(String)tracedfunc.elementAt(i);
		    if (doallsyscall && dtl.issyscall(func)){
			continue;
		    }
		    if (blacklist.contains(func)){
			continue;
		    }
		    scriptany(func,dtl.issyscall(func));
		}
		// late since this wraps all syscall entry and ret.
		if (doallsyscall){
		    scriptany("",true);
		}
	    }

	    if(doprofile){ 
		// Collects the profile clause through Collapse, so it is written by handleprobelist in the
		// finally block.
		scriptprofile();
	    }
	    
	} catch (Exception e){
	    // Clearing script makes the next scriptit or runit try again; runit sees null and does not
	    // run.
	    script=null;
	    e.printStackTrace();
	    return;
	} finally {
	    // Writes the collected clauses even after a failure. writer is nulled only after this
	    // call, so the clauses go to the file when one was opened and to the console otherwise.
	    handleprobelist();
	    if (writer!=null){
		writer.close();
	    }
	    writer=null;
	}
   
    }
    

    //****************************************************************
    // Initial stack and comm/pid mapping probes
    //****************************************************************

    private void scripthrbegin(){

	// self->done makes each thread print its first stack only once; the entry and return clauses
	// share the flag, so whichever fires first wins.
	String stackpredstring="(self->done == 0)";
	// User-level scripts need ustack, because stack shows only kernel frames.
	String stackcmd = (douserlevel)?"ustack(20);":"stack(20);";
	if (douserlevel==false){
	    // Interrupt context is filtered only for kernel tracing, because ISINTR reads kernel
	    // thread fields.
	    stackpredstring += " && !ISINTR";
	}
	if (nopred()==false){
	    stackpredstring += " && "+predstring;
	}

    	// An empty module and function match every probe of the provider, so the first traced
    	// event of any thread prints its stack.
    	Dout(FBT+":::entry");
    	Dout("/"+stackpredstring+"/");
    	Dout("{");
    	Dout("    self->done=1;");
    	// Uses the same field order as the scriptany printf (cpu, 0, func:name, timestamp, thread,
    	// pid, tid) and adds comm and csathr with stackdepth.
    	Dout("    printf(\" %d %d %s:%s %u 0x%llX %d %d comm:%s csathr:%lld\", ");
    	Dout("                  cpu, 0, probefunc, \"entry\", ");
    	Dout("                  timestamp, ");
    	Dout("                  (long long) curthread, pid, tid, ");
    	Dout("                  execname, (long long) stackdepth);");
	Dout("    "+stackcmd);
    	Dout("    printf(\"\\n\"); ");
    	Dout("}");

    	Dout(FBT+":::return");
    	Dout("/"+stackpredstring+"/");
    	Dout("{");
    	Dout("    self->done=1;");
    	Dout("    printf(\" %d %d %s:%s %u 0x%llX %d %d comm:%s csathr:%lld\", ");
    	Dout("                  cpu, 0, probefunc, \"return\", ");
    	Dout("                  timestamp, ");
    	Dout("                  (long long) curthread, pid, tid, ");
    	Dout("                  execname, (long long) stackdepth);");
	Dout("    "+stackcmd);
    	Dout("    printf(\"\\n\"); ");
    	Dout("}");
    }
    
    /**
     * Returns the shared array instead of a copy; callers only read it.
     */
    private String[] probedesc(String func){

	if (extratable.containsKey(func)){
	    return (String[])extratable.get(func);
	} else {
	    return nodesc;
	}
    }
    
    /**
     * Keys are function names, plus the names "mutex" and "strategy", which scriptany uses for its
     * own probe groups. Several functions share one triple.
     */
    private void initextra(){
	// accounting for input local variables:
	// each entry: {prologue, printf description, printf arguments}
	
	// typical: to determine the amount of bytes: 
	String args[][]= {
	    {"","bytes:%d","(long)((struct uio *)args[1])->uio_resid"},// ufs, nfs3, nfs4 read/write, strmakedata, strwrite, struiocopyout
	    {"","bytes:%d","(long)((struct uio *)args[2])->uio_resid"},// strput, kstrgetmsg
	    {"","bytes:%d","(long)args[0]"}, // kmem_zalloc, kmem_alloc
	    {"","bytes:%d","(long)args[1]"}, // uiomove
	    {"","bytes:%d","(long)args[2]"}, // read, pread, write, pwrite
	    {"","bytes:%d","(long)args[3]"}, // ip_cksum_copyin
	    {"","lock:0x%llX","arg0"}, // mutex
	    {
		"this->bp = (struct buf *)arg0;\n",
		"bytes:%d block:%d buf:%d mod1:%s ctxt:%d",
		"this->bp->b_bcount,\n"+ indent+
		"this->bp->_b_blkno._f,\n"+ indent+
	        "(long)this->bp,\n"+ indent+
	        "((this->bp->b_flags & B_READ) ? \"_r\" : \"_w\"),\n"+ indent+
	        "this->bp->b_edev"
	    }, // strategy
	    // put next
	    {
		"",
		"bytes:%d mod1:%s mod2:%s",
		"(long long)msgdsize((mblk_t*)args[1]),\n"+ indent+
		"stringof(((queue_t *)arg0)->q_qinfo->qi_minfo->mi_idname),\n"+ indent+
	        "stringof(((queue_t *)arg0)->q_next->q_qinfo->qi_minfo->mi_idname)"
 	    },
	    // tcp_rput_data:
	    {
		"ip_hdr_len = 20;\n"+
		"this->tcp = ((conn_t *)arg0)->conn_tcp;\n"+
	        "this->mp = (mblk_t*)arg1;\n"+
	        "this->rptr = this->mp->b_rptr;\n"+
	        "this->tcph = (tcph_t *)&this->rptr[ip_hdr_len];\n"+
	        "this->seq = (*(uint32_t*)this->tcph->th_seq);\n"+
	        "this->ack = (*(uint32_t*)this->tcph->th_ack);\n"+
	        "this->swnd = this->tcp->tcp_swnd;\n"+
	        "this->bytes = (long long)msgdsize(this->mp);\n",
		
		"bytes:%d block:%d ctxt:%d mod1:%d",
		"this->bytes,\n"+ indent+
	        "this->seq,\n"+ indent+
	        "this->ack,\n"+ indent+
	        "this->swnd"
	    },
	    // tcp_wput_data
	    {
		"this->tcp = (tcp_t*)arg0;\n"+
		"this->mp = (mblk_t*)arg1;\n"+
	        "this->rptr = (this->mp == 0) ? 0 : this->mp->b_rptr;\n"+
	        "this->tcph = (this->rptr == 0) ? 0 : (tcph_t *)&this->rptr[this->tcp->tcp_ip_hdr_len];\n"+
	        "this->seq = this->tcp->tcp_snxt;\n"+
	        "this->ack = (this->tcph == 0) ? 0 : (*(uint32_t*)this->tcph->th_ack);\n"+
		"this->rwnd = this->tcp->tcp_rwnd;\n"+
		"this->bytes = (this->mp == 0) ? 0 : (long long)msgdsize(this->mp);\n",

		"bytes:%d block:%d ctxt:%d mod1:%d",
		"this->bytes,\n"+indent+
	        "this->seq,\n"+ indent+
	        "this->ack,\n"+ indent+
		"this->rwnd"
	    },
	};
	// Each index must match the position of its triple in args; a shifted index would print
	// another function's argument layout.
	extratable.put("ufs_read",args[0]);
	extratable.put("ufs_write",args[0]);
	extratable.put("nfs3_read",args[0]);
	extratable.put("nfs3_write",args[0]);
	extratable.put("nfs4_read",args[0]);
	extratable.put("nfs4_write",args[0]);
	extratable.put("strmakedata",args[0]);
	extratable.put("strwrite",args[0]);
	extratable.put("struiocopyout",args[0]);
	extratable.put("strput",args[1]);
	extratable.put("kstrgetmsg",args[1]);
	extratable.put("kmem_zalloc",args[2]);
	extratable.put("kmem_alloc",args[2]);
	extratable.put("uiomove",args[3]);
	extratable.put("read",args[4]);
	extratable.put("pread",args[4]);
	extratable.put("pread64",args[4]);
	extratable.put("write",args[4]);
	extratable.put("pwrite",args[4]);
	extratable.put("pwrite64",args[4]);
 	extratable.put("ip_cksum_copyin",args[5]);
 	extratable.put("mutex",args[6]);
 	extratable.put("strategy",args[7]);
 	extratable.put("putnext",args[8]);
 	extratable.put("tcp_rput_data",args[9]);
 	extratable.put("tcp_wput_data",args[10]);
    }
 
    /**
     * Chooses among four probe shapes: lockstat mutex probes, syscall entry/return, block-I/O
     * strategy/biodone, or FBT entry/return for any other name. Then it builds both actions and
     * hands them to Collapse.
     */
    private void scriptany(String func,boolean assyscall){
	
        boolean ismutex = func.equals("mutex");
        boolean isstrategy = (func.equals("strategy") || func.equals("bdev_strategy"));
	boolean issyscall= (assyscall && dtl.issyscall(func));
	boolean issched=false;
	boolean hasreturnvalue=false;
	boolean hasoffset=false;

	// Functions in schedlist get the tdepth>0 predicate and leave the depth unchanged, so they are
	// recorded only inside another traced call.
	for (int i=0; i<Array.getLength(schedlist); i++){
	    if (func.equals(schedlist[i])){
		issched=true;
	    }
	}

	String probeentry ;
	String probereturn;
        String[] indesc;
        String[] outdesc;

        if (ismutex){
            probeentry  = "mutex_enter:adaptive-acquire";
            probereturn = "mutex_exit:adaptive-release";
            indesc = probedesc("mutex");
            outdesc = probedesc("mutex");
        } else if (assyscall){
	    probeentry  = "syscall::"+func+":entry";
	    probereturn = "syscall::"+func+":return";
	    hasreturnvalue=true;
            indesc = nodesc;
            outdesc = nodesc;
        } else if (isstrategy){ 
            // Several strategy entry points share one clause, and completion is taken from
            // biodone, so entry and return are different functions.
            probeentry  = "bdev_strategy:entry, zvol_strategy:entry, ssd_uscsi_strategy:entry, sd_uscsi_strategy:entry";
            probereturn = "biodone:entry";
            indesc = probedesc("strategy");
            outdesc = probedesc("strategy");
        } else {
	    // A null probe means Dtl reports no such FBT probe; the check further down then writes
	    // nothing for this function.
	    probeentry  = (dtl.isfbt(func,ENTRY))?FBT+"::"+func+":entry":null;
	    probereturn = (dtl.isfbt(func,RETURN))?FBT+"::"+func+":return":null;
	    hasreturnvalue=true;
	    hasoffset=true;
            indesc = probedesc(func);
            outdesc = nodesc;
        }

	String predicate ;
	// Sched functions use only the depth test, and strategy uses no predicate; all other functions
	// use the current predicate, or none when nopred.
	if (issched){
	    predicate="/self->tdepth>0/";
	} else if (isstrategy){
	    predicate=null;
	}else {
	    predicate=(nopred())?null:("/"+predstring+"/");
	}

	String printfdesc="";
	String printfargs="";

	// These base fields match the scripthrbegin format, so every event line starts the same way.
	printfdesc += "%d ";	    printfargs += indent+	"cpu,\n";
	printfdesc += "%d ";	    printfargs += indent+	"0,\n";
	printfdesc += "%s:%s ";	    printfargs += indent+	"probefunc, probename,\n";
	printfdesc += "%u ";	    printfargs += indent+	"timestamp,\n";
	printfdesc += "0x%llX ";    printfargs += indent+	"(long long) curthread,\n";
	printfdesc += "%d ";	    printfargs += indent+	"pid,\n";
	printfdesc += "%d ";	    printfargs += indent+	"tid";

	if (doexecname){
	    printfdesc += "comm:%s ";                    
	    printfargs += ",\n"+indent+"execname";
	}

	// Extra data from extratable goes only into the entry printf; the return printf uses outdesc,
	// which is empty for ordinary FBT functions.
	if (!indesc[1].equals("")){
	    printfdesc +=  indesc[1]; 
	    printfargs +=  ",\n"+indent+indesc[2];
	}

	// Only ordinary traced calls increment tdepth, so mutex, strategy and sched events never open
	// a nesting level.
	String actionentry="\n{\n"+ 
	    ((issched||ismutex||isstrategy)?"":"self->tdepth++;\n")+
	    indesc[0]+
	    "printf(\" "+printfdesc+"\\n\",\n"+
	     printfargs+");\n"+
	    "}\n";
	
	printfdesc="";
	printfargs="";

	printfdesc += "%d ";	    printfargs += indent+	"cpu,\n";
	printfdesc += "%d ";	    printfargs += indent+	"0,\n";
	printfdesc += "%s:%s ";	    printfargs += indent+	"probefunc, probename,\n";
	printfdesc += "%u ";	    printfargs += indent+	"timestamp,\n";
	printfdesc += "0x%llX ";    printfargs += indent+	"(long long) curthread,\n";
	printfdesc += "%d ";	    printfargs += indent+	"pid,\n";
	printfdesc += "%d ";	    printfargs += indent+	"tid";
	if (!outdesc[1].equals("")){
	    printfdesc +=  outdesc[1]; 
	    printfargs +=  ",\n"+indent+outdesc[2];
	}

	// For an FBT return, arg1 is the return value and arg0 the return offset; for a syscall
	// return, arg0 is the return value. Entry lines carry neither field.
	if (hasreturnvalue && hasoffset){
	    printfdesc +=  " tag:%d";     printfargs +=  ",\n"+indent+"(int)arg1";
	    printfdesc +=  " off:%d";     printfargs +=  ",\n"+indent+"(int)arg0";
	} else if (hasreturnvalue){
	    printfdesc +=  " tag:%d";     printfargs +=  ",\n"+indent+"(int)arg0";
	}
	
	// The clamp keeps the depth at 0 when a return is seen without its entry, for example when
	// tracing starts in the middle of a call.
	String decres="self->tdepth--; self->tdepth = self->tdepth<0?0:self->tdepth;\n";
	String actionreturn="\n{\n"+
	    ((issched||ismutex||isstrategy)?"":decres)+
	    outdesc[0]+
	    "printf(\" "+printfdesc+"\\n\",\n"+
	    printfargs+");\n"+
	    "}\n";

	// Both probes must exist, so a function with only an entry or only a return probe is dropped
	// completely.
	if (probeentry!=null && probereturn!=null){

	    String predicatedactionin="";
	    String predicatedactionout="";

	    if (predicate!=null){
		predicatedactionin=predicate;
		predicatedactionout=predicate;
	    }
	    
	    predicatedactionin+=actionentry;
	    predicatedactionout+=actionreturn;

	    // The predicate is part of the key text, so only probes with the same predicate and the
	    // same action body are merged.
	    Collapse(probeentry,predicatedactionin);
	    Collapse(probereturn,predicatedactionout);
	}
    }
    
    /***************************************************************************
     * profile trace script:
     ***************************************************************************/
    private void scriptprofile(){
	
	String printfdesc="";
	String printfargs="";

	printfdesc += "%d ";	printfargs += indent+	"cpu,\n";
	printfdesc += "%d ";	printfargs += indent+	"0,\n";
	// The literal "p" stands where the function name goes in other lines, and the thread pointer
	// field is replaced by cpu%d.
	printfdesc += "%s:%s ";	printfargs += indent+	"\"p\", probename,\n";
	printfdesc += "%u ";	printfargs += indent+	"timestamp,\n";
	printfdesc += "cpu%d ";	printfargs += indent+	"cpu,\n";
	printfdesc += "%d ";	printfargs += indent+	"pid,\n";
	printfdesc += "%d ";	printfargs += indent+	"tid,\n";
	printfdesc += "csasample comm:%s "; printfargs += indent+"execname";

	String action="\n{\n"+
	    "printf(\" "+printfdesc+"\",\n"+
	    printfargs+");\n"+
	    "stack(20);\n"+
	    "printf(\"csa`pid%d\\n\\n\",pid);\n"+
	    "}\n";
	// A profile probe fires on every CPU every 10 ms and prints a 20-frame kernel stack for each
	// sample.
	Collapse("profile-10ms",action);
    }
 
    /***************************************************************************
     * Collapse the trace() statements. 
     * Insert the trace statement in vector after first element 
     * (first element of internal vector is the unique action, other are trace entries) 
     ***************************************************************************/
    private void Collapse(String probe, String action){
	// The action text is the key. Example: two plain FBT functions with no extra data and the same
	// predicate produce identical entry text, because probefunc is resolved at run time, so both
	// probes share one clause.
	if (actionlist.containsKey(action.intern())){
	    Vector flist = (Vector)actionlist.get(action);
	    flist.add(probe);
	} else {
	    Vector flist = new Vector();
	    flist.add(action);
	    flist.add(probe);
	    actionlist.put(action.intern(),flist);
	}
    }

    /**
     * Each vector holds the action plus at least one probe. Probes are joined with ",\n" (the last
     * one without a comma) and then the action follows. Clause order follows Hashtable
     * enumeration, not call order.
     */
    private void handleprobelist(){

	Enumeration e = actionlist.elements();
	while (e.hasMoreElements()){
	    Vector v = (Vector)e.nextElement();
	    String action = (String)v.elementAt(0);
	    String list ="";
	    for (int i=1; i<v.size()-1;i++){
		list += ((String)v.elementAt(i))+ ",\n";
	    }
	    list += ((String)v.elementAt(v.size()-1));
	    Dout(list);
	    Dout(action);
	}
    }


    //****************************************************************
    // Insert exit() statement in script, driven by the first script argument.
    //****************************************************************
    private void scripexit(){
	// $1 counts 100 ms ticks. The increment clause comes first in the program, so with $1 = 30 the
	// script exits on the tick where elapse reaches 31, about 3.1 s.
	Dout("");
	Dout("/* arg1 is number of 0.1 sec interval before exit */");
	Dout("BEGIN{elapse=0} ");
	Dout("profile:::tick-100ms{elapse++} ");
	Dout("profile:::tick-100ms/elapse>$1/{exit(0);} ");
	Dout("");
    }

    //****************************************************************
    private boolean filecontains(File f, String s){
	// Any read error returns false, so read_d treats an unreadable file as one that needs no pid
	// argument.
	String line=null;
	try{
	    BufferedReader in= new BufferedReader(new FileReader(f));
	    while ((line=in.readLine())!=null){
		if (line.indexOf(s)!=-1){
		    in.close();
		    return true;
		}
	    }
	    in.close();
	    return false;
	}catch (Exception e){
	    return false;
	}
    }
    
}
