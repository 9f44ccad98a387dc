/*
 * Gathers platform-specific behaviour for the SWT user interface. It classifies the windowing
 * system once, at class load, and scales layout hints by the screen DPI relative to 96. It gives
 * OK and Cancel buttons mnemonics and classpath icons on GTK, hides a directory with the attrib
 * command, and sets the macOS dock icon through reflection.
 */
package com.welvelor.client.boot.os;

import com.welvelor.client.boot.Login;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/*
 *  SWT Platform return values:
 *  	windows, win32
 *  	Linux GTK, gtk
 *  	MAC OS X Carbon or Cocoa, carbon, cocoa
 * 
 */
public class Platform {
	
	private static String OS_NAME = SWT.getPlatform();
	
	public static boolean isWindows = OS_NAME.equals("win32");
	public static boolean isGTK = OS_NAME.equals("gtk");
	/**
	 * macOS is also detected from the os.name system property, so it is recognised even when SWT
	 * reports another platform name.
	 */
	public static boolean isOSX = OS_NAME.equals("carbon") || OS_NAME.equals("cocoa") || System.getProperty("os.name").contains("OS X"); 

	public static float getMagnification() {

		// Returns the horizontal DPI divided by 96, so 144 DPI gives 1.5; on macOS the factor is
		// always 1.
		if (isOSX)
			return 1f;
		else {
			float currentDPI = Display.getDefault().getDPI().x;
			return currentDPI / DEFAULT_DPI;
		}
	}
	
	public static boolean isWindows() {
		
		return isWindows;
	}
	
	protected static float DEFAULT_DPI = 96f;

	public static void initializeToolkit() {
		
		// Calling getDefaultToolkit only forces the AWT toolkit to initialise; its result is
		// discarded.
		if (isOSX)
			Toolkit.getDefaultToolkit();
	}
	
	public static void createOKButton(Composite comp, Button okButton) {
		
		GridData gd_okButton = new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.DEFAULT, true, false);
		gd_okButton.widthHint = 80;
		okButton.setLayoutData(gd_okButton);
		// Making this the shell's default button lets the Enter key trigger it.
		comp.getShell().setDefaultButton(okButton);
		
		// On GTK the ampersand makes O the mnemonic letter, and an icon is added as well.
		okButton.setText((isGTK) ? "&OK" : "OK");

		if (isGTK)
			okButton.setImage(getImage("ok.png"));

	}

	public static void createCancelButton(Composite comp, Button cancelButton) {
		
		cancelButton.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.DEFAULT, true, false));
		cancelButton.setText((isGTK) ? "&Cancel" : "Cancel");

		if (isGTK)
			cancelButton.setImage(getImage("cancel.png"));
		
	}
	
	protected static Image getImage(String name) {
		
		try {
			InputStream in = getImageInputStream(name);
			// A resource that cannot be found yields null, so the button simply gets no image.
			if (in == null)
				return null;
			var image = new Image(Display.getDefault(), in);
			in.close();
			return image;
		} catch (IOException ioe) {
			return null;
		}
	}
	
	protected static InputStream getImageInputStream(String name) {

		// The lookup goes through the Login class loader, so the name is resolved relative to that
		// loader's classpath root.
		return Login.class.getClassLoader().getResourceAsStream(name);
	}
	
	/*
	 * Hides a directory in Windows.
	 * Silently fails
	 */
	public static void hideWindowsDirectory(File directory) {
		
		try {
			// Waits for the attrib process so that the hidden attribute is in place before the
			// method returns.
			var proc = Runtime.getRuntime().exec(new String[] {"attrib", "+h", directory.getAbsolutePath()});
			proc.waitFor();
		} catch (Throwable t) {
			
		}
	}
	
    public static void setApplicationIcon(java.net.URL iconURL) {
    	/*
    	 * Use reflection to avoid compilation issues with MacOS specific code & libraries
    	 */
    	try {
    		Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
    		// getApplication is static, so it is invoked with a null target; any failure only
    		// prints a stack trace.
    		Object application = applicationClass.getMethod("getApplication").invoke(null, null);
    		Method setDockIconImage = application.getClass().getMethod("setDockIconImage", java.awt.Image.class);
    		setDockIconImage.invoke(application, new ImageIcon(iconURL).getImage());
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    	
	public static org.eclipse.swt.widgets.Composite adjustDPI(org.eclipse.swt.widgets.Composite composite) {

		// Skips the tree walk when the factor is exactly 1, which is always the case on macOS.
		if (getMagnification() == 1) // nothing to scale
			return composite;
		adjust(composite);
		return composite;
	}
	
	/**
	 * Walks the widget tree depth-first, scaling each child's layout data and recursing into
	 * nested composites.
	 */
	protected static void adjust(org.eclipse.swt.widgets.Composite composite) {
		
		for (org.eclipse.swt.widgets.Control control : composite.getChildren()) {
			adjustLayout(control);
			if (control instanceof org.eclipse.swt.widgets.Composite)
				adjust((org.eclipse.swt.widgets.Composite)control);
		}
	}
	
	protected static void adjustLayout(org.eclipse.swt.widgets.Control control) {
		
		var ld = control.getLayoutData();
		if (ld instanceof GridData) {
			var gd_control = (GridData)ld;
			// Only values that were set get scaled: SWT.DEFAULT hints and zero minimums are left
			// alone. For example, widthHint 80 at a factor of 1.5 becomes 120, with intValue
			// truncating toward zero. Each call scales again, so running adjustDPI twice on the
			// same tree compounds the factor.
			if (gd_control.heightHint != org.eclipse.swt.SWT.DEFAULT)
				gd_control.heightHint = new Float(gd_control.heightHint * getMagnification()).intValue();
			if (gd_control.widthHint != org.eclipse.swt.SWT.DEFAULT)
				gd_control.widthHint = new Float(gd_control.widthHint * getMagnification()).intValue();
			if (gd_control.minimumHeight != 0)
				gd_control.minimumHeight = new Float(gd_control.minimumHeight * getMagnification()).intValue();
			if (gd_control.minimumWidth != 0)
				gd_control.minimumWidth = new Float(gd_control.minimumWidth * getMagnification()).intValue();
			control.setLayoutData(gd_control);
		}
	}
}
