/*
 * Marker checked exception carrying nothing beyond what Exception provides.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

class ExitNonZeroException extends Exception {
	 private static final long serialVersionUID = 1L;
}
