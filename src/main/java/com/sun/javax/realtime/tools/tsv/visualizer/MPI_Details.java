/*
 * Holds the optional fields parsed for one trace event. Every numeric field starts at the UNDEF
 * sentinel and every text field at UNDEFx, so each has...() test tells whether the event supplied
 * that field. merge copies in only the fields another record has set, so partial records can be
 * combined into one. getbytes reads the priority field as a byte count.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.util.Vector;

public class MPI_Details
{
  /**
   * Sentinel for unset numeric fields, so a real value equal to it reads as absent; the long
   * fields are compared with it after int-to-long widening.
   */
  final int       UNDEF = 0xBADCAFE;
  /**
   * Sentinel for unset strings; the has...() tests compare against it with equals.
   */
  final String   UNDEFx = "0xBADCAFE";
  final static int  BEGIN = 1;
  final static int  END   = 2;
  int  cpuid    = UNDEF;  // the cpuid
  int    pid    = UNDEF;  // the pid
  int   step    = UNDEF;  // step field
  int    tag    = UNDEF;  // tag field
  long   priority   = UNDEF;  // priority field
  long   source = UNDEF;  // source field
  long   dest   = UNDEF;  // dest field
  long   ctxt   = UNDEF;  // ctxt field
  long   blk    = UNDEF;  // blk field
  long   addr   = UNDEF;  // addr field
  long   alttim = UNDEF;  // alttim value
  long   timestamp = UNDEF;  // time stamp value
String   name = UNDEFx;  // name value
String   msg  = UNDEFx;  // msg field
String   fct  = UNDEFx;  // fct field
String   hex1 = UNDEFx;  // hex1 field
String   hex2 = UNDEFx;  // hex2 field
boolean userasync = false;
  /**
   * Holds BEGIN or END once set; the two usertype tests compare against those constants.
   */
  int   usertype  = UNDEF;  // BEGIN or END
  Vector callStack   = null; // callStack when event occured
  boolean   haspriority() {return priority   != UNDEF;}
  boolean   hassource() {return source   != UNDEF;}
  boolean   hasdest()   {return dest     != UNDEF;}
  boolean   hasmsg()    {return !(msg.equals(UNDEFx));}
  boolean   hasctxt()   {return ctxt     != UNDEF;}
  boolean   hasstep()   {return step     != UNDEF;}
  boolean    hastag()   {return tag      != UNDEF;}
  boolean    hascpuid() {return cpuid    != UNDEF;}
  boolean    haspid() {return pid    != UNDEF;}
  boolean   hasblk()    {return blk      != UNDEF;}
  boolean   hasaddr()    {return addr    != UNDEF;}
  boolean   hasalttim()    {return alttim!= UNDEF;}
  boolean   hastimestamp() {return timestamp!= UNDEF;}
  boolean   hashex1()    {return !(hex1.equals(UNDEFx));}
  boolean   hashex2()    {return !(hex2.equals(UNDEFx));}
  boolean   hasname()    {return !(name.equals(UNDEFx));}
  boolean   hasfct()    {return !(fct.equals(UNDEFx));}
  boolean   isuserasync() {return userasync; }
  boolean   usertypeIsBegin() { return usertype==BEGIN;}
  boolean   usertypeIsEnd()   { return usertype==END;}
  boolean hasCallStack () {return callStack != null; }
  /**
   * Overwrites a field only where other has a value, so values set here survive: a record with pid
   * 7 merged with one holding only msg keeps pid 7 and gains msg. userasync, usertype and
   * callStack are never copied.
   */
  public void merge(MPI_Details other)
  {
    if(other.cpuid != UNDEF) cpuid = other.cpuid;
    if(other.pid != UNDEF)     pid = other.pid;
    if(!(other.msg.equals(UNDEFx))) msg    = other.msg;
    if(other.step  != UNDEF) step  = other.step;
    if(other.priority  != UNDEF) priority = other.priority;
    if(other.source!= UNDEF)source = other.source;
    if(other.dest  != UNDEF)dest   = other.dest;
    if(other.ctxt  != UNDEF)ctxt   = other.ctxt;
    if(other.blk   != UNDEF)blk    = other.blk;
    if(other.addr   != UNDEF)addr  = other.addr;
    if(other.alttim   != UNDEF)alttim  = other.alttim;
    if(other.hex1!= UNDEFx)hex1    = other.hex1;
    if(other.hex2!= UNDEFx)hex2    = other.hex2;
    if(!(other.name.equals(UNDEFx)))name   = other.name;
    if(other.timestamp!= UNDEF)timestamp = other.timestamp;
  }
  /**
   * Returns priority as a byte count, or 0 when it is unset, so summing over calls that lack it
   * leaves the total unchanged.
   */
  public long getbytes()
  {
    if(priority == UNDEF) return 0;
    return priority;
  }
}
