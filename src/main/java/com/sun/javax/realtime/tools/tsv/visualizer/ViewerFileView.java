package com.sun.javax.realtime.tools.tsv.visualizer;

import javax.swing.filechooser.FileView;

/**
 * File view of the chooser; it keeps the look and feel's names, icons and descriptions.
 */
class ViewerFileView extends FileView
{
}
