/*
 * Orders ProfiledFunc objects by ascending end_addr.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.util.Comparator;

class function_comparator implements Comparator {
    
    public int compare(Object f1, Object f2) {
	long diff = ((ProfiledFunc)f1).end_addr - ((ProfiledFunc)f2).end_addr;

	// Only the sign of the difference is returned, so end_addr 10 against 4 gives +1.
	if (diff > 0) {
	    return +1;
	} else if (diff == 0) {
	    return 0;
	} else {
	    return -1;
	}
    }
}
