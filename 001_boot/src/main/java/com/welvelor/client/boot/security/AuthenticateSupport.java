/*
 * Shows a window with an embedded browser on an authentication page, then blocks in its own event
 * loop until that window is disposed. When a page finishes loading and its text contains the
 * refresh-token marker, the token is cut out of the page text and the window closes. The Close
 * button, Enter and Escape also close the window, leaving the token empty. authenticate returns
 * whatever token was captured, or an empty string.
 */
package com.welvelor.client.boot.security;

import com.welvelor.client.boot.beans.Mode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AuthenticateSupport extends Shell {
	protected Browser authBrowser;
	protected Button closeButton;

	public static void main(String[] args) {
		try {
			var display = Display.getDefault();
			var shell = new AuthenticateSupport(display);
			// A standalone entry point that always uses the development address and discards any
			// captured token.
			shell.open();
			shell.layout();
			shell.setAuthURL(DEVEL_AUTH_URL);
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String authenticate(Mode mode) {
		
		var display = getDisplay();
		
		open();
		layout();
		setAuthURL(mode == Mode.Development ? DEVEL_AUTH_URL : PRODUCTION_AUTH_URL);
		
		// Runs the event loop here so that authenticate returns only after the shell is disposed,
		// whether by success, Close or Escape.
		while (!isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return authToken;
	}
	
	/**
	 * Create the shell.
	 * @param display
	 */

	public AuthenticateSupport(Display display) {
		
		super(display, SWT.SHELL_TRIM);
		setLayout(new GridLayout(1, false));
		
		createContents();
		addListeners();
	}
	
	protected void cancel() {
		
		dispose();
	}

	/**
	 * Takes the text from two characters after the first '=' up to the first '<br', trimmed. For
	 * example, "token = abc<br>" gives 6+2=8 and 11, which yields "abc". If either marker is
	 * missing, substring throws.
	 */
	protected String getRefreshToken(String string) {
		
		var index = string.indexOf("=") + 2;
		var valueEnd = string.indexOf("<br");
		return string.substring(index, valueEnd).trim();
	}
	
	protected void setAuthURL(String authURL) {
		
		authBrowser.setUrl(authURL);
	}

	
	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Authenticate");
		setSize(800, 600);
		
		authBrowser = new Browser(this, SWT.NONE);
		authBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		var noteLabel = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		noteLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		closeButton = new Button(this, SWT.NONE);
		var gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_closeButton.minimumWidth = 86;
		gd_closeButton.widthHint = 86;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Close");

		setDefaultButton(closeButton);
		
		// Centring runs after setSize, so it works from the final 800 by 600 bounds.
		centre();
	}
	
	protected void centre() {
		
		// center on screen
		var screen = getDisplay().getBounds();
		var bounds = getBounds();
		var x = screen.x + (screen.width - bounds.width) / 2;
		var y = screen.y + (screen.height - bounds.height) / 2;
		setLocation(x, y);		
	}

	protected void addListeners() {
		
		authBrowser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				// getText returns the page source, so the marker is matched against the HTML;
				// disposing the shell on success ends the loop in authenticate.
				if (authBrowser.getText().contains("Refresh token = ")) {
					authToken = getRefreshToken(authBrowser.getText());
					dispose(); // authentication success
				}
			}
		});
		
		closeButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				dispose();	
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
				// A default selection, such as Enter on the default button, behaves like a click.
				widgetSelected(e);
				
			}
		});
		
		addListener(SWT.Traverse, event -> {
			
			switch (event.detail) {
			case SWT.TRAVERSE_ESCAPE:
				// when escape is pressed, perform the cancel operation
				event.detail = SWT.TRAVERSE_NONE;
				event.doit = false; // prevent multiple dispose from happening;
				cancel();
				break;
			}
		});
	}


	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Stays empty unless a page showed the token, so Close or Escape makes authenticate return an
	 * empty string.
	 */
	protected String authToken = "";
	
	protected static final String DEVEL_AUTH_URL = "https://oauth2.devel.authhost.example/?auto=true";
	protected static final String PRODUCTION_AUTH_URL = "https://oauth2.authhost.example/?auto=true";
}
