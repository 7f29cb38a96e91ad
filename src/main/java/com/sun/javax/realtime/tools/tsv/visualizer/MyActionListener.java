/*
 * Opens a file chooser when its action fires, then loads the chosen file into the
 * JCallStackAnalyzer, either as new input or appended to the data already loaded. The last chosen
 * file and filter are remembered between invocations, so each dialog reopens where the previous
 * one left off. appendmode switches the listener to append for good. Help.File_open runs before
 * the dialog and prints only while help mode is on.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

class MyActionListener implements ActionListener
{
  /**
   * Last chosen file, used as the starting location; null until the first action, then the working
   * directory.
   */
  private File         dir    = null;
  /**
   * Filter from the last approved selection; while it is null the JavaRTS Named filter is
   * preselected.
   */
  private FileFilter   filter = null;
  private JCallStackAnalyzer tv;
  private JFileChooser chooser = new JFileChooser();
  /**
   * Each filter pairs one extension with a description, and every one is registered with the
   * chooser on each action.
   */
  private ViewerFileFilter filter_dtr   = new
    ViewerFileFilter( new String[]{"dtr"},"dtrace data" );
  private ViewerFileFilter filter_dd   = new
    ViewerFileFilter( new String[]{"dd"},"dtrace description for csa" );
  private ViewerFileFilter filter_d   = new
    ViewerFileFilter( new String[]{"d"},"dtrace script for csa" );
  private ViewerFileFilter filter_snoop   = new
    ViewerFileFilter( new String[]{"snoop"},"snoop tcp data" );
  private ViewerFileFilter filter_truss   = new
    ViewerFileFilter( new String[]{"truss"},"truss -d -u data" );
  private ViewerFileFilter filter_tnf   = new
    ViewerFileFilter( new String[]{"tnf"},"tnfxtract binary data" );
  private ViewerFileFilter filter_er   = new
    ViewerFileFilter( new String[]{"er"},"WS 6.0 or 6.1 Performance Analyser" );
  private ViewerFileFilter filter_dmp   = new
    ViewerFileFilter( new String[]{"dmp"},"tnfdump ascii data" );
  private ViewerFileFilter filter_raw   = new
    ViewerFileFilter( new String[]{"raw"},"tnfdump -r ascii data" );
  private ViewerFileFilter filter_erx   = new
    ViewerFileFilter( new String[]{"erx"},"er_export ascii data" );
  private ViewerFileFilter filter_loh   = new
    ViewerFileFilter( new String[]{"loh"},"internal cached data" );
  private ViewerFileFilter filter_grd   = new
    ViewerFileFilter( new String[]{"grd"},"Grid engine accounting file" );
  private ViewerFileFilter filter_jrt1   = new
    ViewerFileFilter( new String[]{"jrt1"},"JavaRTS data [Run]" );
  private ViewerFileFilter filter_jrt2   = new
    ViewerFileFilter( new String[]{"jrt2"},"JavaRTS data [Block]" );
  private ViewerFileFilter filter_jrt3   = new
    ViewerFileFilter( new String[]{"jrt3"},"JavaRTS data [Named]" );
  private ViewerFileView fileView = new ViewerFileView();
  MyActionListener( JCallStackAnalyzer analyzer )
  {
    tv = analyzer;
  }
  /**
   * Nothing here clears this once appendmode sets it, so every later selection is appended.
   */
  private boolean append=false;
  public void appendmode()
  {
    append = true;
  }
  public void actionPerformed( ActionEvent e )
  {
    Help.File_open();
    chooser.setFileView( fileView );
    chooser.addChoosableFileFilter( filter_jrt1 );
    chooser.addChoosableFileFilter( filter_jrt2 );
    chooser.addChoosableFileFilter( filter_jrt3 );
    chooser.addChoosableFileFilter( filter_dtr  );
    chooser.addChoosableFileFilter( filter_dd   );
    chooser.addChoosableFileFilter( filter_d    );
    chooser.addChoosableFileFilter( filter_tnf  );
    chooser.addChoosableFileFilter( filter_snoop  );
    chooser.addChoosableFileFilter( filter_truss  );
    chooser.addChoosableFileFilter( filter_er   );
    chooser.addChoosableFileFilter( filter_dmp  );
    chooser.addChoosableFileFilter( filter_raw  );
    chooser.addChoosableFileFilter( filter_erx  );
    chooser.addChoosableFileFilter( filter_loh  );
    chooser.addChoosableFileFilter( filter_grd  );
    // First action only: browsing starts in the current working directory.
    if ( dir == null )
    {
      dir =  new File( "." );
    }
    if ( filter == null )
    {
      filter = filter_jrt3;
    }
    chooser.setCurrentDirectory( dir );
    chooser.setFileFilter( filter);
    // Blocks until the modal dialog closes, with tv as its parent component.
    int retval = chooser.showOpenDialog( tv ) ;
    if ( retval == JFileChooser.APPROVE_OPTION )
    {
      File theFile   = chooser.getSelectedFile();
      if ( theFile != null )
      {
        String file  = chooser.getSelectedFile().getAbsolutePath();
        // readInputFile gets null as its second argument; appendFile adds to the data already
        // loaded.
        if(!append) tv.readInputFile( file,null );
	else tv.appendFile(file);
        // Storing the file rather than its folder still works, because setCurrentDirectory uses
        // the parent when given something that is not a directory.
        dir = theFile;
        filter = chooser.getFileFilter();
	// Returns early so that the no-file message prints only on cancel, error or a null selection.
	return ;
      }
    }
    Out.p(Out.SHOULD_SEE,"No file chosen");
  }
}
