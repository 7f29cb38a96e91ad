/*
 * Models one trace event, which can be a start, an end or a point. It is built from a tag, a delay
 * and optional details, and the schedule is supplied either at construction or when setattr runs.
 * setattr must run before gettime, getthr or getprobe return real values, because it fixes the
 * thread and the absolute time. It also regroups tags into async pairs such as strategy/biodone,
 * mutex, rw, timu and user async, and into thread-state and syscall events, then binds a probe.
 * The copy constructor builds the opposite end of a span, and match pairs an end with its start.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

class Event
{
    /**
     * These are the values of etype: START and END are paired by match, POINT stands alone, and
     * UNKNOWN stays until a constructor or setattr sets a type.
     */
    static int START = 1;
    static int END = 2;
    static int POINT = 3; // Point event
    static int UNKNOWN = 4;
    static int NOTHR = -1;
    /**
     * NOTIME and NOTHR mark fields that setattr has not filled yet; gettime and getthr print a
     * warning when they still hold them.
     */
    static long NOTIME = -1111;
    private String ntag; // New tag created here
    private String mtag; // initial Memonic tag to group event in color groups: all strategy_blknoXXXX in one color
    String schedstr ;
    Schedule sched ; // Schedule from packet or from point
    long delta;
    MPI_Details mpidetails = null;
    private int etype = UNKNOWN; // START,END,POINT
    private boolean async = false;
    private boolean sampled = false;
    private boolean issyscall = false;
    long time = NOTIME;    // time when event started
    int thr = NOTHR;       // thr that executes the event
    ProbeInfo probe = null;
    int slevel = 0;        // stack level for GUI 
    /**
     * mpidetails is never null after construction, because a missing argument is replaced by an
     * empty MPI_Details, so setattr can call its has* tests directly.
     */
    Event(String tag, String s, long d, MPI_Details m, int t)
    {
	schedstr = s; delta = d; etype =  t;
	ntag = tag; mtag = tag;
	if (m != null) { mpidetails = m;}
	else { mpidetails = new MPI_Details();}
    }
    
    Event(String tag, Schedule s, long d, MPI_Details m, int t)
    {
        this(tag, "", d, m, t);
        sched = s;
    }
    
    /**
     * END flips to START, and START, POINT or UNKNOWN flip to END, with the time moved by d to the
     * far side: an END at 500 with d=100 gives a START at 400, and a START at 500 gives an END at
     * 600. The copy shares mpidetails with e.
     */
    Event(Event e, long d)
    {// creates dummy event for sched close
	ntag = e.ntag; mtag = e.mtag; schedstr = e.schedstr; sched = e.sched; 
	delta = e.delta; mpidetails = e.mpidetails;
	etype = (e.etype == END) ? START :  END;
	async = e.async;
	sampled = e.sampled;
	issyscall = e.issyscall;
	if (etype == START) { time = e.time - d; }
	else { time = e.time + d; }
	thr = e.thr;
	probe = e.probe;
    }
    
    boolean setattr(TNFinfo tnf) {
        return setattr(this.sched, tnf);
    }
    
    /**
     * The time is the schedule base plus the delta, for example 1000 + 25 = 1025. The tag branches
     * below are tried in order and only the first match applies.
     */
    boolean setattr(Schedule schedule, TNFinfo tnf)
    { // set attributes of el event
        this.sched = schedule;
	thr = sched.thread;   
	time = sched.time_base + delta;
	mpidetails.pid = sched.pid;
	if(sched.hascpuid() && !mpidetails.hascpuid()) mpidetails.cpuid = sched.cpuid;
             // Only the strategy and biodone branches require both addr and blk.
             boolean maybestrat = mpidetails.hasaddr() && mpidetails.hasblk();
             if(  maybestrat && ntag.indexOf("strategy")!=-1 )
                { async = true;
                  etype = START;
                  if(ntag.startsWith("bdev_")) 
                     ntag = ntag.substring("bdev_".length());
                  // Appending hex1 to both tags keeps each hex1 value in its own color group and
                  // probe.
                  if(mpidetails.hashex1()) ntag += mpidetails.hex1;
                  mtag = "strategy";
                  if(mpidetails.hashex1()) mtag += mpidetails.hex1;
                }
             else if( maybestrat && ntag.startsWith("biodone"))
                { async = true;
                  etype = END;
                  if(mpidetails.hashex1()) ntag += mpidetails.hex1;
                  mtag = "strategy";
                  if(mpidetails.hashex1()) mtag += mpidetails.hex1;
                }
             else if( ntag.startsWith("async_") && mpidetails.hashex1())
                { async = true;
                  ntag = ntag.substring("async_".length());
                  mtag = "async";
                }
             else if( ntag.startsWith("mutex_enter") && mpidetails.hasaddr() )
                { async = true; 
                  etype = START;
                  ntag = "mutex";
                  mtag = "mutex";
                }
             else if( ntag.startsWith("mutex_exit") && mpidetails.hasaddr())
                { async = true;  
                  etype = END;
                  ntag = "mutex";
                  mtag = "mutex";
                }
             else if( ntag.startsWith("rw_enter") && mpidetails.hasaddr())
                { async = true; 
                  etype = START;
                  ntag = "rw";
                  mtag = "rw";
                }
             else if( ntag.startsWith("rw_exit") && mpidetails.hasaddr())
                { async = true;  
                  etype = END;
                  ntag = "rw";
                  mtag = "rw";
                }
             else if(ntag.equals("thread_state"))
                { 
                  // State 0 or 1 with an addr ends offcpu on the thread named by addr. State 6 or
                  // 7 starts offcpu on the current thread. Any other state with an addr becomes a
                  // point on that thread. Without a step, nothing changes.
                  if(mpidetails.hasstep())
                     { int state = mpidetails.step;
                       if ( (state==0 || state==1) 
                            && mpidetails.hasaddr())
                          { thr = (int)mpidetails.addr;
                            ntag = "offcpu";
                            mtag = "tread_state";
                            etype = END;
                           }
                       else
                          if( (state==6 ||  state==7)) 
                             { ntag = "offcpu";
                               mtag = "tread_state";
                               etype = START;
                             }
                       else
                          if( mpidetails.hasaddr())
                              { thr = (int)mpidetails.addr;
                                etype = POINT;}
                      }
                }                                
             else if(ntag.equals("syscall"))
                         { issyscall = true;
                           // The call name replaces the tag only on a START that carries a
                           // message, so end events keep the tag "syscall".
                           if(etype==START && mpidetails.hasmsg()) ntag=Sysnum.tocall(mpidetails.tag); 
                           mtag = "syscall";                                                
                         }
             else if(ntag.equals("aphysio"))
                { async = true; 
                  mtag = "strategy";
                }
             else if(ntag.equals("timu_dynt") && mpidetails.hashex2())
                 { String name = mpidetails.hex2;
                   ntag = TNFinfo.strip(name);
                   mtag = "timu";
                   if(name.endsWith("_start")) etype = START;
                   if(name.endsWith("_end"))   etype = END;
                 }
             else if(mpidetails.isuserasync())
                       { async = true;
                         if(mpidetails.usertypeIsBegin()) etype = START;
                         else if(mpidetails.usertypeIsEnd()) etype = END;
                         else Out.p(Out.MUST_SEE,"Unknown async-user type for " + mpidetails.msg);
                       }
	// A start fills an empty source and an end fills an empty dest with the thread. This runs
	// before the async rerouting below, so both record the thread from the schedule or from
	// thread_state.
	if(async && etype == START) 
	   { if(!mpidetails.hassource()) mpidetails.source = thr;
	   }
	if(async && etype == END) 
	   { if(!mpidetails.hasdest()) mpidetails.dest = thr;
	   }
	// Async events move to the device thread named by ctxt. Without ctxt they move to the shared
	// async thread, unless all_async is set. thr must then be a valid index into thr_is_async.
	if(async)
	   { if(mpidetails.hasctxt())
                 { thr = tnf.tid_2_thr("dev" + mpidetails.ctxt); }
	     else
	        { if(!tnf.all_async) thr = tnf.thr_async; }
	     tnf.thr_is_async[thr] = true;    
	   }
	// must be one for every event
        if(mpidetails.isuserasync()) {
          // User async events are keyed by message, so the start and end of a pair get the same
          // probe; its name is then overwritten with ntag.
          probe = ProbeInfo.getOrCreateProbeFromTag(mpidetails.msg);
          probe.name = ntag;
        } else {
          probe = ProbeInfo.getOrCreateProbeFromTag(ntag);
        }
        return true;
    }

    /**
     * e is the candidate start, and this method may only be called on an end. For an async end, e
     * must be an async start. It matches when the user-async messages are equal; otherwise mtag
     * must be equal and strategy compares blk and addr, async compares hex1, and mutex or rw
     * compare addr. For a non-async end, a syscall matches any syscall, and anything else needs
     * the same probe object.
     */
    boolean match(Event e) { // returns true if match
    // states that event matches the TREF event
    if(!isend()) { Out.p(Out.MUST_SEE,"match should be applied to end event"); return false; }
    if(isasyncend())
      { Event e1 = e; Event e2 = this; // compare e1 with this
        if(e1 == null) { Out.p(Out.SHOULD_SEE,"e1 is null"); return false;}
        if(!e1.isasyncstart()) { return false;}
        // so both are async
        if(mpidetails.isuserasync() && mpidetails.msg.compareTo(e1.mpidetails.msg)==0) 
              return true;
        if(!mtag.equals(e1.mtag)) return false;
        if( mtag.startsWith("strategy")) 
           return (e1.mpidetails.blk == e2.mpidetails.blk && e1.mpidetails.addr == e2.mpidetails.addr);
        if( mtag.equals("async") )
           {
           if( e1.mpidetails.hashex1() && e2.mpidetails.hashex1())
              return e1.mpidetails.hex1.equals(e2.mpidetails.hex1);
	   else 
	      return false;
           }
        if( mtag.equals("mutex") || mtag.equals("rw")  ) {
          if( e1.mpidetails.hasaddr() && e2.mpidetails.hasaddr())
              return e1.mpidetails.addr == e2.mpidetails.addr;
            else return false;
        }
        return false;
      }
    else { // non async events
	   if(issyscall) { return e.issyscall; } 
	   else return probe == e.probe;
	 }
   }

    boolean isasyncend()
    { if(async && etype == END) return true;
      else return false;}
    
    boolean isasyncstart() { 
	if(async && etype == START) return true;
	else return false;
    }
    boolean isstart() { 
	if(etype == START) return true;
	else return false;
    }
    boolean isend() { 
	if(etype == END) return true;
	else return false;
    }
    boolean ispoint() { 
	if(etype == POINT) return true;
	else return false;
    }

    boolean issampled() { return sampled;}

    long gettime() 
    {
	if(time == NOTIME) Out.p(Out.SHOULD_SEE,"Problem with event handling NOTIME");
	return time;	
    }
        
    int getthr() 
    {
	if(thr == NOTHR) Out.p(Out.SHOULD_SEE,"Problem with event handling NOTHR");
	return thr;
    }
                    
    ProbeInfo getprobe() {
	if(probe == null) Out.p(Out.SHOULD_SEE,"Problem with event handling no probe");
	return probe;       
    }
    
    MPI_Details getmpidetails() { return mpidetails; }
    
    /**
     * e2's details are merged into this event's own object, which copies made by the copy
     * constructor share, and that object is returned.
     */
    MPI_Details mergempi(Event e2) 
    { getmpidetails().merge(e2.getmpidetails()); return getmpidetails(); }
}
