/*
 * Starts the visualizer. It holds the process-wide CPU-view flag that other classes query, parses
 * the command-line options, creates the main JCallStackAnalyzer window, and loads a trace file
 * when one is named on the command line.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import javax.swing.UIManager;

public class ThreadSchedulingVisualizer {
    /**
     * Static and shared by every caller; the graphics and text panels choose bar heights and field
     * contents from it.
     */
    static boolean CPUView = false;
    public static boolean IsCPUView() {
        return CPUView;
    }
    
    public static void setCPUView(boolean b) {
        CPUView = b;
    }

    public static String VERSION_STRING = new String("2.0");
    public static JCallStackAnalyzer window;

    ThreadSchedulingVisualizer() {
        
    }
    
    /**
     * Prints the option summary and ends the process with status 0.
     */
    private static void usage() {
        Out.p(Out.SHOULD_SEE,"Usage: tsv  [-maxrec #] [-zoom #] [-nonorm] [file]");
        Out.p(Out.SHOULD_SEE,"");
        Out.p(Out.SHOULD_SEE,"\t-maxrec limits the number of record read from the input file (default 500000).");
        Out.p(Out.SHOULD_SEE,"\tif set too low, some threads may not show up; a warning is printed if limit");
        Out.p(Out.SHOULD_SEE,"\tis reached. 0 means read whole file.");
        Out.p(Out.SHOULD_SEE,"\t");
        Out.p(Out.SHOULD_SEE,"\t-zoom option specify the biggest zoom value for which the displayed");
        Out.p(Out.SHOULD_SEE,"\timage is precomputed. The memory requirement of the tool");
        Out.p(Out.SHOULD_SEE,"\tis proportional to this value. A value of 5 (default) requires 256MB of memory");
        Out.p(Out.SHOULD_SEE,"\tmax supported value is 10.");
        Out.p(Out.SHOULD_SEE,"\t");
        Out.p(Out.SHOULD_SEE,"\t-nonorm means that the time axis will not be adjusted; times will appear");
        Out.p(Out.SHOULD_SEE,"\tbased on gethrtime() data");
        Out.p(Out.SHOULD_SEE,"");
        System.exit(0);
    }

    public static void main(String[] args) {
        // Read limit, zoom limit, and no-normalisation flag passed to the window; kelf, tod and
        // hrt are not set by any option and reach readInputFile with these values.
        int mxr= 0;
        int mxz=5;
        boolean nn=false;
        String file = "";
        String kelf=null;
        String tod="0:0:0.0";
        long hrt = -1;
        boolean gotfile=false;
        
        // On failure the exception is ignored and the default look and feel stays.
        try {
	    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) { }
        
        
        // "-maxrec" and "-zoom" consume the next argument. Zoom is clamped to 3..20, so "-zoom 25"
        // gives 20 and "-zoom 1" gives 3. Any other argument starting with "-" prints usage and
        // exits; every other argument is taken as the file, and the last one wins.
        for (int i=0; i < args.length; i++) {
            if (args[i].equals("-maxrec")) { i++; mxr=Integer.parseInt(args[i]); } else
            if (args[i].equals("-zoom")) { i++; mxz=Integer.parseInt(args[i]);
            if (mxz < 3) mxz=3;
            if (mxz > 20) mxz=20;   } else
            if (args[i].equals("-nonorm")) { nn=true; } else               
                if (args[i].startsWith("-")) usage();
                else { file=args[i];gotfile=true; }     
        }
        
        window=new JCallStackAnalyzer(mxr, mxz, nn);
        Out.p(Out.SHOULD_SEE,"");
        Out.p(Out.SHOULD_SEE,"           Welcome to the Thread Scheduling Visualizer "+VERSION_STRING);
        Out.p(Out.SHOULD_SEE,"      Copyright 2009 Example Labs, Inc. All rights reserved.");
        Out.p(Out.SHOULD_SEE,"");
        Out.p(Out.SHOULD_SEE,"Based on original concept and initial implementation of Pat Sample.");
        Out.p(Out.SHOULD_SEE,"For updates see: http://realtime.example/");
        Out.p(Out.SHOULD_SEE,"");        
        // The window opens even without a file; a file is read only when one was given.
        if (!file.equals("")) window.readInputFile(file, kelf, tod, hrt);
    }

}
