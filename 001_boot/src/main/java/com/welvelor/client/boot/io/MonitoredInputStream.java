/*
 * Wraps another stream so that reading it reports progress to an optional Monitor and closes the
 * wrapped stream once the monitor reports cancellation. Both read methods add the bytes they read
 * to a running count, call updateIfNecessary, and add to downloadedLength. Skip, mark and reset
 * also adjust downloadedLength, but they leave the reporting count alone. The constructor
 * precomputes a readable total size from the given length.
 */
package com.welvelor.client.boot.io;

import com.welvelor.client.boot.interfaces.Monitor;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Wraps an input stream.
 * The monitor monitors the process of reading of an input stream. 
 */
public class MonitoredInputStream extends InputStream {
	
	public MonitoredInputStream(InputStream inputStream, int length,
			Monitor monitor, URLConnection con) {
		super();
		this.monitor = monitor;
		this.length = length;
		this.inputStream = inputStream;
		this.con = con;
		
		// Example: a length of 2,500,000 gives "2.5 MB", and 999,499 gives "999 KB"; dividing by a
		// power of ten always terminates, so divide never throws here.
		totalSize = getSize(length);
	}

	public int getDownloadedLength() {
		return downloadedLength;
	}

	public int length() {
		return length;
	}

	@Override
	public int read() throws IOException {
		
		int length = inputStream.read();
		if (length != -1) {
			loaded++;
			updateIfNecessary(loaded);
			downloadedLength++;
		}
		return length;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		
		int length = inputStream.read(b, off, len);
		if (length != -1) {
			loaded += length;
			updateIfNecessary(loaded);
			downloadedLength += length;
		}
		return length;
	}

	protected void updateIfNecessary(int loaded) throws IOException {
		
		if (monitor == null)
			return;
		
		// Reports only the bytes read since the last report, and only once more than 100,000 have
		// built up. For example, reads reaching 100,001 send worked(100001) and move lastUpdated;
		// a remainder below the interval is not reported here.
		if ((loaded - lastUpdated) > UPDATE_INTERVAL) {
			monitor.worked(loaded - lastUpdated);
			lastUpdated = loaded;
		}
		// Checked after every read that returned data; closing the wrapped stream is the way
		// cancellation reaches whoever is reading.
		if (monitor.isCancelled())
			inputStream.close();
	}

	protected String getSize(int length) {
		
		if (length < 1000000.0) {// < 1 MB
			return new StringBuilder(new BigDecimal(length).divide(KB).setScale(0, RoundingMode.HALF_UP).toString()).append(" KB").toString();
		} else 
			return new StringBuilder(new BigDecimal(length).divide(MB).setScale(1, RoundingMode.HALF_UP).toString()).append(" MB").toString();
	}
	
	@Override
	public long skip(long n) throws IOException {
		
		long skipped = inputStream.skip(n);
		downloadedLength += skipped;
		return skipped;
	}
	
	@Override
	public int available() throws IOException {
		
		return inputStream.available();
	}
	
	@Override
	public void close() throws IOException {
		
		// For an HTTP connection, disconnecting takes the place of closing the wrapped stream; in
		// every other case the stream itself is closed.
		if (con != null && con instanceof HttpURLConnection)
			((HttpURLConnection)con).disconnect();
		else
			inputStream.close();
	}

	@Override
	public void mark(int readlimit) {
		// Remembers the count so that reset can roll downloadedLength back along with the wrapped
		// stream's position; loaded and lastUpdated are not rolled back.
		markedLength = downloadedLength;
		inputStream.mark(readlimit);
	}

	@Override
	public void reset() throws IOException {
		downloadedLength = markedLength;
		inputStream.reset();
	}
	
	@Override
	public boolean markSupported() {
		return inputStream.markSupported();
	}
	
	int lastUpdated = 0;
	int loaded = 0;
	int length = 0;
	
	URLConnection con;
	int downloadedLength = 0;
	int markedLength = 0;
	InputStream inputStream;
	Monitor monitor;
	protected BigDecimal KB = new BigDecimal(1000);
	protected BigDecimal MB = new BigDecimal(1000000);
	protected String totalSize = "";
	private static final int UPDATE_INTERVAL = 100000; // 100 KB

}
