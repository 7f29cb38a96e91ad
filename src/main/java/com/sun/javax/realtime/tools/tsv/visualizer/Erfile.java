package com.sun.javax.realtime.tools.tsv.visualizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

class Erfile {

  /**
   * Shared by every Erfile. Each constructor replaces it, and dump_lohfile tests identity against
   * whichever instance find_which_func2 stored.
   */
  private static ProfiledFunc unknown;
  private HashMap address_map = new HashMap(1000); // Map<String , Address>
  private HashMap functions_map = new HashMap(1000); // Map<String , ProfiledFunc>

  public Erfile() {
    unknown = new ProfiledFunc("unknown", 0, 0);
    // segments and the zero time belong to one experiment
    AllSegments.clear();
    currentSegment = null;
    tstamp0 = -1;
  }

  /**
   * Orders functions by end address only. find_which_func2 depends on this order to walk the
   * functions once while the addresses ascend.
   */
  class function_comparator implements Comparator {

    public int compare(Object f1, Object f2) {
      // sort on end addr of function
      long diff = ((ProfiledFunc)f1).end_addr - ((ProfiledFunc)f2).end_addr;
      if (diff > 0) {
        return 1;
      }
      if (diff == 0) {
        return 0;
      }
      return -1;
    }
  }

  class address_comparator implements Comparator {

    public int compare(Object a1, Object a2) {
      // sort on addr address
      long diff = ((Address)a1).value - ((Address)a2).value;
      if (diff > 0) {
        return 1;
      }
      if (diff == 0) {
        return 0;
      }
      return -1;
    }
  }

  class ProfiledFunc {

    private String fname;
    private long beg_addr, end_addr;
    private int hit_index = 0;
    private boolean gothitp = false;
    private Segment sgmnt = null;

    ProfiledFunc(String fn, long addr1, long addr2) {
      fname = fn;
      beg_addr = addr1;
      end_addr = addr2;
      // The loh key is the hash of the name, so equal names always get equal keys. dump_lohfile
      // treats key 0 as "no index".
      hit_index = fname.hashCode();
    }

    long getbeg() {
      return beg_addr;
    }

    long getend() {
      return end_addr;
    }

    String getfname() {
      return fname;
    }

    boolean gothit() {
      return gothitp;
    }

    int gethit_index() {
      return hit_index;
    }

    void set_beg_end_addr(long addr1, long addr2) {
      beg_addr = addr1;
      end_addr = addr2;
    }

    /**
     * Addresses start out relative to their segment. Each call adds the base again, so it must run
     * only once per segment.
     */
    void adjustAddrOfSegment() {
      if (sgmnt != null) {
        beg_addr += sgmnt.baseAddr;
        end_addr += sgmnt.baseAddr;
        Out.p(Out.INFORMATIVE, "adjusting " + fname + " / " + sgmnt.name + " : " + beg_addr);
      } else {
        Out.p(Out.SHOULD_SEE, "sgmnt==null");
      }
    }

    int hit() {
      gothitp = true;
      return hit_index;
    }

    /**
     * Parses one of two line layouts. Any other layout leaves the name null, and the hashCode call
     * then throws.
     */
    ProfiledFunc(String line) {
      StringTokenizer st = new StringTokenizer(line);
      String token;
      if (line.startsWith("@0x")) {
        token = st.nextToken();
        beg_addr = hexString_value(token.substring(3));
        token = st.nextToken();
        token = st.nextToken();  // 0xaddr2
        // Lines without a 0x end address get all fields at -1 and a null name. The caller still
        // stores them, under the null key.
        if (!token.startsWith("0x")) {
          // this is weird function, quit ...
          beg_addr = -1;
          end_addr = -1;
          fname = null;
          hit_index = -1;
          return;
        } else {
          end_addr = hexString_value(token.substring(2));
        }
        token = st.nextToken();
        token = st.nextToken();
        token = st.nextToken();
        // some data files carry a ts- prefixed field
        if (token.startsWith("ts-")) {
          // After a ts- field the name is the fourth token that follows. After an o- field it is
          // the second. Otherwise the current token is used as the name.
          token = st.nextToken();
          token = st.nextToken();
          token = st.nextToken();
          token = st.nextToken();
        } else {
          if (token.startsWith("o-")) {
            token = st.nextToken();
            token = st.nextToken();
          } else {
            Out.p(Out.SHOULD_SEE, "Unknown er file format");
          }
        }
        fname = token;
        hit_index = fname.hashCode();
        // The function belongs to the most recent Segment line, so Segment lines must come before
        // their functions.
        if (currentSegment != null) {
          sgmnt = currentSegment;
          sgmnt.segmentFunctions.add(this);
        }
      } else {
        if (line.startsWith(":function")) {
          token = st.nextToken();
          token = st.nextToken();
          beg_addr = hexString_value(token.substring(2));
          token = st.nextToken(); // linked addr
          token = st.nextToken();
          end_addr = hexString_value(token.substring(2));
          // Adding the quote to the delimiters strips the quotes around the name. The new
          // delimiter set stays in force for later tokens.
          token = st.nextToken(" \"");
          fname = token;
          // No segments in :function format
          hit_index = fname.hashCode();
        } else {
          Out.p(Out.SHOULD_SEE, "Unknown er file format");
        }
      }
    }
  }
  /**
   * Static; each constructor empties it, so only the segments of the experiment being converted
   * are searched by name.
   */
  static Vector AllSegments = new Vector(5); // all segments
    static Segment currentSegment; // current segment in er_source file.( just created by constructor)
  class Segment {

