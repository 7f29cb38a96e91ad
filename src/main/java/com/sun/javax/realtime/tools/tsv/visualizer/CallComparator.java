package com.sun.javax.realtime.tools.tsv.visualizer;

import java.util.Comparator;

class CallComparator implements Comparator {
  public int compare(Object c1, Object c2) {
    // used to order subroutine calls by the tstart time.
    double tdiff = ((SubrCall)c1).tstart -((SubrCall)c2).tstart;
    if (tdiff > 0) {
      return 1;
    } else if (tdiff < 0) {
      return -1;
    }
    // same start time and level: return 1 so identical calls are kept
    int cmp = ((SubrCall)c1).level - ((SubrCall)c2).level;
    // Returning 1 on a tie makes compare(a,a) nonzero, so TreeSet contains and remove never find a
    // call.
    if (cmp == 0) {
      return 1;
    }
    return cmp;
  } 
}
