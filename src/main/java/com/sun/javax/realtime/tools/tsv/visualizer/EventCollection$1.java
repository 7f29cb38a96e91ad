package com.sun.javax.realtime.tools.tsv.visualizer;
