package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ThreadStacksTable extends JFrame {
    private boolean DEBUG = true;
    private String title;
    private static  Vector alltables = new Vector(5, 1);
    /**
     * data holds one row per stack level and one column per thread;
     * only threads with a nonzero depth in depths[i] get a column.
     */
    ThreadStacksTable(String t, int threads, Object[][] data, int[] depths) {
	super(t);

	this.title = t;

	int ncolumns = 0;
	for (int i = 0; i < threads; i++)
	    if (depths[i] != 0)
		ncolumns++;

	// With no thread of nonzero depth, the frame is neither shown nor added to alltables, so
	// dispose_of_tables never reaches it.
	if (ncolumns == 0) {
	    Out.p(Out.SHOULD_SEE, "No data for: " + t);
	    return;
	}

	Object[][] data2 = new Object[Array.getLength(data)][ncolumns + 1];

	for (int i = 0; i < Array.getLength(data); i++) { // First column holds the level number.
	    data2[i][0] = Integer.toString(i);
	}

	int c = 0;
	String[] columnNames = new String[ncolumns + 1];
	columnNames[c] = "Level";
	c++;
	// Column names keep the original thread numbers, so skipped threads leave gaps: depths {3,0,2}
	// gives Level, 0, 2. Every data row needs at least threads entries.
	for (int i = 0; i < threads; i++) {
	    if (depths[i] != 0) {
		for (int j = 0; j < Array.getLength(data); j++) 
		    data2[j][c] = data[j][i] ;
		columnNames[c] = Integer.toString(i);
		c++;
	    }
	}

	final JTable table = new JTable(data2, columnNames);

        table.setPreferredScrollableViewportSize(new Dimension(800, 200));

	if (DEBUG) {
	    table.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    printDebugData(table);
		}
	    });
	}
	
	//Create the scroll pane and add the table to it.
	JScrollPane scrollPane = new JScrollPane(table);
	
	//Add the scroll pane to this window.
	getContentPane().add(scrollPane, BorderLayout.CENTER);

	// Closing a window only logs; the frame stays in alltables until dispose_of_tables.
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    Out.p(Out.VERBOSE, "Table gone");
		}
	    });
	alltables.add(this);
	pack();
	setVisible(true);
    }

    /**
     * Disposes every table shown since the last call, and forgets them.
     */
    public static void dispose_of_tables(){
	Enumeration e = alltables.elements();
	ThreadStacksTable t;
	
	while (e.hasMoreElements()) {
	    t = (ThreadStacksTable) e.nextElement();
	    t.dispose();
	}
	alltables.clear();
    }

    private void printDebugData(JTable table) {
	int numRows = table.getRowCount();
	int numCols = table.getColumnCount();
	TableModel model = table.getModel();

	Out.p(Out.INFORMATIVE, title);

	for (int i = 0; i < numRows; i++) {
	    Out.p(Out.VERBOSE, "    lev "+ i +":");
	    for (int j = 0; j < numCols; j++) {
		Out.p(Out.VERBOSE, "  " + model.getValueAt(i, j));
	    }
	    Out.p(Out.VERBOSE, "");
	}
	Out.p(Out.INFORMATIVE,"--------------------------");
    }
}
