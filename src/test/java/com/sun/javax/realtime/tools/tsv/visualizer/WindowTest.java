package com.sun.javax.realtime.tools.tsv.visualizer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the tests: a folder for the trace files of a test, and the window under test, which is
 * closed after it.
 */
public abstract class WindowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected JCallStackAnalyzer w;

    @After
    public void close() {
	if (ThreadSchedulingVisualizer.window != null) ThreadSchedulingVisualizer.window.dispose();
    }
}
