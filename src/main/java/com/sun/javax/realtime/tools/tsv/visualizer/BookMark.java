/*
 * Records a time, thread and level as one plain value.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

class BookMark { 
    BookMark(double t, int thr, int l) {
      time   = t;
      thread = thr; 
      level  = l; 
    }
    double time; 
    int thread;
    int level;
  }
