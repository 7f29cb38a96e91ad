/*
 * Static message sink with numeric importance levels. A message is shown only when its level is at
 * least level, which defaults to VERY_INFORMATIVE. It goes to the window's text area when
 * ThreadSchedulingVisualizer.window exists, and otherwise to standard output. MUST_SEE messages
 * are also echoed to standard output. The adaptive p overload demotes a run of repeated same-level
 * messages, and the plain p ends such a run. pnnl appends without a newline and wraps by tracking
 * column.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import javax.swing.JTextArea;

public class Out {
    // ordered by increasing level
    static final int VERY_VERBOSE =0;
    static final int VERBOSE=1;
    static final int INFORMATIVE=2;
    static final int VERY_INFORMATIVE=3;
    static final int SHOULD_SEE=8;
    static final int MUST_SEE=9;

    static int level = Out.VERY_INFORMATIVE;

    /**
     * Characters written since the last newline in the text area. display resets it and pnnl
     * advances it.
     */
    static int column=0;
    /**
     * Run state for adaptive p: length of the current run, the level that started it, and the
     * level its messages are currently shown at.
     */
    static int adapt_count=0;
    static int adapt_level=0;
    static int adapted_level=level;

    static void scrolldownwithtext(JTextArea ta) {
        try {
            // Moving the caret to the end scrolls the area to the newest text. Any exception is
            // ignored.
            ta.setCaretPosition(ta.getText().length());
        } catch (Exception e) {}
    }


    static void p (boolean adapt, int lev, String s) {
        // A new run starts when adapt is false, the level changes, or a plain p has reset the
        // count to zero.
        if (!adapt || (adapt_level!=lev)||(adapt_count == 0)) {
            adapt_count=1;
            adapt_level=lev;
            adapted_level=lev;
            display(adapted_level,s);
        } else {
            adapt_count++;
            if (adapt_count > 2) {
                // True when count and count+1 have different ceil(log10), which happens at powers
                // of ten. For example, at count 10 the two values are 1 and 2. Each such point
                // prints a summary and lowers the shown level by one, so long runs can drop below
                // level and stop appearing.
                if(Math.ceil(Math.log(1.0*adapt_count)/Math.log(10))!=Math.ceil(Math.log(1.0*adapt_count+1)/Math.log(10))) {
                    adapted_level--; // less important as count grows
                    display(Out.SHOULD_SEE,"Got "+adapt_count+" messages as in: "+s);
                }
            }
            display(adapted_level,s);
        }
    }

    static void p (int lev, String s) {
        // Resetting the count makes the next adaptive call start a fresh run.
        adapt_count=0;
        display(lev,s);
    }

    private static void display(int lev, String s) {
        if( lev >= level) {
            if( ThreadSchedulingVisualizer.window != null) {
                JTextArea ta = ThreadSchedulingVisualizer.window.scrolltext;
                ta.append(s+"\n");
                column=0;
                scrolldownwithtext(ta);
                if (lev >= Out.MUST_SEE) {
                    System.out.println(s);
                }
            } else {
                System.out.println(s);
            }
        }
    }
    static void pnnl(int lev, String s) {
        if( lev >= level) {
            if( ThreadSchedulingVisualizer.window != null) {
                JTextArea ta = ThreadSchedulingVisualizer.window.scrolltext;
                ta.append(s);
                column+=s.length();
                // The whole string is appended before this check, so one line can run past 80
                // characters before the break.
                if(column > 80) {
                    ta.append("\n");
                    scrolldownwithtext(ta);
                    column=0;
                }
            } else {
                System.out.print(s);
            }
        }
    }

}
