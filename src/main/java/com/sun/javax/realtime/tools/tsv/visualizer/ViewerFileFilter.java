package com.sun.javax.realtime.tools.tsv.visualizer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: accepts directories and the files whose name ends in one of the
 * extensions, e.g. {"jrt3"} accepts "run.jrt3".
 */
class ViewerFileFilter extends FileFilter
{
  private String[] extensions;
  private String description;
  ViewerFileFilter( String[] exts, String desc )
  {
    extensions = exts;
    description = desc;
  }
  public boolean accept( File f )
  {
    if ( f.isDirectory() ) return true;
    for ( int i = 0; i < extensions.length; i++ )
    {
      if ( f.getName().endsWith( "." + extensions[i] ) ) return true;
    }
    return false;
  }
  public String getDescription()
  {
    return description;
  }
}
