/*
 * Shows the details of one selected trace record as a two-column grid of labelled fields, with a
 * Bookmark button for that selection. setattr is the entry point. It blanks and greys the fields
 * in fieldstogrey, writes the time as h/min/sec/ms/us/ns parts, and sets the level and thread
 * fields. When a SubrCall is given, it hands over to fillmpi, which fills the fields that the
 * call's MPI_Details flags report and shows or hides TraceGraphics' popup with the message or call
 * stack. getPid and getComm parse back the "pid:comm" text that fillmpi writes, and the Bookmark
 * button reuses the time and thread that setattr stored.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class TextFields extends JPanel {
    
    CsaField timeField;
    private CsaField bwField;
    CsaField threadField;
    CsaField nameField;
    CsaField hex1Field;
    CsaField hex2Field;
    private CsaField levelField;
    private CsaField priorityField;
    private CsaField schedField;
    CsaField blkField;
    private CsaField msgField;
    private CsaField fctField;
    private CsaField timestampField;
    CsaField intervalField;
    CsaField predicateField;
    private CsaField stepField;
    private CsaField pidField;
    CsaField CtxtField;
    private CsaField sourceField;
    private CsaField DestField;
    CsaField addrField;
    private CsaField cpuidField;
    private CsaField other1Field;
    private CsaField other2Field;
    private CsaField other3Field;
    private CsaField other4Field;
    
    /**
     * Formats with at least nine fraction digits; the time and bw fields are built with it.
     */
    private DecimalFormat doubleFormat;
    private NumberFormat longFormat;
    /**
     * Owner of the popup window, its label and text, the viewport and bookmark(); fillmpi and the
     * Bookmark button act on it.
     */
    private TraceGraphics tgGraphics;
    
    private Vector fieldstogrey=new Vector(10,5);
    /**
     * Time and "tid (index)" thread of the selection that setattr last showed; the Bookmark button
     * bookmarks them.
     */
    private double selectedTime;
    private String selectedThread;
    
    /**
     * Creates every CsaField, but only the eleven placed in jtf get a label and a grid row in this
     * panel. The remaining fields are still written by setattr and fillmpi and can be read through
     * getPid, getComm and the package-visible fields.
     */
    public TextFields(TraceGraphics tg) {
        tgGraphics=tg;
        
        doubleFormat=(DecimalFormat)DecimalFormat.getNumberInstance();
        // Values in seconds need nine fraction digits to keep nanosecond resolution; setattr
        // likewise scales time by 1e9 to reach nanoseconds.
        doubleFormat.setMinimumFractionDigits(9);
        longFormat = NumberFormat.getNumberInstance();
        timeField=new CsaField(0.0,6,doubleFormat);
        threadField=new CsaField();
        nameField=new CsaField();
        priorityField=new CsaField();
        schedField=new CsaField();
        bwField=new CsaField(0.0,3,doubleFormat);
        blkField=new CsaField(0L,3,longFormat);
        CtxtField=new CsaField(0L,3,longFormat);
        msgField=new CsaField();
        fctField=new CsaField();
        
        timestampField=new CsaField(0L,3,longFormat);
        stepField=new CsaField(0L,3,longFormat);
        intervalField=new CsaField(0L,3,longFormat);
        predicateField=new CsaField();
        other3Field=new CsaField(0L,3,longFormat);
        pidField=new CsaField();
        cpuidField=new CsaField(0L,3,longFormat);
        hex2Field=new CsaField();
        hex1Field=new CsaField();
        sourceField=new CsaField(0L,3,longFormat);
        DestField=new CsaField(0L,3,longFormat);
        addrField=new CsaField(0L,3,longFormat);
        
        levelField=new CsaField(0L,3,longFormat);
        other1Field=new CsaField(0L,3,longFormat);
        other2Field=new CsaField(0L,3,longFormat);
        other4Field=new CsaField(0L,3,longFormat);
        
        
        // Every field in this list is blanked and greyed on each selection. timeField,
        // threadField and levelField are not in it because setattr handles them itself.
        fieldstogrey.add(nameField);
        fieldstogrey.add(priorityField);
        fieldstogrey.add(schedField);
        fieldstogrey.add(bwField);
        fieldstogrey.add(blkField);
        fieldstogrey.add(hex2Field);
        fieldstogrey.add(msgField);
        fieldstogrey.add(fctField);
        fieldstogrey.add(timestampField);
        
        fieldstogrey.add(hex1Field);
        fieldstogrey.add(intervalField);
        fieldstogrey.add(stepField);
        fieldstogrey.add(pidField);
        fieldstogrey.add(CtxtField);
        fieldstogrey.add(sourceField);
        fieldstogrey.add(DestField);
        fieldstogrey.add(addrField);
        fieldstogrey.add(cpuidField);
        fieldstogrey.add(other1Field);
        fieldstogrey.add(other2Field);
        fieldstogrey.add(other3Field);
        fieldstogrey.add(other4Field);
        
        // Row j of these arrays becomes grid row j+1, with the label in column 0 and the field in
        // column 1.
        int fieldlines=11;
        JLabel[] jlb=new JLabel[fieldlines];
        CsaField[] jtf=new CsaField[fieldlines];
        jlb[0]=new JLabel("Time: ");
        jtf[0]=timeField;
        
        jlb[1]=new JLabel("Thread ID: ");
        jtf[1]=threadField;
        jlb[2]=new JLabel("Thread Name: ");
        jtf[2]=nameField;
        jlb[3]=new JLabel("Thread Priority: ");
        jtf[3]=priorityField;
        jlb[4]=new JLabel("Scheduling Class");
        jtf[4]=schedField;
        jlb[5]=new JLabel("CPU ID: ");
        jtf[5]=cpuidField;
        
        jlb[6]=new JLabel("Message: ");
        jtf[6]=msgField;
        jlb[7]=new JLabel("Function:");
        jtf[7]=fctField;
        
        jlb[8]=new JLabel("Timestamp:");
        jtf[8]=timestampField;
        
        jlb[9]=new JLabel("Level: ");
        jtf[9]=levelField;
        jlb[10]=new JLabel("Interval #: ");
        jtf[10]=intervalField;
        
        ButtonListener buttonListener = new ButtonListener();
        JButton bookmarkButton=new JButton("Bookmark");
        bookmarkButton.addActionListener(buttonListener);
        GridBagConstraints controlCSTR=new GridBagConstraints();
        GridBagLayout controlGBL=new GridBagLayout();
        setLayout(controlGBL);
        controlCSTR.weighty=0.0;
        controlCSTR.fill=GridBagConstraints.HORIZONTAL;
        controlCSTR.anchor=GridBagConstraints.CENTER;
        controlCSTR.gridx=0;
        // Rows start at 1 rather than 0.
        controlCSTR.gridy=1;
        controlCSTR.weightx=1.0;
        
        for(int j=0;j<fieldlines;j++){
            if (jlb[j]!=null) controlGBL.setConstraints(jlb[j],controlCSTR);
            controlCSTR.gridy++;
        }
        // Second column; weightx 5.0 against the labels' 1.0 gives the fields five times the
        // labels' share of spare width.
        controlCSTR.gridx++;
        controlCSTR.gridy=1;
        controlCSTR.weightx=5.0;
        for(int j=0;j<fieldlines;j++){
            if (jtf[j]!=null) controlGBL.setConstraints(jtf[j],controlCSTR);
            controlCSTR.gridy++;
        }
        
        add(bookmarkButton);
        
        // GridBagLayout keeps the constraints set per component above, so the order of add() here
        // does not change where each one lands.
        for(int j=0;j<fieldlines;j++){
            if(jlb[j]!=null) add(jlb[j]);
            if(jtf[j]!=null) add(jtf[j]);
        }
        
        // An empty title draws just the frame of the border.
        TitledBorder b=new TitledBorder("");
        setBorder(b);
    }
    /**
     * Clears the text and sets a light grey background on each listed field, so nothing from the
     * previous selection remains; a field becomes white again only where later code sets its
     * background.
     */
    private void setgrey(){
        Iterator it=fieldstogrey.iterator();
        while(it.hasNext()){
            CsaField jt=(CsaField)it.next();
            jt.setText("");
            jt.setBackground(Color.lightGray);
        }
    }
    /**
     * Shows one selection. time is in seconds; a negative level means none. thread is the row's
     * text, or a CPU id string in CPU view, and may be null. c may be null. x and y are the click
     * point in the coordinates of tgGraphics' parent and are used to place the popup.
     */
    public void setattr(SubrCall c,double time, long level,String thread,final int x,final int y){
        
        setgrey();
        // Kept for the Bookmark button, which bookmarks whatever was last shown here.
        selectedTime=time;
        selectedThread=thread;
        
        //format the time
        final long MM=1000000000L; 
        String timeString="";
        // longValue truncates, so any fraction of a nanosecond is dropped. Worked example: time
        // 1.5 gives 1500000000 ns, then hour, min = 0 and sec = 1, leaving 500000000, which gives
        // milli = 500, micro = 0 and nanos = 0, so the text is "1sec 500ms 0us 0ns ".
        Double deltaobj=new Double(time*MM);
        long remaining=deltaobj.longValue();
        
        long hour=remaining / (3600*MM);
        // Leading units are skipped while they are zero, but once one unit is printed every
        // smaller unit prints even when zero; ns always prints, so time 0 gives "0ns ".
        if(hour != 0){timeString+=hour+"h ";}
        remaining-=(hour*(3600*MM));
        
        long min=(remaining / (60*MM));
        if(hour != 0 || min != 0){timeString+=min+"min ";}
        remaining-=(min*(60*MM));
        
        long sec=remaining / MM; 
        if(hour != 0 || min != 0 || sec != 0){timeString+=sec+"sec ";}
        remaining-=(sec*(MM));
        
        long milli=(remaining / (1000000L));
        if(hour != 0 || min != 0 || sec != 0 || milli != 0){timeString+=milli+"ms ";}
        remaining-=(milli*(1000000L));
        
        long micro=(remaining / (1000L)); 
        if(hour != 0 || min != 0 || sec != 0 || milli != 0 || micro != 0){timeString+=micro+"us ";}
        remaining-=(micro*(1000L));
        
        long nanos=(remaining);
        timeString+=nanos+"ns ";
        
        timeField.setValue(timeString);
        
        // A negative level blanks and greys the field; levelField is outside fieldstogrey, so it
        // is handled here on every call.
        if(level>=0) {
            levelField.setValue(level);
            levelField.setBackground(Color.white);
        }
        else {
            levelField.setValue("");
            levelField.setBackground(Color.lightGray);
        }
        
        // In CPU view, the first space-separated token of thread is taken as the decimal CPU
        // number for cpuidField, except for "asynchronous" rows. threadField's text is then left
        // to fillmpi, which writes the record's cpuid into it.
        if (ThreadSchedulingVisualizer.IsCPUView()) {
            if (null != c && c.mpi.hascpuid() && thread != null) {
                String[] str = thread.split(" ");
                if (!str[0].startsWith("asynchronous")) {
                    cpuidField.setValue(Integer.parseInt(str[0]));
                }
            }
        } else {
            threadField.setText(thread);
        }
        
        if (thread==null) {
            threadField.setBackground(Color.lightGray);
        } else {
            threadField.setBackground(Color.white);
        }
        // With no record there is nothing for the popup to show, so an open popup is closed.
        if (c!=null)
            fillmpi(c, x, y);
        else {
            
            final TraceGraphics t=tgGraphics;
            if (t.popupWindow.isVisible()) {
                // Hidden on the event thread later; visibility is checked again there because it
                // may change before the task runs.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (t.popupWindow.isVisible()) {
                            t.popupWindow.setVisible(false);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Returns the text after the colon for "pid:comm" (e.g. "123:java" gives "java"). With no
     * colon, it returns null if the text parses as an int (e.g. "123"), else the whole text. The
     * empty text left by setgrey therefore gives "".
     */
    public String getComm() {
        String s=pidField.getText();
        String comm=null;
        int pid = -1;
        int colon=s.indexOf(":");
        if (colon!=-1) {
            comm=s.substring(colon+1);
        }else {
            try {
                pid=Integer.parseInt(s);
            } catch (Exception e) {
                comm=s;
            }
        }
        return comm;
    }
    
    /**
     * Parses the part before the colon, or the whole text when there is none. Any parse failure
     * gives -1: "123:java" gives 123, while "" and "abc" give -1.
     */
    public int getPid() {
        String s=pidField.getText();
        String str=null;
        int pid = -1;
        int colon=s.indexOf(":");
        if (colon!=-1) {
            str=s.substring(0,colon);
        }else {
            str=s;
        }
        try {
            pid=Integer.parseInt(str);
        } catch (Exception e) {
        }
        
        return pid;
    }
    
    
    
    /**
     * Fills fields from c.mpi for each value its has* methods report, and opens, rewrites or
     * closes the shared popup. The name and interval fields are set for every record, even one
     * without details.
     */
    private void fillmpi(SubrCall c, final int x, final int y) {
        String name=c.probe.name;
        boolean hasdetails=c.hasMPIdetails();
        // The name comes from the details when they carry one, otherwise from the probe's name.
        MPI_Details mpi=c.mpi;
        if (hasdetails && mpi.hasname())
            nameField.setText(mpi.name);
        else
            nameField.setText(name);
        nameField.setBackground(Color.white);
        intervalField.setValue(c.id);
        if(hasdetails==false){
            // no message or call stack: hide the popup a previous record left open
            if (tgGraphics.popupWindow.isVisible()) tgGraphics.popupWindow.setVisible(false);
            return;
        }
        if (mpi.haspriority()) {
            // Priorities 100 to 159 also show RTSJ priority = priority - 89, so 100 gives 11 and
            // 159 gives 70.
            if(mpi.priority>=100&&mpi.priority<160)
                priorityField.setText((Long.toString(mpi.priority)+"   (RTSJ priority "+(mpi.priority-89)+")"));
            else
                priorityField.setText((Long.toString(mpi.priority)));
            priorityField.setBackground(Color.white);
            // The scheduling class follows the priority band: below 60, 60 to 99 (SYS), 100 to 159
            // (RT), and 160 or more (Interrupt).
            if (mpi.priority<60)
                schedField.setText("TS/IA/FSS/FX");
            else if (mpi.priority<100)
                schedField.setText("SYS");
            else if (mpi.priority<160)
                schedField.setText("RT");
            else 
                schedField.setText("Interrupt");
            schedField.setBackground(Color.white);
        }
        if (mpi.hasctxt())
            CtxtField.setValue(mpi.ctxt);
        if (mpi.hashex1()){
            hex1Field.setText(mpi.hex1);
            hex1Field.setBackground(Color.white);
        }
        if (mpi.hashex2()){
            hex2Field.setText(mpi.hex2);
            hex2Field.setBackground(Color.white);
        }
        if (mpi.hasdest())
            DestField.setValue(mpi.dest);
        if (mpi.hasmsg()){
            msgField.setValue(mpi.msg);
                // The popup label and text are shared with the call-stack branch below, so they
                // are reset before being refilled.
                final TraceGraphics t=tgGraphics;
                t.popupLabel.setText("   Message: ");
                t.popupText.setText("");
            // the message may hold escaped "\n" sequences marking line breaks
            if (mpi.msg.contains("\\n")){
                // Splits at each two-character "\n" sequence; pos skips both characters. A message
                // holding a\nb gives tokens "a" and "b", two rows, joined by a real newline.
                int lines=0;
                String tok;
                Vector v=new Vector();
                int pos=0;
                int idx=mpi.msg.indexOf("\\n",pos);
                while(idx!=-1){
                    lines++;
                    tok=mpi.msg.substring(pos,idx);v.add(tok);
                    pos=idx+2;
                    idx=mpi.msg.indexOf("\\n",pos);
                }
                tok=mpi.msg.substring(pos,mpi.msg.length());v.add(tok);
                lines++;t.popupText.setRows(lines);
                for(int i=0;i<lines;i++){
                    t.popupText.append((String)v.get(i));
                    if (i!=lines-1) t.popupText.append("\n");
                }
            } else{
                t.popupText.setRows(1);
                t.popupText.setText(mpi.msg);
            }
            // pack() first so the window takes its new size before being placed.
            t.popupWindow.pack();
            // The click point is converted to screen coordinates, then shifted left by the pixel
            // of time_left plus 2 and up by the viewport's vertical scroll plus 2.
            Point location = new Point(x, y);
            SwingUtilities.convertPointToScreen(location, t.getParent());
            
            location.x-=(t.time_to_port_pixel(t.time_left)+2);
            int verticalShift=t.viewport.getViewPosition().y;
            location.y-=(verticalShift+2);
            
            t.popupWindow.setLocation(location);
            // Shown later on the event thread, and only when not already open; an open popup just
            // takes the new text and location.
            if(t.popupWindow.isVisible()==false)
                SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    t.popupWindow.setVisible(true);
                }
            });
        }
        // This rewrites the same label and text as the message branch, so when a record has both,
        // the call stack is what the popup shows.
        if(mpi.hasCallStack()){
            final TraceGraphics t=tgGraphics;
                t.popupLabel.setText("Call Stack: ");
                t.popupText.setText("");
                t.popupText.setRows(mpi.callStack.size());
                for(int i=0;i<mpi.callStack.size();i++){
                    t.popupText.append((String)mpi.callStack.get(i));
                    if(i!=mpi.callStack.size()-1)t.popupText.append("\n");
                }
                t.popupWindow.pack();
                Point location = new Point(x, y);
                SwingUtilities.convertPointToScreen(location, t.getParent());
                
                location.x-=(t.time_to_port_pixel(t.time_left)+2);
                int verticalShift=t.viewport.getViewPosition().y;
                location.y-=(verticalShift+2);
                
                t.popupWindow.setLocation(location);
                if(t.popupWindow.isVisible()==false)
                    SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        t.popupWindow.setVisible(true);
                    }
                });
        }
        // With neither message nor call stack, an open popup is closed later on the event thread
        // and focus returns to the trace view.
        if((!mpi.hasmsg())&&(mpi.hasCallStack()==false)){
            final TraceGraphics t=tgGraphics;
            if (t.popupWindow.isVisible())
                SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (t.popupWindow.isVisible()) {
                        t.popupWindow.setVisible(false);
                        t.requestFocus();
                    }
                }
            });
        }
        if(mpi.hasfct())
            fctField.setValue(mpi.fct);
        if(mpi.hastimestamp())
            timestampField.setValue(mpi.timestamp);
        if(mpi.hassource())
            sourceField.setValue(mpi.source);
        if (mpi.hasblk())
            blkField.setValue(mpi.blk);
        if(mpi.hasstep())
            stepField.setValue(mpi.step);
        // The "pid:comm" form is what getPid and getComm parse back.
        if(mpi.haspid()){
            pidField.setText(mpi.pid+":"+TNFinfo.getComm(mpi.pid));
            pidField.setBackground(Color.white);
        }
        // The roles swap with setattr: in CPU view the cpuid goes into the thread field, otherwise
        // into the CPU ID field.
        if (mpi.hascpuid()) {
            if (ThreadSchedulingVisualizer.IsCPUView()) {
                threadField.setText(Integer.toString(mpi.cpuid));
            } else {
                cpuidField.setValue(mpi.cpuid);
            }
        }
        if(mpi.hasaddr())
            addrField.setValue(mpi.addr,16);
    }
    /**
     * The action command of a JButton defaults to its text, so "Bookmark" matches the button built
     * in the constructor.
     */
    class ButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("Bookmark")) {
                // Bookmarks the shown selection's time and thread, and the level, with the level
                // cast to int.
                tgGraphics.bookmark(selectedTime,selectedThread,(int)levelField.getValue(),true);
                
            }
        }
    }
    
}
