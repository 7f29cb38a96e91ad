package com.sun.javax.realtime.tools.tsv.visualizer;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.TreeSet;

// this class holds the function information read from the symbol table

class Elf {
  public Elf(BufferedReader in) { // constructor
    String line = null;
    try {
    while ((line = in.readLine()) != null) {
      // just parse the FUNC lines, e.g.:
      //         [3]    0x002cf5f4     32 FUNC GLOB D    0 .bss        editfldthr_entry
      if (line.indexOf("FUNC") != -1) {
        try {
	  ProfiledFunc f = new ProfiledFunc(line);
	  functionSet.add(f);
	} catch (MissFormattedLine e) {
	  Out.p(Out.VERY_INFORMATIVE,"Elf got unrecognized line:"+line);
	}
      }
    }
    } catch (Exception e) {
      Out.p(Out.SHOULD_SEE,"Exception reading Elf; lately reading \n"+line);
    }
  }

  // function to get a function's name for address a
  String addr2fname(long addr) {
    Long laddr = new Long(addr); 
    Address a; 
    
    // Each distinct address is resolved once; unresolved ones are cached too, so repeats skip the
    // scans.
    if (!address_map.containsKey(laddr)) {
      // address not in the HashMap;
      // new Address from address and document in HashMap.
      a = new Address(addr, functionSet);
      address_map.put(laddr, a);
    } else {
       a = (Address)address_map.get(laddr);
    }
    
    // return the function name
    if (a.getFunc() != ProfiledFunc.unknown) {
      return a.getFunc().fname;
    } else {
      // Unresolved addresses return this exact literal.
      return "unkown";
    }
  }

  /**
   * The cache is never cleared and grows by one entry per distinct address.
   */
  private HashMap address_map = new HashMap(1000); 
  private TreeSet functionSet = new TreeSet(new function_comparator()); 
    
}
