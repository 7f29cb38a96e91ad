/*
 * Prints help text about the trace viewer's menus, mouse controls and d-script options through
 * Out.p at the SHOULD_SEE level. A single static flag, doit, gates most of it: on() sets the flag
 * and prints an introduction, off() clears it, and each gated menu-item method returns at once
 * while the flag is false. A caller such as the file-open listener calls the matching method, for
 * example File_open, before doing its own work, so the text appears only while help mode is on. A
 * few topic methods have no early return and print regardless of the flag.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

/**
 * Holds only static state and methods, so every caller shares one help mode and instances carry no
 * data of their own.
 */
class Help
{
  /**
   * Help-mode switch shared by all callers; it starts false, so gated menu help stays silent until
   * on() runs.
   */
  private static boolean doit ;
  /**
   * Clears the shared static flag, so creating any instance turns help mode off for every caller,
   * not just for this object.
   */
  Help()
  {
    doit = false;
  }
  /**
   * Sets the flag before printing the introduction, so every later gated menu call prints its text
   * until off() is called.
   */
  public static void on()
  {
    doit = true;
    Out.p(Out.SHOULD_SEE,"\nWill now print help messages describing the user interface.\n"+
      "Select menu item and to learn how they work.\n\n"+
      "If you don't have an experiment yet try out a full kernel trace\n"+
      "by running this tool on a dtrace machine then select menu Dtrace/run\n\n"+
      "Time is displayed horizontaly; Different threads of execution are\n"+
      "seperated by a light-yellow horizontal line.\n"+
      "\nWithin each thread a given instrumented function appears as a\n"+
      "colored rectangle. Function called by it are stacked vertically\n"+
      "Move mouse over colored bar to find out function name\n"+
      "which is displayed along with other traced data in the lower right\n"+
      "portion of the window.\n"+
      "\nAdditional documentation available here:\n"+
      "http://docs.example/CallStackAnalyzer/Documentation.txt");
  }
  /**
   * Clears help mode; the gated methods become no-ops again until on() is called.
   */
  public static void off()
  {
    doit = false;
  }
  /**
   * Help for the file-open dialog, called before the chooser is shown; the type-filter hint
   * matters because the chooser starts on one preselected filter.
   */
  static void File_open()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nLoad in a data file; multiple file format supported.\n"+
       "Check the type filter if your data file does not appear");
  }
  /**
   * Prints the bookmark overview whether or not help mode is on, since this method never checks
   * doit.
   */
  static void Bookmarks()
  {
    Out.p(Out.SHOULD_SEE,"\nBookmarks allows one to mark points of interest\n"+
       "Bookmarks are typically set with a left mouse click\n"+
       "and appear as a vertical red or blue line."+
       "The highlighted bookmark is blue and can be deleted\n"+
       "by clicking on it.\n"+
       "Left and right arrow will move the highlighted bookmark to the next one\n"+
       "and if necessary bring it into view.\n"+
       "When zooming on the display (using the zoom slider or mouse drag)\n"+
       "the system will try to keep the highlighted bookmark centered.");
  }
  /**
   * Help for clearing every bookmark at once; like the other gated methods it prints only while
   * doit is true.
   */
  static void Bookmarks_remove_bookmarks()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nRemoves all bookmarks; operation is irreversable.");
  }
  /**
   * Explains tables, which are made with a shift-left click, and how this item removes all of
   * them.
   */
  static void Bookmarks_remove_tables()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\ntables are a spreadsheet representation of the callstacks at\n"+
                         "a specific time and are created with a shift-left click\n"+
                         "and all tables can be deleted using this item.");

  }
  /**
   * Explains narrowing to the span between the two most recently created bookmarks, with zoom
   * reset to 1 and scrolling kept inside that span.
   */
  static void Bookmarks_narrow()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nA narrow operation consists of filtering out all data outside the\n"+
                         "region of interest.\n"+
                         "This operation picks the last 2 created bookmarks and narrows view to\n"+
                         "the region between them.\n"+
                         "The zoom factor is reset to 1 and it is not possible to\n"+
                         "scroll outside the region until a corresponding widen operation.");
  }
  /**
   * Describes widen: it resets zoom, and only when zoom is already 1 after a narrow does it undo
   * the last narrow.
   */
  static void Bookmarks_widen()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nReset zoom factor to 1; If zoom is 1 and view previously narrowed\n"+
                         "this cancels the effect of the last narrow operation");
  }
  /**
   * Thread-swap help; the two threads must be chosen by middle click before this item is used.
   */
  static void Bookmarks_exchange()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nInterchange the vertical placement on the display of 2 threads.\n"+
       "First select the 2 threads using a middle click on each band\n"+
       "and then select this menu item.");
  }
  /**
   * Address-match help for probes that record addresses; the value can also be typed into the
   * Address field.
   */
  static void Bookmarks_matching_addr()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nThis item applies for special probes that trace addresses.\n"+
       "First select such a call (using middle click) and\n"+
       "then select this operation; It will place a bookmark\n"+
       "on each and every calls that contains a match.\n"+
       "It is also possible to type-in the value in the Address\n"+
       "field on the lower-right portion of the display.");
  }
  /**
   * Function-match help: a bookmark goes on every instance of the selected or typed-in call.
   */
  static void Bookmarks_matching_func()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call of interest (using middle click) and\n"+
       "then select this operation; It will place a bookmark\n"+
       "on each and every instance of this call.\n"+
       "It is also possible to type-in the function name in the\n"+
       "corresponding field on the lower-right portion of the display.");
  }
  /**
   * Bounds help: bookmarks both ends of the selected call, which the arrow keys can then bring
   * into view.
   */
  static void Bookmarks_bounds_call()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call of interest (using middle click) and\n"+
       "then select this operation; It will place a bookmark\n"+
       "on each end of the call. If the bounds are out of view\n"+
       "bring them into view using the left/right keyboard arrows.");
  }
  /**
   * Prints the same text as Bookmarks_find_seq, so both seq/ack items share one explanation.
   */
  static void Bookmarks_find_ack()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nThis item applies for special probes that trace seq/ack data.\n"+
       "First select such a call (using middle click) and\n"+
       "then select this operation; It will place a bookmark\n"+
       "on the call that contains a match.\n"+
       "seq values should be unique and have a single matching ack probe.");
  }
  /**
   * Same text as Bookmarks_find_ack.
   */
  static void Bookmarks_find_seq()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nThis item applies for special probes that trace seq/ack data.\n"+
       "First select such a call (using middle click) and\n"+
       "then select this operation; It will place a bookmark\n"+
       "on the call that contains a match.\n"+
       "seq values should be unique and have a single matching ack probe.");
  }
  /**
   * Region statistics help for calls that carry byte counts, with the results shown as a
   * spreadsheet table.
   */
  static void Bookmarks_stat_region()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nSome calls contains information about bytes handled.\n"+
       "For each such call this item will compute statistics\n"+
       "for the region of interest and display them in a spreadsheet table.");
  }
  /**
   * Explains per-call statistics; inner bandwidth divides summed bytes by time spent inside the
   * call and outer bandwidth divides them by elapsed time, so 1000 bytes over 2 ms in the call
   * within a 10 ms region gives 500 and 100 bytes per ms.
   */
  static void Bookmarks_stat_call()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call of interest (using middle click) and\n"+
       "then select this operation; It will compute statistics\n"+
       "about this call such as total number of invocation and average latency\n"+
       "for the current view region"+
       "Inner Bandwidth for a given call is computed adding the total byte\n"+
       "count for each call in the region divided by the total time\n"+
       "spent executing in the call\n"+
       "Out Bandwidth for a given call is computed adding the total byte\n"+
       "count for each call in the region divided by the total elapse time."
       );
  }
  /**
   * Top-level d-script help, printed whether or not help mode is on, since there is no early
   * return.
   */
  static void Dtrace()
  {
    Out.p(Out.SHOULD_SEE,"\nControl the creation and execution of d-script that can be\n"+
       "displayed in this viewer. Start running a full kernel function\n"+
       "boundary trace experiment by selecting the run&display item\n"+
       "then taylor the script to your specific need\n"+
       "script and data files are created under /tmp; think about cleaning up");
  }
  /**
   * Help for adding the selected or typed-in function to the traced list.
   */
  static void Dtrace_add_call()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call of interest (using middle click)\n"+
       "or type in name in the Function field on the lower right\n"+
       "This item adds the named calls to the current list of traced functions");
  }
  /**
   * Upward variant: the calls shown directly above the selection in the same thread are added.
   */
  static void Dtrace_adds_upward()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call of interest (using middle click).\n"+
       "Calls that appear directly above it within the same thread\n"+
       "will be added to the list of traced function");
  }
  /**
   * Downward variant: the calls shown directly below the selection in the same thread are added.
   */
  static void Dtrace_adds_downward()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call of interest (using middle click).\n"+
       "Calls that appear directly below it within the same thread\n"+
       "will be added to the list of traced function");
  }
  /**
   * Help for removing a single call from the traced list.
   */
  static void Dtrace_remove_call()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nRemove call from traced list");
  }
  /**
   * Removal counterpart of Dtrace_adds_upward.
   */
  static void Dtrace_remove_upward()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call of interest (using middle click).\n"+
       "Calls that appear directly above it within the same thread\n"+
       "will be removed from the list of traced function");
  }
  /**
   * Removal counterpart of Dtrace_adds_downward.
   */
  static void Dtrace_remove_downward()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call of interest (using middle click).\n"+
       "Calls that appear directly below it within the same thread\n"+
       "will be removed from the list of traced function");
  }
  /**
   * Help for adding a preset group of functions covering several kernel subsystems.
   */
  static void Dtrace_dorochslist()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nAdd a set of interesting functions covering nfs,ufs,tcp and streams\n"+
                         "to the list of traced functions");
  }
  /**
   * Mutex help, including how the bar width shows hold time and how the source and dest fields
   * give thread indices.
   */
  static void Dtrace_add_mutex()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nAdd mutex to the list of traced function\n"+
       "Mutex currently appear in a separate band on the bottom of the\n"+
       "display. The width of the bars represent the hold time, the\n"+
       "source and dest field are the index of the threads that acquired\n"+
       "and released the mutex; the index of threads appear in parenthesis\n"+
       "in the Thread field.");
  }
  /**
   * putnext help, noting the limits on the reported message size and that full kernel traces omit
   * the modules and the size.
   */
  static void Dtrace_add_putnext()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nAdd putnext to the list of traced function\n"+
       "Can be very useful to monitor network issues\n"+
       "putnext probes instrument the To/From Streams modules\n"+
       "involved as well as the size of the message.\n"+
       "The size of the message is currently not accurate since it\n"+
       "consisders at most a single b_count field.\n"+
       "not that when putnext is instrumented as part of a full\n"+
       "kernel trace the modules and message size are not reported."
         );
  }
  /**
   * I/O strategy help; each strategy and biodone pair is drawn in a separate band with its size
   * and buf address.
   */
  static void Dtrace_add_strategy()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nAdd I/O strategy to the list of traced function\n"+
                         "A strategy biodone pair will appear in the bottom part of the display\n"+
                         "labeled as the async thread; size of the I/O and the buf address is gathered.");
  }
  /**
   * Help for tracing every syscall.
   */
  static void Dtrace_do_all_syscalls()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nTurn on tracing of all syscalls");
  }
  /**
   * Help for the option that records the command name, with a warning about its overhead.
   */
  static void Dtrace_trace_execname()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nBy default probes contain the pid information.\n"+
                         "Use this item to report the command name associated\n"+
                         "with each probe."+
                         "This option currently involves a lot of overhead");
  }
  /**
   * Help for tracing the full initial call stack, which relies on a full fbt probe and so costs
   * heavily.
   */
  static void Dtrace_trace_initial_stack()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nOption: Not generally recommended\n"+
                         "This option causes tracing of the full callstack when\n"+
                         "first encountering a thread. This is more accurate\n"+
                         "but is currently implemented using a full fbt probe\n"+
                         "which implies a very high tracing overhead."
         );
  }
  /**
   * Black and white list help, printed without checking doit.
   */
  static void Dtrace_black_and_white()
  {
    Out.p(Out.SHOULD_SEE,"\nCalls on the black list cannot be added to the list of traced functions\n"+
                         "Calls on the white list cannot be removed from the list of traced functions");
  }
  /**
   * Filter help for excluding the process that gathers the dtrace data.
   */
  static void Dtrace_filter_dtrace()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFilter out the process gathering dtrace data.\n"+
                         "Useful to reduce the data volume for full kernel instrumentation\n"+
                         "");
  }
  /**
   * Filter help for excluding the idle loop.
   */
  static void Dtrace_filter_idle()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFilter out the system idle loop\n"+
                         "Useful to reduce the data volume for full kernel instrumentation\n"+
                         "");
  }
  /**
   * Filter help for excluding java processes.
   */
  static void Dtrace_filter_java()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFilter out all java processes\n"+
                         "Useful to reduce the data volume for full kernel instrumentation\n"+
                         "");
  }
  /**
   * Predicate help; like Dtrace and Bookmarks, it prints even when help mode is off.
   */
  static void Dtrace_predicate()
  {
    Out.p(Out.SHOULD_SEE,"\nUsers can specify a predicate that will be applied to each probe.\n"+
                         "The predicate used is displayed on the lower right hand of the display\n"+
                         "You may type in your own predicate or use menu items to construct one.");
  }
  /**
   * Help for a new kernel script, which stays a full fbt plus syscall trace until the function
   * list is customized.
   */
  static void Dtrace_new_kernel()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nStart a new d-script for a kernel experiment.\n"+
                         "By default a full fbt+syscall script is used\n"+
                         "as if running the command line csa -fbt\n"+
                         "but as soon as one starts to customize the function list\n"+
                         "only that list will be traced"
         );
  }
  /**
   * Help for a new user-level script, which stays a full pid entry and return trace until the
   * function list is customized.
   */
  static void Dtrace_new_user()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nStart a new d-script for a user level experiment.\n"+
                         "By default a full pid entry and return script is used\n"+
                         "as if running the command line csa -pid x\n"+
                         "but as soon as one starts to customize the function list\n"+
                         "only that list will be traced"
         );
  }
  /**
   * Help for listing the traced functions and other script settings.
   */
  static void Dtrace_list()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nshow the current list of traced function and other\n"+
                         "script characteristics");
  }
  /**
   * Help for saving the current d-script.
   */
  static void Dtrace_save()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nSave a d-script under /tmp");
  }
  /**
   * Run help: the experiment length is typed in first, then the forked script's data file is
   * loaded for display.
   */
  static void Dtrace_run_display()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nRun a dtrace experiment (defaults to full kernel trace).\n"+
                         "First type-in the requested time length of experiment and then\n"+
                         "select this menu item. This will fork an\n"+
                         "execution of the current d-script. A .dtr data file\n"+
                         "will be created (under /tmp) and loaded onto the display.\n"+
                         "You may then middle-click on calls of interest and create\n"+
                         "a new d-script (using the different menu items) with only a subset\n"+
                         "of calls and a predicate in order to reduce instrumentation overhead."
         );
  }
  /**
   * Zoom help, pointing to narrow as a way to limit the view.
   */
  static void Zoom_factor()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nZoom in on data; one may also use a left-mouse drag to zoom.\n"+
                         "Scrolling is still possible to bring the current set under view\n"+
                         "Alternatively one can narrow the view to an interesting subset of\n"+
                         "data: see menu Bookmarks/narrow\n");
  }
  /**
   * Grey-scale colormap help.
   */
  static void Set_to_color()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\na grey scale Color-map can be use for the display\n"+
                         "See the chooser on how to hightlight a call of interest.\n"+
                         "Mark MPI should be deprecated.");
  }
  /**
   * Chooser help: gives a color to the selected call.
   */
  static void Chooser()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nFirst select a call (using middle click) or type in function name.\n"+
                         "This button allows one to assign a color to the selected call.\n"+
                         "All such Calls may also be bookmarked using the Bookmark Matching Func");
  }
  /**
   * Help for changing the general name-to-color mapping.
   */
  static void Randomizer()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nThis item allows one to change the general colormap used\n"+
                         "in the assigment of function name to color.\n"+
                         "Can be useful to improve contrast.");
  }
  /**
   * Help for an item that the text itself marks as deprecated.
   */
  static void Base_level()
  {
    if(!doit) return;
    Out.p(Out.SHOULD_SEE,"\nDeprecated; Do not use.");
  }
}
