package com.welvelor.client.boot.interfaces;

import org.osgi.framework.ServiceRegistration;

public interface Monitor {

	/**
	 * Set the task name.
	 * 
	 * @param taskName
	 */
	public void setTaskName(String taskName);

	/**
	 * Readers such as MonitoredInputStream poll this and close their stream once it returns true.
	 */
	public boolean isCancelled();

	/**
	 * 
	 * @param task
	 *            The name of the task
	 * @param length
	 *            the total length of work
	 */
	public void beginTask(String task, int length);

	/**
	 * Set the sub-task name.
	 * 
	 * @param name
	 */
	public void subTask(String name);

	/**
	 * Invoked with the number of work units just completed.
	 * 
	 * @param amount
	 */
	public void worked(int amount);

	public void done();

	public void setServiceRegistration(ServiceRegistration<?> registration);

	void close();

}
