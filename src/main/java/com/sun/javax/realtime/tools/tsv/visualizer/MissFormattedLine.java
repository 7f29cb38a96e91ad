/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

class MissFormattedLine extends Exception
{
  MissFormattedLine() { super();}
}
