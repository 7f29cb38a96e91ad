/*
 * Turns trace probe events into timed subroutine-call intervals for display. Events are collected
 * in arrival order, and parse_event then annotates them and copies the accepted ones into a
 * time-ordered set. When any per-address Schedule records were registered, parse_event annotates
 * through them. process_event walks that set twice, giving each thread an EventMatching helper
 * that pairs start and end events, using a stack for sync starts and a list for async starts. The
 * first pass only adds synthetic partners for events left unpaired; the second pass walks the now
 * completed set and adds a SubrCall to tnf.allcalls for each pair, point event or leftover.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

class EventCollection {
    /**
     * contains Event's ... sorted by time
     */
    protected TreeSet sorted_events;
    /**
     * contains Event's ... in the order they were added
     */
    protected Vector  raw_events;
    private TNFinfo   tnf;
    /**
     * Stays null until put is first called; while null, parse_event annotates events without any
     * schedule lookup.
     */
    Hashtable         schedule_rec; // address to Schedule mapping

    EventCollection(final TNFinfo t) {
        raw_events    = new Vector(1000);
        sorted_events = new TreeSet(new EventComparator());
        schedule_rec  = null;
        tnf           = t;
    }

    /**
     * A repeated address replaces the Schedule stored earlier for it.
     */
    protected void put(final String addr, final Schedule sched) {
        if (schedule_rec == null) {
            schedule_rec = new Hashtable();
        }

        schedule_rec.put(addr, sched);
    }

    protected void add(final Event ev) {
        raw_events.add(ev);
    }

    /**
     * Call once after all adds: each call re-reads every raw event, and the sorted set never
     * treats two entries as equal, so a second call would add each accepted event again.
     */
    protected void parse_event() {
        final Enumeration e = raw_events.elements();
        Schedule          schedule;       // pick up parsedata

        while (e.hasMoreElements()) {

            // take a raw event
            final Event event = (Event) (e.nextElement());

            if (schedule_rec != null) { // we have scheduler probe records
                schedule = (Schedule) (schedule_rec.get(event.schedstr));

                // With scheduler records present, an event whose schedstr has no registered
                // Schedule is dropped, as is one that setattr rejects.
                if ((schedule != null) && event.setattr(schedule, tnf)) {
                    sorted_events.add(event);
                }
            } else {

                // annotate event, include it if accepted
                if (event.setattr(tnf)) {
                    sorted_events.add(event);
                }
            }
        }
    }

    // =================================================================
    class EventMatching {
        /**
         * stack holds one thread's open synchronous starts with the innermost on top; stratV holds
         * its open async starts in arrival order.
         */
        private Stack   stack;
        private Vector  stratV;
        /**
         * isbusy marks the async levels held by open async starts, indexed by the level stored in
         * each start's slevel.
         */
        private boolean isbusy[];
        /**
         * Per level, the span of time already covered by calls that adjustAsyncLevel placed on
         * that level.
         */
        private double  isbusy_start[], isbusy_end[];
        private boolean faulty_warned=false;
        EventMatching(int c) {
            isbusy=new boolean[c];
            isbusy_start = new double[c];
            isbusy_end = new double[c];
            // A start above the end makes each level's span empty, so the first call tested
            // against a level always fits it.
            for (int i=0;i<c;i++) {
            	isbusy_start[i] = 100000;
            	isbusy_end[i] = -100001;
            }
            stack  =new Stack();
            stratV = new Vector(50); // typical events overlapping
        }
        void pushEvent(final Event e) {
            // End and point events are ignored here; async starts take the lowest free async level
            // and wait in stratV, while sync starts take the current stack depth as their level.
            if (e.isasyncstart()) {    // first the event
            	e.slevel = getAsyncLevel();
            	stratV.add(e);

            } else if (e.isstart()) { // push only SYNC start
          // events onto stack,

            	if (stack.size() == 1)
            	{
            		// A lone offcpu start at the bottom of the stack is discarded before the push,
            		// so the new start gets level 0 instead of nesting under it.
            		Event ee = (Event) stack.peek();
            		if (ee.probe.name.equals("offcpu"))
            			ee=(Event) stack.pop();
            	}

            	e.slevel= stack.size();

            	// Fires at most once per matcher, the first time a start would sit at depth 100;
            	// Stack's iterator runs from the bottom, so the oldest 20 entries are listed.
            	if (!faulty_warned && e.slevel==100)
            	  {
            	    Out.p(Out.SHOULD_SEE,"Stack depth greater than 100 appears faulty");
						Out.p(Out.SHOULD_SEE,"Do start probes have matching ends ?");
						Out.p(Out.SHOULD_SEE,"Dumping first 20 elements of current stack");
						int faulty_count=0;
						for(Iterator it=stack.iterator(); it.hasNext()&&faulty_count<20;faulty_count++)
							{
								Out.p(Out.SHOULD_SEE,((Event)it.next()).probe.name);
				              }
						faulty_warned=true;
            	  }

            	stack.push(e);

            }
        } // pushEvent

        int eventLevel() {
            return stack.size(); // syncronously executing stack
        }

        /**
         * Takes the first pending async start that e matches, removes it and frees its level for
         * getAsyncLevel to reuse; returns null and logs when none matches.
         */
        Event asyncmatch(Event e) {
            Event asyncstart=null;
            final Iterator itx = stratV.iterator();

            while (itx.hasNext()) {
                asyncstart = (Event) itx.next();

                if (e.match(asyncstart)) {
    				    stratV.remove(asyncstart);
    			        isbusy[asyncstart.slevel]=false;
                    return asyncstart;
                }
            }

            Out.p(Out.INFORMATIVE, "Async not matched @ " + e.gettime() / 1e9);
            return null;
        }

        /**
         * Returning null on an empty stack is what ends the popping loop in process_event.
         */
        Event stackedEvent() {
            if (stack.empty()) {
                return null;
            } else {
                return (Event) (stack.pop());
            }
        }

        boolean stackcontainsmatchfor(final Event endevent) {
            if (stack == null) {
                return false;
            } else {
                // Searches a clone so the real stack keeps its open starts; process_event runs
                // this check before it pops anything.
                final Stack currentstack = (Stack) stack.clone();
                Event       startevent;

                while (!currentstack.empty()) {
                    startevent = (Event) (currentstack.pop());

                    if (endevent.match(startevent)) {
                        return true;
                    }
                }

                return false;
            }
        } // stack contains match matching event

        /**
         * Orders by thread number descending, then by time ascending; it never returns 0, so
         * distinct events with equal keys are both kept.
         */
        private class MyEventComparator implements Comparator {
            public int compare(Object c1,Object c2) {

              Event e1 = (Event) c1;
              Event e2 = (Event) c2;

              int thrdiff = e1.thr - e2.thr;

              if (thrdiff < 0)
               return 1;
              else if (thrdiff > 0)
                return -1;

              long tdiff = (e1.time - e2.time);


              if (tdiff > 0) // ascending order
                 return 1;
              else if (tdiff < 0)
                 return -1;
              else
               return 1; // all events are unique
            } // compare
        }

        Iterator remainingEvents() {
            /*
             * First close outstanding async events (freeing their levels),
             * then take the outstanding start events off the stack.
             * Returns the remaining events sorted by thread and time.
             */
            TreeSet remains = new TreeSet(new MyEventComparator());
            Iterator itx = stratV.iterator();
            Event asyncstart;
            while (itx.hasNext()) {
                asyncstart = (Event) itx.next();
                stratV.remove(asyncstart);
                isbusy[asyncstart.slevel]=false;
        	      // The iterator is rebuilt after each removal from stratV, so the loop runs until
        	      // stratV is empty; together with the stack loop this leaves the matcher holding
        	      // no open events.
        	      itx = stratV.iterator();
        	      remains.add(asyncstart);
            }
            Event startevent;
            while ( !stack.empty())
            	    {
               startevent = (Event) (stack.pop());
               remains.add(startevent);
            }
            return remains.iterator();
        } // remainingEvents

        /**
         * Packs calls first-fit: each level keeps one span from its earliest to its latest call,
         * and a call fits only if it lies wholly before or after that span. E.g. level 0 spanning
         * [1.0, 2.0] takes a call [2.5, 3.0] and grows to [1.0, 3.0]; a following call [1.5, 2.8]
         * overlaps that span and lands on level 1. Returns the array length when no level fits.
         */
        int adjustAsyncLevel(final SubrCall c) {
       		int size=Array.getLength(isbusy_start);
       		for( int i=0; i<size ; i++)
       		  {
       		    double t0 = c.tstart, t1 = c.tstop;
       		    // first level whose busy range does not overlap this call
       		    if (t0 > isbusy_end[i] ||
     		    t1 < isbusy_start[i] ) {
     		    isbusy_start[i]=Math.min(isbusy_start[i],t0);
     		    isbusy_end[i]=Math.max(isbusy_end[i],t1);
     			  return i;
     			}
       	    }
       		  return size;
        }

        /**
         * Returns the lowest free level and marks it taken; when all are taken, isbusy doubles and
         * index size, the first new slot, is used, while isbusy_start and isbusy_end keep their
         * length.
         */
        private int getAsyncLevel() {
            final int size = Array.getLength(isbusy);
            int       r    = size;

            for (int i = 0; i < size; i++) {
                if (!isbusy[i]) {
                    r = i;

                    break;
                }
            }

            if (r == size) {
				 // Enlarge array
        	      final boolean[] ib = new boolean[ 2* size];
        	      for (int j=0;j<size;j++) ib[j]=isbusy[j];
        	      isbusy=ib;
        	      Out.p(Out.INFORMATIVE,"isbusy resized "+Array.getLength(isbusy));

            }

            isbusy[r] = true;

            return r;
        }

    } // inner class EventMatching

	// =================================================================

    private class EventComparator implements Comparator {
     /**
      * Orders by time ascending; ties return 1, so two events at the same time are both kept
      * rather than merged.
      */
     public int compare(Object c1,Object c2) {
      Event e1 = (Event) c1;
      Event e2 = (Event) c2;
      long tdiff = (e1.time - e2.time);

      if (tdiff > 0) // ascending order
         return 1;
      else if (tdiff < 0)
           return -1;
      else
         return 1; // all events are unique
     } // compare
    }

    // =============================================================
    // EventCollection.process_event(..)
    // -process a set of Event's, by converting them to a list of SubrCall's
    // -Home of heuristics
    //
    // ============================================================
    protected void process_event(final int nthr) {

        // Length given to synthesized partner events and the span of each point call.
        final int     point_duration = 500; // 1/2 micro sec

        int       intervals = 0;

        // event matching class
        final EventMatching[] fif = new EventMatching[nthr];

        // allocate Event matching stack's for each
        // thread letting stack size be the maximum
        // nesting depth
        for (int thr = 0; thr < nthr; thr++) {
            // Matchers are indexed by getthr() and reused by both passes, relying on
            // remainingEvents to empty them between passes.
            fif[thr] = new EventMatching(TNFinfo.MAXLEV);
        }

        // Pass 0 only pairs events and then adds partners for whatever stayed unpaired; pass 1
        // repeats the walk over the enlarged set and emits the SubrCalls.
        for (int pass=0;pass<2;pass++)
          {

          long prevtime      =0;

        // Reset each pass, and pass 0 never increments it, so the maxrec limit and the final count
        // apply to pass 1 only.
        intervals = 0;

        // A fresh iterator lets pass 1 see the partner events that pass 0 added.
        Iterator it = sorted_events.iterator();

        while (it.hasNext()) {
            final Event event = (Event) (it.next());
            final int   thr   = event.getthr();
            long   time;

            if (event.isstart()) {
                fif[thr].pushEvent(event);
            }   // event is a start

            else if (event.ispoint()) {
                final Event pointevent = event;

                // make it nested at right level in zoom-display
                pointevent.slevel = fif[thr].eventLevel();
                time              = pointevent.gettime();

                // For SNO files each point is pushed to end at least point_duration after the
                // previous one: with prevtime 1000 and a point at 1200, time becomes 1500 and the
                // call spans 1000 to 1500. prevtime is shared by all threads.
                if (tnf.filetype == TNFinfo.SNO) {
                    time = (time > (prevtime + point_duration))
                               ? time
                               : (prevtime + point_duration);
                    prevtime = time;
                }


                if (pass==1)
                {

                final SubrCall c = new SubrCall(thr, pointevent.slevel,
                                                tnf.tl2d(time -
                                                         point_duration),
                                                tnf.tl2d(time),
                                                pointevent
                                                    .getmpidetails(),
                                                pointevent
                                                    .getprobe(),
                                                pointevent
                                                    .issampled());

                tnf.allcalls.add(thr, c);

                intervals++;
                 } //pass==1

            }      // point events
            else if (event.isasyncend()) {

                // Process Async event
                final Event asyncend   = event;
                // An unmatched async end gets a partner built from it with point_duration. Async
                // calls start at level 0; for threads flagged in thr_is_async, pass 1 reassigns
                // levels later.
                Event       asyncstart = fif[thr].asyncmatch(asyncend);

                if (asyncstart == null) {

                    asyncstart = new Event(asyncend, point_duration);
                }

                if (pass==1)
                {

                final SubrCall c = new SubrCall(thr, 0,
                                                tnf.tl2d(asyncstart
                                                    .gettime()),
                                                tnf.tl2d(asyncend
                                                    .gettime()),
                                                asyncstart.mergempi(asyncend),
                                                asyncstart.getprobe());

                tnf.allcalls.add(thr, c);

                intervals++;
                } //pass==1

            } else
            if (   // event is a end event
                event.isend()) {
                final Event endevent = event;
                Event       startevent;


                boolean endmatched = false;

                // no matching startevent on the stack of thread 'thr':
                // synthesize a short call ending at this event
                if (!fif[thr].stackcontainsmatchfor(endevent))
                    {
                        if (pass==1)
                        {
                      final Event st = new Event(event, point_duration);
                      final SubrCall c = new SubrCall(thr,
                                                fif[thr].eventLevel(),
                                                tnf.tl2d(st.gettime()),
                                                tnf.tl2d(event.gettime()),
                                                st.mergempi(event),st.getprobe(),st.issampled());
                      tnf.allcalls.add(thr, c);
                      intervals++;
                        }
                    // continue also skips the maxrec check for this event.
                    continue;
                }

                // Pops until the matching start is reached, closing each start popped on the way
                // at this end's time and at its own level, so unclosed inner calls end where the
                // outer one does.
                do {

                    // pop the stack till matching start
                    startevent = fif[thr].stackedEvent();

                    if (startevent == null) {
                        break;
                    }

                    endmatched = endevent.match(startevent);

                    if (pass==1)
                    {
                    final SubrCall c = new SubrCall(thr,
                                                    startevent.slevel,
                                                    tnf.tl2d(startevent.gettime()),
                                                    tnf.tl2d(endevent.gettime()),
                                                    startevent.mergempi(endevent),startevent.getprobe(),startevent.issampled());
                    tnf.allcalls.add(thr, c);
                    intervals++;
                    }
                } while (!(endmatched)); // end event matched with start
            } // end event

            // A maxrec of 0 means no limit.
            if ((tnf.maxrec != 0) && (intervals >= tnf.maxrec)) {
                break;
            }

        } // iterator is more
        Out.p(Out.INFORMATIVE,"file done closing outstanding events ");
      // Each matcher yields its leftovers, open async starts and then stacked starts, ordered by
      // thread descending and time ascending.
      for (int thr = 0; thr < nthr; thr++) {

    	  int close_outstanding_calls =0;
          Event prev=null,match=null;
          for (
    		Iterator itx = fif[thr].remainingEvents();
    		itx.hasNext();
    		)
              {
    			    final Event loner = (Event) itx.next();
    			    if (pass==1) // close with a call of close_duration usec
    		    {
    		    	final int close_duration= 20;
    			    Out.p(Out.SHOULD_SEE,"Strange, Closing outstanding start calls " + loner.
    					       getprobe().name +
    					       " @ "+tnf.tl2d(loner.gettime())
    					       );
    			    // In pass 1 each leftover becomes a call with a partner built from it using
    			    // close_duration * 1000; the leftover is the start when it is a start and the
    			    // end otherwise.
    			    Event event = new Event(loner, (close_duration) * 1000);
    			    Event startevent = (loner.isstart())?loner:event;
    			    Event endevent = (loner.isstart())?event:loner;
    			    final SubrCall c = new SubrCall(
    											    loner.thr, loner.slevel,
    											    tnf.tl2d(startevent.gettime()),
    											    tnf.tl2d(endevent.gettime()),
    											    loner.getmpidetails(),
    											    loner.getprobe());
    			    close_outstanding_calls++;
    			    tnf.allcalls.add(loner.thr, c);
    			    intervals++;
    		    }
			    else          // pass==0 close to nearest previous
			    {
		    	        Out.p(true,Out.INFORMATIVE,"Adding missing " + ((loner.isstart()) ? "end" : "start") +
		    			    " event matching " + loner.getprobe().name +
		    			    " @ "+tnf.tl2d(loner.gettime()));

		    	close_outstanding_calls++;
		    	// In pass 0 a leftover end gets a partner of length 1000. Leftover starts are
		    	// closed one behind, each getting its partner when the next start arrives. On the
		    	// same thread the partner ends just before that start: prev at 5000 and next at
		    	// 8000 give a length of 2999. Across threads the length is 10000.
		    	if (loner.isend())
		    	  {
		    	     Event  current = new Event(loner, 1000L);
	                 sorted_events.add(current);
	                }
		    	else if (prev == null) prev=loner;
		    	else
		    	  {
		    		if ( prev.thr != loner.thr)
		    			match=new Event(prev, 10000L);
		    		else
		    			match=new Event(prev, loner.time-1-prev.time);
		    		  sorted_events.add(match);
		   		  prev=loner;
		    	}
                 }
              } // itx.hasNext
         // The last start still held in prev has no later start to bound it, so it gets the fixed
         // 10000 length.
         if (pass==0 && prev!=null)
    	     {
    		   match=new Event(prev, 10000L);   //append to any outstanding
		      sorted_events.add(match);

    	    }

              if (pass==0)
              {
            	    if (close_outstanding_calls != 0)
            	      Out.p(Out.INFORMATIVE,"Added "+close_outstanding_calls + " calls for mismatched probes");
            	    Out.p(Out.SHOULD_SEE, "Done pass:1 thr:"+thr);

              }
              else
            	  if (pass==1)
             {
            	  if (close_outstanding_calls != 0)
            	    Out.p(Out.SHOULD_SEE,"Closed " + close_outstanding_calls + " start calls, thr:"+thr);
            	  if (tnf.thr_is_async[thr])
            	  {
            		// Over all of the thread's calls between the overall min and max times, levels
            		// are reassigned and calls that fit no level are removed; a thread with no
            		// calls skips straight to the next thread.
            		Iterator it1 = tnf.calls_sub_iterator(
        					thr, tnf.get_mintime(), tnf.get_maxtime()
        					);
            		// A thread without calls is skipped.
            		if (it1==null) continue;
            		while (it1.hasNext()) {
            			SubrCall c = (SubrCall) it1.next();
            			c.level = fif[thr].adjustAsyncLevel(c);
            			// adjustAsyncLevel returns MAXLEV when every level overlaps the call
            			if (c.level >= TNFinfo.MAXLEV)
            				{
            				  it1.remove();
            				}
            			else
            				tnf.set_thr_stack_depth(c.level,thr);

            		} //while
            	  } //is async
        } // pass==1
           }
    } // pass

    // Reports only the SubrCalls added in pass 1.
    Out.p(Out.VERY_INFORMATIVE,"Found " + intervals + " intervals ");
   } // process_event

}
