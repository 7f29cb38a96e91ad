package com.sun.javax.realtime.tools.tsv.visualizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class contains a mechanism for validation of Dtrace commands.
 */
class Dtl {
  // true if Dtl information has already been collected; set when the first
  //  instance of Dtl is created.
  static boolean done = false;
  static Vector syscallprobes = new Vector();
  static Vector fbtentryprobes = new Vector();
  static Vector fbtreturnprobes = new Vector();
  static boolean validate = true;
  static Hashtable bytetable = new Hashtable();
  
  static boolean ENTRY = true;
  static boolean RETURN = false;

  static boolean isuser = false;

  /** ctor. */
  Dtl() {
    // dtrace -l runs once per JVM; later instances reuse the static probe lists.
    if (done == false)
      lookupdtraceprobes();
    done = true;
  }
  
  /** call this when running dtrace on a user process.
   *  @param pid The pid of the process for which user probes will 
   *    be returned.
   */
  
  protected void douser(int pid) {
      // Turns validation off, so issyscall falls back to Sysnum and isfbt accepts any name.
      isuser = true;
      validate = false;
  }

  /**
    * @param func the systemcall name
    * @return true is validation is on and the systemcall name passed is valid
    *    to this machine's dtrace kernel.
    *    if validation is off: whether Sysnum knows the systemcall.
    */
  protected boolean issyscall(String func) {
    // An empty name always counts as valid.
    if (func.equals("")) return true;
    if (validate) {
      return syscallprobes.contains(func);
    } else {
      return Sysnum.issyscall(func);
    }
  }

  /**
   * The ENTRY parameter hides the static field; true checks entry probes, false checks return
   * probes.
   */
  protected boolean isfbt(String func, boolean ENTRY)  {
    if (func.equals("")) return true;
    if (validate) {
      if (ENTRY == true) {
        return fbtentryprobes.contains(func);
      } else {
        return fbtreturnprobes.contains(func);
      }
    } else {
        return true;
    }
  }

  /** run 'dtrace -l' to find out what kernel probes are active on
   *   this machine.
   */

  private void lookupdtraceprobes() {
    String[] cmd1 = new String[2];
    cmd1[0] = "dtrace"; cmd1[1] = "-l";
  
    String line = null;

    try {
      Out.p(Out.INFORMATIVE, "Running: dtrace -l");
      Process proc = Runtime.getRuntime().exec(cmd1);
      BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

      try {
      while ((line = in.readLine())!=null) {
        StringTokenizer st = new StringTokenizer (line);
        boolean fbt = false;
        boolean syscall = false;
        boolean entry = false;

        // Columns are ID, PROVIDER, MODULE, FUNCTION, NAME. Only fbt lines carry a module token,
        // so it is skipped only for them. Short lines are ignored.
        if (! st.hasMoreTokens()) continue;
      
        String token = st.nextToken();
        if (! st.hasMoreTokens()) continue;

        token = st.nextToken();
        if (token.equals("fbt")) {
          fbt = true;
        } else {
          fbt = false;
        }

        if (token.equals("syscall")) {
          syscall = true;
        } else {
          syscall = false;
        }

        if (! st.hasMoreTokens()) continue;

        if (fbt) token = st.nextToken(); // module
        if (! st.hasMoreTokens()) continue;

        token = st.nextToken();
        String func = token;
        if (! st.hasMoreTokens()) continue;

        token = st.nextToken();
        if (token.equals("entry")) {
          entry = true;
        } else {
          entry = false;
        }

        // Probes from other providers are not recorded.
        if (syscall) 
          syscallprobes.add(func);
        
        if (fbt && entry)
          fbtentryprobes.add(func);
 
        if (fbt && !entry)
          fbtreturnprobes.add(func);
      }
      } catch (Exception e) {
        Out.p(Out.SHOULD_SEE,"Problem parsing Dtrace -l, reading:\n"+line);
      }
      in.close();
      proc.waitFor();
      // A dtrace that lists no probe (e.g. run without privileges) cannot validate any name.
      if (syscallprobes.isEmpty() && fbtentryprobes.isEmpty()) {
        Out.p(Out.INFORMATIVE,"dtrace -l listed no probes; fbt probe validation off\n");
        validate = false;
      }
    } catch (Exception e) {
      // If exec fails before any line is read, dtrace is taken to be absent. In both cases
      // validation is turned off.
      if (line == null) {
        Out.p(Out.INFORMATIVE,"Is this a dtrace kernel; fbt probe validation off\n");
      } else {
        Out.p(Out.SHOULD_SEE,"Problem Reading dtrace -l; fbt probe validation off, reading:\n"+line);
      }
      validate = false;
    }
  }
}