    private String name;
    private long baseAddr = -1; // base addr
    private long tstamp;
    private Vector segmentFunctions = new Vector(100);
    // constructor
    Segment(String line) {
      StringTokenizer st = new StringTokenizer(line);
      String token;
      token = st.nextToken();
      token = st.nextToken();
      token = st.nextToken();
      token = st.nextToken();   // /disk/.../name.so
      name = token;
      if (st.hasMoreTokens()) {
        token = st.nextToken(); // is_rt=yes
        token = st.nextToken(); // red_zone=yes
      }

      // Registering here makes this segment the owner of the @0x functions that follow.
      AllSegments.add(this);
      currentSegment = this;
    }

    private void setBaseAddr(long baddr) {
      baseAddr = baddr;
    }

    private void setTimeStamp(long ts1) {
      tstamp = ts1;
    }

    private void adjustFunctions() {
      if (baseAddr == -1) {
        Out.p(Out.SHOULD_SEE, "Error in adjustFunctions");
      }
      Enumeration e = segmentFunctions.elements();
      while (e.hasMoreElements()) {
        ProfiledFunc f = (ProfiledFunc)e.nextElement();
        f.adjustAddrOfSegment();
      }
    }
  }

  static void SegmentSetBaseAddr(String line) {
    // set segment for segment with given line in er_source 
    StringTokenizer st = new StringTokenizer(line);
    String token;
    token = st.nextToken(); // loobj or mod_open
    token = st.nextToken(); // ts =
    // Splitting on the dot reads "sec.nsec" as two numbers. For example, "12.000000345" gives
    // 12*1000000000 + 345 = 12000000345 ns.
    token = st.nextToken(" ."); // sec.nsec   
    long ts1 = Long.parseLong(token);
    ts1 = 1000000000L * ts1;
    token = st.nextToken(); // nsec
    ts1 = ts1 + Long.parseLong(token);

    // The delimiters go back to whitespace so that dots in the module name do not split it.
    token = st.nextToken(" \t\n\r\f");  // mod_name

    String nm = token;
    token = st.nextToken();
    token = st.nextToken();
    token = st.nextToken();  // base addr
    // substring(2) drops the 0x prefix.
    long baddr = hexString_value(token.substring(2));
    Enumeration e = AllSegments.elements();
    while (e.hasMoreElements()) {
      Segment s = (Segment)e.nextElement();
      // Only the first segment with this name gets the base address.
      if (s.name.equals(nm)) {
        Out.p(Out.INFORMATIVE, "\nFound segment info for " + nm);
        s.setBaseAddr(baddr);
        s.setTimeStamp(ts1);
        s.adjustFunctions();
        return;
      }
    }
    // No matching segment name
    Out.p(Out.SHOULD_SEE, "Error: no match for segment " + nm);
  }
  // just cache for next method 
  private ProfiledFunc fx = null;  
  /**
   * Shared by all addresses of this Erfile and never reset, so resolution is a single forward
   * pass.
   */
  private Iterator itx = null;
  
  class Address {

    private long value;
    private ProfiledFunc func = null;

    //constructor
    Address(String a) {
      value = hexString_value(a);
      address_map.put(a, this);
    }

    ProfiledFunc get_func() {
      return func;
    }

