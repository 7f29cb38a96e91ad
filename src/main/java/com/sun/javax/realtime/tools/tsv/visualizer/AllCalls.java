package com.sun.javax.realtime.tools.tsv.visualizer;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
  * This class defines an object that holds as SubrCall objects
  *  and makes them available to the TNFinfo class for queries
  * The actual structure of the container is hidden from the
  *  outside.
  * Calls are saved in individual TreeSet's called <I>sorted_calls</I>. <br>
  * this class also maintains information on which SubrCall have 
  *  byte information on them: <I>callswithbytes</I>. <br>
  */

class AllCalls {

/** construct an instance
  * Calls can then be added to this instance by the <I>add</I> method.
  * Use the calls <I>calls_sub_iterator</I> method to get
  *  the iterator to retreive them.
  * @param ts boolean to indicate whether this object will be
  *  used in a time sampled environment or not:
  *  the difference is in the meaning of information returned by
  *  <I>calls_sub_iterator</I>
  * @param tnf the TNFinfo instance for which this AllCalls object
  *  is built
  */
  AllCalls(boolean ts, TNFinfo tnf) {
    time_sampled = ts;
    this.tnf = tnf;
    // The capacity is MAXTHREADS but the size starts at 0; per-thread sets are created on demand
    // in add.
    sorted_calls = new Vector(TNFinfo.MAXTHREADS); // each thread sorts it.
    ncalls = new int[TNFinfo.MAXTHREADS];
    callswithbytes = new TreeSet();
  }

  protected Object clone() {
    AllCalls ac = new AllCalls(time_sampled, tnf);
    // Each per-thread TreeSet is copied too, so adding or removing calls through either object
    // leaves the other as it was.
    ac.sorted_calls = (Vector) sorted_calls.clone();
    for (int i = 0; i < ac.sorted_calls.size(); i++)
      if (ac.sorted_calls.elementAt(i) != null)
        ac.sorted_calls.setElementAt(((TreeSet) ac.sorted_calls.elementAt(i)).clone(), i);
    ac.ncalls = ncalls.clone();
    ac.callswithbytes = (TreeSet)callswithbytes.clone();
    return ac;
  }

  /** Remove a call <I>c</I> from this object, for thread <I>thr</I>.
    * @param thr the thread id
    * @param c the subroutine call
    */
  protected void remove(int thr, SubrCall c) {
    // the comparator never reports equality, so look the call up by identity
    Iterator it = ((AbstractCollection)sorted_calls.elementAt(thr)).iterator();
    // This is a linear scan that removes only the first entry that is the very same object; absent
    // calls are ignored. Here thr must already have a set from add.
    while (it.hasNext()) {
      if (it.next() == c) {
        it.remove();
        break;
      }
    }
  }

  /** Add a call <I>c</I> to this object, for thread <I>thr</I>.
    * @param thr the thread id
    * @param c the subroutine call
    */
  protected void add(int thr, SubrCall c) {
    // check if thread or stack exceeded:
    if (thr >= TNFinfo.MAXTHREADS) {
      // The warning is printed once per instance; later calls for over-limit threads are dropped
      // silently.
      if (!msgprinted) {
        Out.p(Out.SHOULD_SEE,"Thread count exceeded; thr = "+thr+"; max = "+TNFinfo.MAXTHREADS);
        msgprinted = true;
      }
      return;
    }
    // A level equal to MAXLEV is still accepted; only deeper calls are dropped.
    if (c.level > TNFinfo.MAXLEV) {
      if (!msgprinted2) {
        Out.p(Out.SHOULD_SEE,"Max level exceeded; thr = "+thr+"; max = "+TNFinfo.MAXLEV);
        msgprinted2 = true;
      }
      return;
    }

    // Fill every index from the current size up to thr with an empty set ordered by
    // CallComparator, so elementAt(thr) exists.
    if ((thr >= sorted_calls.size()) || (sorted_calls.elementAt(thr) == null)) {
      for (int i=sorted_calls.size(); i<=thr; i++) {
        sorted_calls.add(i,new TreeSet(new CallComparator()));
      }
    }


    // check if the call has MPI info on it, keep track.
    if (c.hasMPIdetails()) {
      if (c.mpi.haspriority()) {
          String probe = c.probe.name;
          // putnext entries are keyed with hex1 and hex2 appended, so each distinct pair is
          // tracked as its own "putnext_<hex1>_<hex2>" entry.
          if (probe.equals("putnext")) {
              probe = c.probe.name+"_"+c.mpi.hex1+"_"+c.mpi.hex2;
          }
          if (!callswithbytes.contains(probe)) {
              callswithbytes.add(probe);
          }
      }
    }

    ((AbstractCollection)sorted_calls.elementAt(thr)).add(c);
    // ncalls counts every add, including calls the set may order anywhere.
    ncalls[thr]++;
    tnf.set_thr_stack_depth(c.level, thr);

  }

  /**
   * This counts thread slots, including empty ones created to reach the highest thread id seen.
   */
  protected int nthreads() {
    return sorted_calls.size();
  }

  /** Get an iterator to a set of Calls from this instance
    * @param thread The thread identifier
    * @param t1 start time of the time interval.
    * @param t2 end time of the time interval
    * @return if this object was built in time_sampled mode (ts=true)
    *  then <I>t1</I> and <I>t2</I> time sampling interval are
    *  respected, i.e. the returned sub-set of Calls intersect
    *  this time sampling interval. Otherwise all Calls of the
    *  thread are returned.
    */
  protected Iterator calls_sub_iterator(int thread, double t1, double t2) {
    // Returns null, not an empty iterator, for a thread with no calls; callers must check.
    if ( (thread < 0) || (thread >= sorted_calls.size()) || (sorted_calls.elementAt(thread) == null)) {
      return null;
    }

    if (time_sampled == false) {
      return ((TreeSet)sorted_calls.elementAt(thread)).iterator();
    }
    
    // An empty or inverted interval also yields null, but only in time sampled mode.
    if (t1 >= t2) {
      return null;
    }

    // t1 might be >, but is oke as it might intersec with a call 
    //  that started before this one.
    SubrCall c1 = new SubrCall(thread, 0, t1, t1, null);
    SubrCall c2 = new SubrCall(thread, thread, t2, t2, null);
    // This covers calls starting from t1 up to t2; calls starting before t1 are not included.
    Iterator it = ((SortedSet)sorted_calls.elementAt(thread)).subSet(c1,c2).iterator();
    if (it.hasNext()) {
      return it;
    }

    // there might be a call that started earlier that would intersect;
    //  return all calls after t1
    return ((SortedSet)sorted_calls.elementAt(thread)).tailSet(c1).iterator();
  }

  private int ncalls[];
  private Vector sorted_calls;

  // whether this Object is from time sampling or not:
  protected boolean time_sampled;

  // the callswithbytes keep track of all putters.
  protected TreeSet callswithbytes;
  private boolean msgprinted = false; // local flag for limit threads exceeded
  private boolean msgprinted2= false; // local flag for limit levels exceeded
  TNFinfo tnf;
}
