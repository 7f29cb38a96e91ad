/*
 * Holds a time span, storing the smaller bound in tleft whatever the argument order.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

class TrView {
    double tleft; 
    double tright; 

    TrView(double t0, double t1) {
	tleft = (t0 < t1)? t0 : t1;
	tright = (t0 < t1)? t1 : t0;
    }
}
