/*
 * Plays a sequence of GIF frames on a canvas. The constructor takes the decoded frames, and each
 * paint event advances to the next frame and draws it at that frame's own offset. play() queues
 * run() on the UI thread; run() asks for a repaint and then re-queues itself on a timer whose
 * delay comes from the frame just drawn. The loop goes on until stop() is called or the widget is
 * disposed, and the widget disposes itself when its shell is disposed.
 */
package com.welvelor.client.boot.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Animated gifs not supported by the SWT api. This class provides gif animation
 */
public class ImageWidget extends Canvas implements Runnable {
    public ImageWidget(Composite parent, int style) {
        super(parent, style);
    }

    public ImageWidget(Composite parent, ImageData[] imageData) {
        super(parent, SWT.DOUBLE_BUFFERED | SWT.TRANSPARENT | SWT.NO_BACKGROUND);
        imageDataArray = imageData;
        // A null frame array returns here before any listener is attached, so the widget never
        // paints frames or tracks its bounds.
        if (imageDataArray == null) return;

        if (imageDataArray.length > 0) {
            currentImageData = imageDataArray[0];
        }

        addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent event) {
                if (imageDataArray == null || imageDataArray.length == 0) return;
                // Centres the first frame within the widget bounds; for example, bounds x=10 and
                // width 200 with a 100-wide frame give x = 10 + (200 - 100) / 2 = 60.
                x = getBounds().x + (getBounds().width - imageDataArray[0].width) / 2;
                y = getBounds().y + (getBounds().height - imageDataArray[0].height) / 2;
            }

            @Override
            public void controlResized(ControlEvent event) {
                if (imageDataArray == null || imageDataArray.length == 0) return;
                x = getBounds().x + (getBounds().width - imageDataArray[0].width) / 2;
                y = getBounds().y + (getBounds().height - imageDataArray[0].height) / 2;
            }
        });


        shellBackground = this.getShell().getBackground();

        addPaintListener(event -> {
            // While stopped, paint sets the background and returns without drawing a frame, so a
            // timer tick still pending after stop() repaints once with no frame.
            if (isStopped) {
                event.gc.setBackground(shellBackground);
                return;
            }

            if (imageDataArray == null || imageDataArray.length == 0) return;

            event.gc.setBackground(shellBackground);

            //Increment the imageDataIndex so that we get access to the
            //next image.
            imageDataIndex = (imageDataIndex + 1) % imageDataArray.length;
            currentImageData = imageDataArray[imageDataIndex];

            // A new Image is built from the frame data on every paint and disposed right after
            // drawing, so no native image outlives the paint call.
            Image currentImage = new Image(event.display, currentImageData);

            // Copies the whole frame to the canvas at the frame's own x and y, which place partial
            // GIF frames at their offsets within the animation.
            event.gc.drawImage(currentImage,
                    0,
                    0,
                    currentImageData.width,
                    currentImageData.height,
                    currentImageData.x,
                    currentImageData.y,
                    currentImageData.width,
                    currentImageData.height);

            currentImage.dispose();
        });

        //Release resources when the shell is disposed.
        getShell().addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent event) {
                // Disposing the shell is forwarded here so that dispose() below runs and releases
                // the background colour.
                ImageWidget.this.dispose();
            }
        });
    }

    @Override
    public void dispose() {
        if (shellBackground != null && !shellBackground.isDisposed()) {
            shellBackground.dispose();
            shellBackground = null;
        }
        super.dispose();
    }

    public int getImageWidth() {
        if (imageDataArray != null && imageDataArray.length != 0)
            return imageDataArray[0].width;
        else
            return 0;
    }

    public int getImageHeight() {
        if (imageDataArray != null && imageDataArray.length != 0)
            return imageDataArray[0].height;
        else
            return 0;
    }

    public void play() {
        setStopped(false);
    }

    public void stop() {
        setStopped(true);
    }

    public boolean isStopped() {
        return isStopped;
    }

    private void setStopped(boolean value) {
        isStopped = value;
        // Starting posts run() asynchronously. Stopping schedules nothing, so the pending timer
        // chain ends at its next tick.
        if (!isStopped) getDisplay().asyncExec(this);
    }

    @Override
    public void run() {
        // A timer tick can fire after disposal, so run() returns here before touching the widget.
        if (isDisposed()) return;
        redraw();

        // Do not schedule the next frame while we are stopped
        if (isStopped()) return;

        // GIF delay is in hundredths of a second, so multiplying by 10 gives milliseconds. Short
        // delays are raised: 0 becomes 30 ms, 1 (10 ms) becomes 40 ms, 2 (20 ms) becomes 30 ms,
        // and 3 or more are kept unchanged.
        int sleepTime = currentImageData.delayTime * 10;

        if(sleepTime < 20){
            sleepTime += 30;
        }
        if(sleepTime < 30){
            sleepTime += 10;
        }
        getDisplay().timerExec(sleepTime, this);
    }

    final boolean useGIFBackground = false;
    private ImageData currentImageData;
    private ImageData[] imageDataArray;
    private int imageDataIndex;
    Color shellBackground;
    private boolean isStopped = false;
    private int x, y;
}
