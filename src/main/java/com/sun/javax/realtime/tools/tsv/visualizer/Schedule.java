/*
 * Interns schedules: getschedule returns the instance already stored in a static table for the
 * same time base, thread, cpu id and pid, or builds one whose constructor registers it there. The
 * shorter overloads pass NOCPUID and pid 0.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.util.Hashtable;

class Schedule {
     protected long time_base;
     protected int thread;
     protected int cpuid=TNFinfo.NOCPUID;
     protected int pid=0;

     private static Hashtable allschedules = new Hashtable();

     private Schedule(long tb,int thr, int c, int p) {
         String key = key(tb,thr,c,p);
     	time_base = tb;
     	thread = thr;
     	cpuid = c;
     	pid = p;
         // Registration happens here, so every instance built by getschedule is found by later
         // lookups with the same four values.
         allschedules.put(key,this);
     }

     private static String key(long tb, int thr, int c, int p) {
         return ""+tb+"-"+thr+"-"+c+"-"+p;
     }

     public static Schedule getschedule(long tb,int thr) {
     	return getschedule(tb,thr,TNFinfo.NOCPUID, 0);
     }

     public static Schedule getschedule(long tb, int thr, int c) {
     	return getschedule(tb,thr,c, 0);
     }

     public static Schedule getschedule(long tb, int thr, int c, int p) {
        String key = key(tb,thr,c,p);
     	if (allschedules.containsKey(key))
     	    return (Schedule) allschedules.get(key);
     	Schedule sc = new Schedule(tb,thr,c,p);
     	return sc;
        }

     protected boolean hascpuid() {
     	return cpuid!=TNFinfo.NOCPUID;
     }
}
