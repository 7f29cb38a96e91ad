/*
 * Holds two off-screen RGB images, with a Graphics for each, for one row of bars drawn by
 * TraceGraphics. The first is as wide as the zoomed initial width, the second 1500 pixels, and
 * both are (depth+1) bar heights tall. The constructor allocates them, validateSize reallocates
 * them when the size no longer fits, and every allocation resets the cached state to tg.state0.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

class ThreadGraphics {
    TraceGraphics tg;
    int depth;
    BufferedImage im1;
    BufferedImage im2;
    Graphics gr1;
    Graphics gr2;
    Integer state; // this is the state cached in the image
    int w1;
    int w2;
    int h;    // height of the images
    int bld;
    int painth;
    int paintspot;
    int drawspot;
    int imgh;
    int imgspot;
    int order;
    
    ThreadGraphics(TraceGraphics t,int depth,int order) {
        this.tg=t;
        this.depth=depth;
        this.order=order;
        int bar_height =
            ThreadSchedulingVisualizer.IsCPUView() ? tg.CPU_BAR_HEIGHT : tg.THREAD_BAR_HEIGHT;
        // Bar height depends on the view mode; depth 0 gives one bar height, depth 2 gives three.
        SetSize((int) (t.initialSize.width * t.largeZoom), 1500, (depth+1) * bar_height);
    }
    
    // allocates both images and their graphics contexts for the given sizes
    private void SetSize(int w1, int w2, int h) {
        // New images hold no drawing yet, so the cached state goes back to the initial one.
        state=tg.state0;
        this.h=h;
        this.w1=w1;
        this.w2=w2;
        im1=new BufferedImage(w1,h,BufferedImage.TYPE_INT_RGB);
        im2=new BufferedImage(w2,h,BufferedImage.TYPE_INT_RGB);
        gr1=im1.createGraphics();
        gr2=im2.createGraphics();
    }
    
    void validateSize(int newDepth) {
        int bar_height = 
                ThreadSchedulingVisualizer.IsCPUView() ? tg.CPU_BAR_HEIGHT : tg.THREAD_BAR_HEIGHT;
        // Reallocates when the zoomed width exceeds the current first image or the depth has
        // changed; the old images are replaced, not resized.
        if (tg.initialSize.width * tg.largeZoom > w1 || 1500 > w2 || 
            this.depth != newDepth) {
            Out.p(Out.INFORMATIVE," thread was resized ");
            this.depth = newDepth;
            SetSize((int) (tg.initialSize.width * tg.largeZoom), 1500, (depth+1) * bar_height);
        }
    }
    
}
