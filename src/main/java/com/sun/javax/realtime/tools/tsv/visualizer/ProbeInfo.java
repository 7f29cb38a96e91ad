/*
 * Registry of named probes that also decides the color each probe is drawn with. Probes are stored
 * in static tables by name and, optionally, by integer key. nprobes counts every construction.
 * gen_probes_colors gives each probe a random color and grey and fills the threadcolor and
 * threadgrey maps, keyed by a thread token taken from the probe's name. The static color_table
 * mode, chosen by the setTable methods, then decides whether getColor uses those maps, the probe's
 * own slot, the priority table or the CPU table. markMPI writes its colors into the probe slots,
 * and gen_probes_colors overwrites those same slots, so markMPI must run after it for its colors
 * to stick.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

public class ProbeInfo
{
    String name;
    private int priority;
    private int cpu;
    /**
     * Indexed by the table constants. Only the DEFAULT_COLORS and GREY_COLORS slots are written.
     */
    private Color[] color;
    /**
     * Seed for the Random used by gen_probes_colors and initcpuColors. gen_new_probes_colors steps
     * it as seed*73 mod 1789, so 1234 becomes 632.
     */
    private  static int color_seed=1234;
    /**
     * Counts constructions, not distinct names, and clearHashTables does not reset it.
     */
    private  static int nprobes=0;
    private  final static int DEFAULT_COLORS=0;
    private  final static int GREY_COLORS=2;
    private  final static int PRIORITY_COLORS=3;
    private  final static int CPU_COLORS=4;
    /**
     * Current coloring mode, read by getColor on every call. The default is priority coloring.
     */
    private  static int color_table=PRIORITY_COLORS;
    private  static Color nocolor = Color.black;
    /**
     * Name to probe. keytonames maps an integer key to a name, and threadcolor and threadgrey map
     * a thread token to a color.
     */
    private static Hashtable allprobes = new Hashtable();
    private static Hashtable keytonames = new Hashtable();
    private static Hashtable   threadcolor = new Hashtable();
    private static Hashtable   threadgrey = new Hashtable();
    /**
     * These three tables are built lazily by the first constructor call and never rebuilt.
     */
    private static Hashtable specialColors = null;
    private static Hashtable priorityColors = null;
    private static Hashtable cpuColors = null;
    /**
     * Probe count and seed at the last gen_probes_colors run, compared by maybe_gen_probes_colors.
     */
    private static int saved_nbrobes;
    private static int saved_color_seed;

    /**
     * Replaces only the four lookup maps. nprobes, the seed and the lazily built color tables are
     * kept.
     */
    public static void clearHashTables() {
        allprobes = new Hashtable();
        keytonames = new Hashtable();
        threadcolor = new Hashtable();
        threadgrey = new Hashtable();
    }

    ProbeInfo(String n) {
        // make sure color tables are initialized
        if (specialColors == null) {
            initspecialColors();
        }
        if (priorityColors == null) {
            initpriorityColors();
        }
        if (cpuColors == null) {
            initcpuColors();
        }

        name=n;
        color = new Color[4];
        Out.p(Out.INFORMATIVE," creating "+name);

        // A probe with the same name replaces the earlier one in the table, but nprobes still
        // grows.
        allprobes.put(name,this);
        nprobes++;
    }

    ProbeInfo(String n,int key) {
        this(n);
        // A later probe constructed with the same key takes over this key.
        keytonames.put(new Integer(key),n);
    }

    public static ProbeInfo getOrCreateProbeFromStringKey(String name,int key) {
        // reuse the existing probe only when name and key refer to the same one
        if (allprobes.containsKey(name)) {
            ProbeInfo pname = FindProbe(name);
            ProbeInfo pkey= FindProbeFromKey(key);
            if (pname==pkey) {
                return pname;
            }
        }
        ProbeInfo pi =  new ProbeInfo(name,key);
        return pi;
    }

    public static ProbeInfo getOrCreateProbeFromPriority(String tag) {
        if (tag==null) {
            return null;
        }
        ProbeInfo pi;
        if (allprobes.containsKey(tag)) {
            pi = (ProbeInfo)allprobes.get(tag);
        } else {
            pi =  new ProbeInfo(tag);
        }
        // The tag must be a decimal integer, otherwise parseInt throws. The priority is re-parsed
        // even for an existing probe.
        pi.priority = Integer.parseInt(tag);
        return pi;
    }

    public static ProbeInfo getOrCreateProbeFromTag(String tag) {
        if (tag==null) {
            return null;
        }
        ProbeInfo pi;
        if (allprobes.containsKey(tag)) {
            pi = (ProbeInfo)allprobes.get(tag);
        } else {
            pi =  new ProbeInfo(tag);
        }
        return pi;
    }

    public static ProbeInfo FindProbeFromKey(int key) {
        // An unknown key gives a null name, which FindProbe turns into null.
        String s =  (String)keytonames.get(new Integer(key));
        return FindProbe(s);
    }

    public static ProbeInfo FindProbe(String name) {
        if (name==null) {
            return null;
        }
        ProbeInfo pi = (ProbeInfo)allprobes.get(name);
        return pi;
    }

    /**
     * Sets both the default and the grey slot, so the probe looks the same in color and grey mode
     * whenever getColor falls back to its slot.
     */
    public void setColor(Color c) {
        color[DEFAULT_COLORS] = c;
        color[GREY_COLORS] = c;
    }
    private void setColor(int table, Color c) {
        color[table] = c;
    }

    // add any specific colors here
    private static void initspecialColors() {
        specialColors = new Hashtable();
        specialColors.put("mpi_send",Color.green);
        specialColors.put("mpi_recv",Color.blue);
        specialColors.put("mpi_barrier",Color.red);
        specialColors.put("mpi_allreduce",Color.magenta);
        specialColors.put("mpi_bcast",Color.yellow);
        specialColors.put("offcpu",Color.black);
        specialColors.put("barrier",Color.red);
    }
    private static void initpriorityColors() {
        priorityColors = new Hashtable();

        // Priorities 0 to 59 get green from 130 to 248, 60 to 99 get blue from 128 to 206, 100 to
        // 159 get red from 130 to 248, and 160 to 169 get grey 128. Any other priority except
        // 10000 has no entry.
        for (int i=0; i<60; i++) {
            priorityColors.put(i,new Color(0,130+2*i,0));
        }
        for (int i=60; i<100; i++) {
            priorityColors.put(i,new Color(0,0,130+2*(i-61)));
        }
        for (int i=100; i<=159; i++) {
            priorityColors.put(i,new Color(130+2*(i-100),0,0));
        }
        for (int i=160; i<=169; i++) {
            priorityColors.put(i,new Color(128,128,128));
        }
        priorityColors.put(10000,new Color(0,0,0));
    }
    private static void initcpuColors() {
        cpuColors = new Hashtable();


        // CPUs 0 to 10 get fixed colors. 11 to 127 get seeded random colors, drawn once from the
        // seed in effect at first construction.
        cpuColors.put(0,Color.blue);
        cpuColors.put(1,Color.red);
        cpuColors.put(2,Color.green);
        cpuColors.put(3,Color.orange);
        cpuColors.put(4,Color.magenta);
        cpuColors.put(5,Color.black);
        cpuColors.put(6,Color.pink);
        cpuColors.put(7,Color.yellow);
        cpuColors.put(8,Color.darkGray);
        cpuColors.put(9,Color.white);
        cpuColors.put(10,Color.cyan);

                long seed = color_seed;
                Random random = new Random(seed);
        for (int i=11; i<128; i++) {
            // nextInt()%256 lies in -255..255, and abs brings it into the 0..255 range that Color
            // accepts.
            int red  = java.lang.Math.abs(random.nextInt()%256);
            int green= java.lang.Math.abs(random.nextInt()%256);
            int blue = java.lang.Math.abs(random.nextInt()%256);
            cpuColors.put(i,new Color(red,green,blue));
        }
    }

    public Color getColor() {
        String beforelast = null;
        if (color_table == PRIORITY_COLORS ) {
            // Priority mode splits the name on parentheses and parses the token before the last
            // one. "t (12) x" gives "12". "t (12)" gives "t " and falls back to the probe's
            // default slot, so the priority must be followed by more text.
            StringTokenizer st = new StringTokenizer(name,"()");
            String last = st.nextToken();
            while (st.hasMoreTokens()) {
                beforelast = last;
                last = st.nextToken();
            }
            if (beforelast == null) {
                return color[DEFAULT_COLORS];
            }
            int prio;
            try {
                prio = Integer.parseInt(beforelast);
            } catch (NumberFormatException e) {
                return color[DEFAULT_COLORS];
            }
            // A priority missing from the table yields null.
            return (Color)priorityColors.get(prio);
        } else if (color_table  == CPU_COLORS ) {
            StringTokenizer st=null;
            String res = null;
            // In CPU view the CPU id is the last token after splitting on braces. Otherwise it is
            // the token before the last after splitting on brackets, so "t [3] x" gives 3.
            if(ThreadSchedulingVisualizer.IsCPUView()) {
                st = new StringTokenizer(name,"{}");
                String last = st.nextToken();
                while (st.hasMoreTokens()) {
                    last = st.nextToken();
                }
                res = last;
            } else {
                st = new StringTokenizer(name,"[]");
                String last = st.nextToken();
                while (st.hasMoreTokens()) {
                    beforelast = last;
                    last = st.nextToken();
                }
                res = beforelast;
            }
            int cpuid;
            try {
                // A null res, from a name with fewer than two bracket tokens, also raises
                // NumberFormatException here and falls back to the default slot.
                cpuid = Integer.parseInt(res);
            } catch (NumberFormatException e) {
                return color[DEFAULT_COLORS];
            }
            // Ids outside 0 to 127 have no entry and yield null.
            return (Color)cpuColors.get(cpuid);
        } else {
            StringTokenizer st=null;
            String res = null;
            // The token is chosen with the opposite view test from the CPU branch, and the same
            // way as gen_probes_colors, so the lookup key matches the map key. A name without
            // braces makes the whole name the key.
            if(!ThreadSchedulingVisualizer.IsCPUView()) {
                st = new StringTokenizer(name,"{}");
                String last = st.nextToken();
                while (st.hasMoreTokens()) {
                    last = st.nextToken();
                }
                res = last;
            } else {
                st = new StringTokenizer(name,"[]");
                String last = st.nextToken();
                while (st.hasMoreTokens()) {
                    beforelast = last;
                    last = st.nextToken();
                }
                res = beforelast;
            }
            if (res == null) {
                return color[DEFAULT_COLORS];
            }
            if (color_table==DEFAULT_COLORS) {
                // These maps are filled only by gen_probes_colors, so until it runs these lookups
                // return null.
                return (Color)threadcolor.get(res);
            } else if (color_table==GREY_COLORS) {
                return (Color)threadgrey.get(res);
            } else {
                return nocolor;
            }
        }
    }

    public static void setTableToColor() {
        color_table=DEFAULT_COLORS;
    }
    public static void setTableToGrey() {
        color_table=GREY_COLORS;
    }
    public static void setTabletoPriorityColors() {
        color_table=PRIORITY_COLORS;
    }
    public static void setTabletoCPUColors() {
        color_table=CPU_COLORS;
    }
    /**
     * Matches each probe's lowercased name against the lowercase prefixes in specialColors. A
     * match sets both of the probe's slots.
     */
    public static void markMPI() {
        Enumeration e = allprobes.elements();
        while (e.hasMoreElements()) {
            ProbeInfo p = (ProbeInfo)e.nextElement();
            if (p != null) {
                String name = p.name;
                Enumeration keys = specialColors.keys();
                while (keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    if (name.toLowerCase().startsWith(key) ) {
                        p.setColor((Color)specialColors.get(key));
                    }
                }
            }
        }

    }

    public static void gen_new_probes_colors() {
        color_seed=(color_seed*73)%1789;
        gen_probes_colors();
    }

    public static void maybe_gen_probes_colors() {
        // Regenerates only when the probe count or seed has changed since the last run. The saved
        // values start at zero, so the first call with probes always generates.
        if ((saved_nbrobes != nprobes) || (saved_color_seed !=color_seed) ) {
            gen_probes_colors();
        }
    }

    /**
     * Keeps the text before the first " (", so "worker (12)" becomes "worker". Names without it
     * are returned unchanged.
     */
    static String extractThreadName(String name) {
        String tname = name;
        int end = tname.indexOf(" (");
        if (end != -1) {
            tname = tname.substring(0,end);
        }
        return tname;
    }

    // Generate greys and colors for probes

    public static void gen_probes_colors() {
        // Saved before the empty check, so an empty registry also counts as generated.
        saved_color_seed = color_seed;
        saved_nbrobes=nprobes;
        if(nprobes == 0) {
            return;
        }

        int logn=0;
        for(int n=nprobes; 0<n; n>>=1) {
            logn++;
        }
        int bits_per_color=(logn-1)/3+1;
        int mask_blue = (1<<bits_per_color) -1;
        int mask_green= mask_blue<<bits_per_color;
        int mask_red= mask_green<<bits_per_color;
        int shift_red = 3*bits_per_color;
        int shift_green = 2*bits_per_color;
        int shift_blue = 1*bits_per_color;
        final int RANDOM=1;
        final int BITFIELDS=2;
        int choice =  RANDOM;
        int j=0;
        switch (choice) {
        case RANDOM:
            {
                // A fresh Random from the seed gives the same value sequence each run. Which probe
                // receives which values follows the Hashtable's enumeration order.
                long seed = color_seed;
                Random random = new Random(seed);
                Enumeration e = allprobes.elements();
                while (e.hasMoreElements()) {
                    ProbeInfo pi = (ProbeInfo)e.nextElement();
                    if (pi==null) {
                        continue;
                    }
                    int red,green,blue,grey;
                    red  = java.lang.Math.abs(random.nextInt()%256);
                    green= java.lang.Math.abs(random.nextInt()%256);
                    blue = java.lang.Math.abs(random.nextInt()%256);
                    // A fourth draw gives the grey shade, used equally for red, green and blue.
                    grey = java.lang.Math.abs(random.nextInt()%256);
                    Color cc = new Color(red,green,blue);
                    Color cg = new Color(grey,grey,grey);
                    {
                        StringTokenizer st=null;
                        String res = null;
                        // Probes that share a thread token overwrite each other here, so the last
                        // one enumerated sets the color for that token.
                        if(!ThreadSchedulingVisualizer.IsCPUView()) {
                            st = new StringTokenizer(pi.name,"{}");
                            String last = st.nextToken();
                            while (st.hasMoreTokens()) {
                                last = st.nextToken();
                            }
                            res = last;
                        } else {
                            st = new StringTokenizer(pi.name,"[]");
                            String last = st.nextToken();
                            String beforelast = null;
                            while (st.hasMoreTokens()) {
                                beforelast = last;
                                last = st.nextToken();
                            }
                            res = beforelast;
                        }
                        // In CPU view, a name with fewer than two bracket tokens has no token.
                        // Only the probe's own slots are then set.
                        if (res != null) {
                            threadcolor.put(res,cc);
                            threadgrey.put(res,cg);
                        }
                    }
                    pi.setColor(GREY_COLORS,cg);
                    pi.setColor(DEFAULT_COLORS,cc);
                    j++;
                }
                break;
            }
        case BITFIELDS:
            {
                Enumeration e = allprobes.elements();
                while (e.hasMoreElements()) {
                    ProbeInfo pi = (ProbeInfo)e.nextElement();
                    if (pi==null) {
                        continue;
                    }
                    int i=j;
                    int red,green,blue,grey,k1,k2;
                    red=((( ((i+1)&mask_red))<<8)>>shift_red);
                    green=((( (i+1)&mask_green))<<8)>>shift_green;
                    blue=((( (i+1)&mask_blue))<<8)>>shift_blue;
                    /* generating grey from color by mixing the bit fields */
                    k1 = ((j)&mask_blue)<<shift_blue;
                    k2 = ((j)&mask_green)>>shift_blue;
                    grey = ((j)&mask_red) | k1 | k2;
                    Color cc;
                    Color cg;
                    try {
                        cg = new Color(grey,grey,grey);
                    } catch(IllegalArgumentException ex) {
                        Out.p(Out.SHOULD_SEE,"problem with greycode "+grey);
                        cg = Color.black;
                    }
                    try {
                        cc = new Color(red,green,blue);
                    } catch(IllegalArgumentException ex) {
                        Out.p(Out.SHOULD_SEE,"problem with colorcode ("+red+","+green+","+blue+")");
                        cc = Color.magenta;
                    }

                    pi.setColor(GREY_COLORS,cg);
                    pi.setColor(DEFAULT_COLORS,cc);
                    j++;
                }
                break;
            }
        default:
            {
                break;
            }
        }
    }

}