    /**
     * Result is cached, so each address is resolved once. Calls must come in increasing address
     * order.
     */
    ProfiledFunc find_which_func2(TreeSet functions) { // should be called after whole er file processed
      // for every address we should find which function corresponds to such
      // address - We rely on order of addresses - if addresses are in 
      // increasing order then we traverse function table only one per all
      // addresses
      // helper to traverse all functions only once as address are in order 
      if (func != null) {
        return func;
      }

      // The first call creates the iterator and takes the first function.
      if (itx == null) {
        if (functions == null) {
          Out.p(Out.VERY_INFORMATIVE, "Strange: no functions");
        } else {
          itx = functions.iterator();
        }
        if (itx == null) {
          Out.p(Out.VERY_INFORMATIVE, "Strange: null functions iterator");
        } else {
          fx = itx.hasNext() ? (ProfiledFunc)itx.next() : null;
        }
      }

      if (fx == null) {
        func = unknown;
        return func;
      }

      // Skips functions that end before the address. The end is inclusive.
      while (fx != null && fx.getend() < value) {
        fx = itx.hasNext() ? (ProfiledFunc)itx.next() : null;
      }
      if (fx == null) {
        func = unknown;
        return func;
      } // end reached but still no hit

      // The address falls in a gap. Example: functions 0x100-0x1ff and 0x300-0x3ff; 0x250 stops at
      // the second one, is below 0x300, and becomes unknown.
      if (value < fx.getbeg()) {
        func = unknown;
        return func;
      }
      fx.hit(); // mark
      func = fx;
      return func;
    }
  }
 
  /**
   * Static, reset by each constructor: the first packet read in file order sets the zero point,
   * not the earliest packet.
   */
  private static long tstamp0 = -1;

  class PacketTstamp {

    protected double tstamp; // in seconds since the first packet
    protected int thread_id;
    private Vector addressv = new Vector(5);

    double get_tstamp() {
      return tstamp;
    }

    Vector getaddrv() {
      return addressv;
    }

    PacketTstamp(String line) {
      StringTokenizer st = new StringTokenizer(line);
      String token;
      token = st.nextToken(); // ns-time
      long tstamp_l = Long.parseLong(token);
      token = st.nextToken(); // tid:
      token = st.nextToken(" :");
      token = st.nextToken();
      thread_id = Integer.parseInt(token);
      token = st.nextToken();
      if (tstamp0 == -1) {
        tstamp0 = tstamp_l;
      }
      // Seconds since tstamp0. Example: 5000000000 ns with tstamp0 2000000000 gives 3.0.
      tstamp = 0.000000001 * (tstamp_l - tstamp0);
    }

    void put_addresses(String line) {
      StringTokenizer st = new StringTokenizer(line);
      String token;
      token = st.nextToken(); // address:
      while (st.hasMoreTokens()) {
        token = st.nextToken(); // val at address
        // Keyed without the 0x prefix, so a repeated address reuses one Address and its resolved
        // function.
        String addr = token.substring(2); // val
        if (address_map.containsKey(addr)) {
          addressv.add((Address)address_map.get(addr));
        } else {
          addressv.add(new Address(addr));
        }
      }
    }
  }
  // sort on timestamp
  private TreeSet sorted_packets = new TreeSet(new PacketTstamp_comparator());

  class PacketTstamp_comparator implements Comparator {

    public int compare(Object t1, Object t2) {
      // a negative result puts t1 before t2: by thread, then by time
      int bythread = Integer.compare(((PacketTstamp)t1).thread_id, ((PacketTstamp)t2).thread_id);
      return bythread != 0 ? bythread
              : Double.compare(((PacketTstamp)t1).tstamp, ((PacketTstamp)t2).tstamp);

    }
  }

  /**
   * Empty input gives 0. Example: "1f" gives 15 + 1*16 = 31. A non-hex character adds -1 times its
   * place value instead of failing.
   */
  static long hexString_value(String hex) {
    // conversion from hex val string to a number  
    long s = 0, base = 1;
    char[] chars = hex.toCharArray();
    for (int i = hex.length() - 1; i >= 0; i--) {
      s += base * Character.digit(chars[i], 16);
      base = base * 16; // next hex digits
    }
    return s;
  }

  /* Writes the loh file: a key table of the functions hit by any
     address, followed by one line per packet listing the indexes of
     the functions in its call stack. */

