/*
 * Builds an ImageWidget from one 16 × 16, 24-bit frame, plays it, lets the queued events run, and
 * checks that disposing it by hand leaves it disposed.
 */
package com.welvelor.client.boot.ui;

import static org.junit.Assert.assertTrue;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The image widget that the boot bundle offers the application bundles.
 */
public class ImageWidgetTest {

	@Test
	public void aSingleFrameImagePlaysUntilTheCallerDisposesTheWidget() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		ImageWidget widget = new ImageWidget(shell, new ImageData[] {new ImageData(16, 16, 24, new PaletteData(0xff0000, 0xff00, 0xff))});
		widget.play();
		// readAndDispatch returns false once no event is queued, which ends this loop without
		// blocking.
		while (display.readAndDispatch()) {
		}
		widget.dispose();
		assertTrue(widget.isDisposed());
		shell.dispose();
	}
}
