/*
 * Implements Monitor as an SWT progress window whose calls may come from any thread: update queues
 * each one onto the UI thread and drops it once the display or the window is disposed. beginTask
 * rebuilds the bar because indeterminate is a creation style, and worked and done move its
 * selection. Cancel sets a flag that the worker polls through isCancelled, then closes the window.
 * close also withdraws the service registration handed in by setServiceRegistration.
 */
package com.welvelor.client.boot.widgets;

import com.welvelor.client.boot.interfaces.Monitor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.ServiceRegistration;

/**
 * The progress window of provisioning, registered as the Monitor service. It may be called from any
 * thread; the application closes it once it is up.
 */
public class ProgressDialog implements Monitor {

	protected Display display;
	protected Shell shell;
	protected Label taskLabel, subTaskLabel;
	protected ProgressBar progressBar;
	/**
	 * Volatile because the UI thread writes it and the provisioning thread reads it.
	 */
	protected volatile boolean cancelled;
	protected ServiceRegistration<?> registration;

	public ProgressDialog(Display display) {
		this.display = display;
		// No close style is requested, so the window goes away through Cancel or close().
		shell = new Shell(display, SWT.TITLE | SWT.BORDER);
		shell.setText("Candata");
		shell.setLayout(new GridLayout(1, false));
		taskLabel = new Label(shell, SWT.NONE);
		taskLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		subTaskLabel = new Label(shell, SWT.NONE);
		subTaskLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		createProgressBar(SWT.HORIZONTAL);
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> {
			cancelled = true;
			close();
		});
		shell.pack();
	}

	public void open() {
		shell.open();
	}

	protected void createProgressBar(int style) {
		// A style cannot change on an existing widget, so the old bar is replaced; moveBelow keeps
		// the new one between the sub-task label and the Cancel button.
		if (progressBar != null)
			progressBar.dispose();
		progressBar = new ProgressBar(shell, style);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_progressBar.widthHint = 360;
		progressBar.setLayoutData(gd_progressBar);
		progressBar.moveBelow(subTaskLabel);
		shell.layout();
	}

	//runs on the UI thread, unless the window is gone
	protected void update(Runnable change) {
		// asyncExec on a disposed display throws; the shell check covers a window closed while the
		// change was queued.
		if (!display.isDisposed())
			display.asyncExec(() -> {
				if (!shell.isDisposed())
					change.run();
			});
	}

	@Override
	public void setTaskName(String taskName) {
		update(() -> taskLabel.setText(taskName));
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	//a length of -1 shows an indeterminate bar
	@Override
	public void beginTask(String task, int length) {
		update(() -> {
			taskLabel.setText(task);
			createProgressBar(length < 0 ? SWT.HORIZONTAL | SWT.INDETERMINATE : SWT.HORIZONTAL);
			if (length >= 0) {
				// A bar's maximum must exceed its minimum of 0, so a length of 0 becomes a maximum
				// of 1.
				progressBar.setMaximum(Math.max(length, 1));
				progressBar.setSelection(0);
			}
		});
	}

	@Override
	public void subTask(String name) {
		update(() -> subTaskLabel.setText(name));
	}

	@Override
	public void worked(int amount) {
		update(() -> progressBar.setSelection(progressBar.getSelection() + amount));
	}

	@Override
	public void done() {
		update(() -> progressBar.setSelection(progressBar.getMaximum()));
	}

	@Override
	public void setServiceRegistration(ServiceRegistration<?> registration) {
		this.registration = registration;
	}

	@Override
	public void close() {
		if (registration != null) {
			// Unregistering twice throws IllegalStateException; nulling the field makes later
			// calls skip this block.
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				// already unregistered
			}
			registration = null;
		}
		update(shell::dispose);
	}
}
