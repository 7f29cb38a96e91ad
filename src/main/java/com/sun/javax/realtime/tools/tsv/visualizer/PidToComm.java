/*
 * Static table from process id to command name. pidcomm adds or replaces an entry, and getcomm
 * returns the name or an empty string when the id is unknown.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.util.Hashtable;

class PidToComm {
    private static Hashtable pid2comm = new Hashtable();

    public static void pidcomm(int pid, String comm) {
        pid2comm.put(new Integer(pid),comm);
    }

    public static String getcomm(int pid) {
        String s =  (String)pid2comm.get(new Integer(pid));
        if (s==null) {
            return "";
        }
        return s;
    }
}