  public void dump_lohfile(PrintWriter lohfile) throws IOException {
    // called for converion 
    Out.p(Out.VERY_INFORMATIVE, "Creating loh file");
    // No real thread has this id, so the first packet always opens a callstacks section.
    int previous_thread_id = -100;
    String line;
    // step 1 sort functions
    Out.p(Out.INFORMATIVE, "Creating loh file...finding functions @ addresses");
    Out.p(Out.INFORMATIVE, "Got " + address_map.size() + " addresses and " +
        functions_map.size() + " functions");
    Iterator i;
    // Both sets must be sorted before step 3 can walk them in one pass.
    TreeSet sorted_functions =
            new TreeSet(new function_comparator()); // Set<ProfiledFunc>
    TreeSet sorted_addressed =
            new TreeSet(new address_comparator()); // Set<Address>
    i = functions_map.values().iterator();
    while (i.hasNext()) {
      ProfiledFunc p = (ProfiledFunc)i.next();
      sorted_functions.add(p);
    }

    Out.p(Out.VERY_INFORMATIVE, "Functions sorted");
    // step 2 sort addresses
    i = address_map.values().iterator();
    while (i.hasNext()) {
      Address a = (Address)i.next();
      sorted_addressed.add(a);
    }
    Out.p(Out.VERY_INFORMATIVE, "Addresses sorted");
    // step 3 for every address find corresponding function
    int count_addresses = 0;
    i = sorted_addressed.iterator();
    while (i.hasNext()) {
      count_addresses++;
      Address a = (Address)i.next();
      a.find_which_func2(sorted_functions);
      if (count_addresses % 1000 == 0) {
        Out.pnnl(Out.SHOULD_SEE, ".");
      }
    }
    Out.p(Out.VERY_INFORMATIVE, ".");
    // Key table: index and name of every function hit by some address
    Out.p(Out.VERY_INFORMATIVE, "Creating loh file... Processing keys");
    lohfile.println(" key to callstacks tref:"+tstamp0);
    Iterator it = sorted_functions.iterator();
    while (it.hasNext()) {
      ProfiledFunc ff = (ProfiledFunc)it.next();
      // Only functions that some address resolved to appear in the key table.
      if (ff.gothit()) {
        String s = ff.getfname();
        lohfile.println(ff.gethit_index() + " " + s);
      }
    }
    Iterator e = sorted_packets.iterator();
    while (e.hasNext())
    {
      PacketTstamp p = (PacketTstamp)e.next();
      // A header is written each time the thread differs from the previous packet.
      if (p.thread_id != previous_thread_id) {
        Out.p(Out.VERY_INFORMATIVE, "Creating loh file... found new callstacks");
        lohfile.println(" callstacks");
        previous_thread_id = p.thread_id;
        // new thread 
      }
      line = (float)p.get_tstamp() + " ";
      Vector v = p.getaddrv();
      // Walks the addresses of the packet from last to first.
      for (int kk = v.size() - 1; kk >= 0; kk--) {
        Address a = (Address)v.elementAt(kk);
        ProfiledFunc ff = a.get_func();
        if (ff == null) {
          Out.p(Out.SHOULD_SEE, "problem in dump_lohfile");
        } else {
          if (ff == unknown) {
            continue; // skip function hited addresses unknown
          }
          if (ff.gethit_index() == 0) /* strange case*/ { Out.p(Out.VERY_INFORMATIVE, "Strange, address hit this function, but function has no index " + ff.fname + " " + a.value);
          } else {
            line = line + ff.gethit_index() + " ";
            }
        }
      }
      lohfile.println(line);
    }

  }

  public void convert_er_to_loh(BufferedReader in)
  {
    try {
      PacketTstamp p = null;
      ProfiledFunc f = null;
      Segment sg = null;
      Out.p(Out.VERY_INFORMATIVE,
              "New experiment found, converting to loh ; can take a few minutes; ");
      Out.p(Out.VERY_INFORMATIVE, "one . per 1000 lines of er_export");
      String s;
      int count_lines = 0;
      while ((s = in.readLine()) != null) {
        count_lines++;
        // The tests are not exclusive, so a line can match several prefixes.
        if (s.startsWith("Segment")) {
          sg = new Segment(s);
        }
        if (s.startsWith(":function 0x") || s.startsWith("@0x")) {
          f = new ProfiledFunc(s);
          // A later function with the same name replaces the earlier one in this map. It stays in
          // its segment's list.
          functions_map.put(f.fname, f); // fname should be unique
        }
        if (s.startsWith("lo_obj")) {
          SegmentSetBaseAddr(s);
        }
        if (s.startsWith("mod_open")) {
          SegmentSetBaseAddr(s);
        }
        if (s.startsWith(":packet tstamp:")) {
          p = new PacketTstamp(s.substring(":packet tstamp:".length()));
          sorted_packets.add(p);
        }
        if (s.startsWith("  hrt:")) {
          p = new PacketTstamp(s.substring("  hrt:".length()));
          sorted_packets.add(p);
        }
        // Find addresses info
        if (s.startsWith(":address") || s.startsWith("    address")) {
          // Attaches to the most recent packet. An address line before any packet throws, and the
          // Exception handler ends the conversion.
          p.put_addresses(s);
        }
        if (count_lines % 1000 == 0) {
          Out.pnnl(Out.SHOULD_SEE, ".");
        }
      }
      Out.p(Out.VERY_INFORMATIVE, ".");
      Out.p(Out.VERY_INFORMATIVE, "Processing er_export done");
    } catch (IOException e) {
      Out.p(Out.SHOULD_SEE, "IO Error ");
      e.printStackTrace();
      System.err.println(">>>> Try to change -Xms -Xmx option to java ");
    } catch (Exception e) {
      Out.p(Out.SHOULD_SEE, "Exception ");
      e.printStackTrace();
    } catch (Error e) {
      Out.p(Out.SHOULD_SEE, "Error ");
      e.printStackTrace();
    }
  }
}
