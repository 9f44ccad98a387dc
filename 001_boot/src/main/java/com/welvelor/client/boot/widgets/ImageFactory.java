/*
 * Loads images from the "images/" folder of a given class loader and caches them by file name, so
 * repeated requests return the same Image. Only the first frame of each file is kept. Images
 * belong to the default display. A listener registered when the class is initialised disposes
 * every cached image when that display is disposed.
 */
package com.welvelor.client.boot.widgets;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

    /**
     * A factory that loads and caches images.
     *
     */
    public class ImageFactory {

        /**
         * Get selected image.
         *
         * @param name image file name below "images/"
         * @return the cached image
         */
        public static Image getImage(final String name, ClassLoader classLoader) {

            // The cache is keyed by name only, so a later call with a different class loader still
            // returns the image that was loaded first.
            if (images.get(name) == null)
                try {
                    Image imageNormal = images.get(name);

                    if (imageNormal == null) {
                        InputStream in = classLoader.getResourceAsStream("images/" + name);

                        // ImageLoader decodes every frame, for example all frames of an animated
                        // GIF, but only data[0] becomes the cached Image.
                        ImageData[] data = new ImageLoader().load(in);


                        imageNormal = new Image(display, data[0]);
                        images.put(name, imageNormal);

                        in.close();
                    }

                } catch (IOException e) {
                    throw new RuntimeException("Unable to load image " + name, e);
                }

            return images.get(name);
        }

        protected static Display display = Display.getDefault();

        private static HashMap<String, Image> images;

        static {
            // Dispose all cached images when the display is disposed
            display.addListener(SWT.Dispose, new Listener() {

                @Override
                public void handleEvent(Event event) {

                    for (Image image : images.values())
                        image.dispose();

                }
            });
            // The map is created after the listener is added. Both happen once in this static
            // block, before any getImage call can reach the cache.
            images = new HashMap<>();
        }
    }
