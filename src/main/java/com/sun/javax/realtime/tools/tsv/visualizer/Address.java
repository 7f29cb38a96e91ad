package com.sun.javax.realtime.tools.tsv.visualizer;

import java.util.Iterator;
import java.util.TreeSet;

// this code is likely very inefficient 
class Address {

  // The ctor. Find the ProfiledFunc this address belongs to.
  Address(long addr, TreeSet fset) {
    value = addr;
    func = findfunc(fset);
  }
  
  ProfiledFunc getFunc() {
    return func;
  }
  
  private ProfiledFunc findfunc(TreeSet fset) {
    // first check the functions near this address
    f1.end_addr = value-1;
    f2.end_addr = value+1000;
    // The probe bounds f1 and f2 get end_addr set just below the address and 1000 above it, so the
    // nearby functions in that window are checked before falling back to a full scan.
    Iterator it = fset.subSet(f1,f2).iterator();
    while (it.hasNext()) {
      ProfiledFunc f = (ProfiledFunc) it.next();
      if (value >= f.beg_addr && value <= f.end_addr) {
        return f;
      }
    }
    // no? Look at all functions then.
    it = fset.iterator();
    while (it.hasNext()) {
      ProfiledFunc f = (ProfiledFunc) it.next();
      if (value >= f.beg_addr && value <= f.end_addr) {
        return f;
      }
    }
    // Neither scan matched, so the shared unknown marker is returned; callers compare against it,
    // never against null.
    return ProfiledFunc.unknown;
  }

  private long value;
  private ProfiledFunc func; 
  /**
   * These are search keys reused on every lookup; only their end_addr is ever changed.
   */
  private ProfiledFunc f1 = new ProfiledFunc("f1",0,0);
  private ProfiledFunc f2 = new ProfiledFunc("f2",0,0);
}
