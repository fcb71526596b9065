package com.ibm.etools.mft.samples.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread copying a stream into an OutputStream until the end of the stream, so that a child
 * process never blocks on a full pipe (e.g. its error output).
 */
public class StreamReader extends Thread {

	InputStream in;
	OutputStream out;

	public StreamReader(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		setDaemon(true);
	}

	public void run() {
		byte[] buffer = new byte[1024];
		try {
			for (int n; (n = in.read(buffer)) != -1;) {
				synchronized (out) {
					out.write(buffer, 0, n);
				}
			}
		} catch (IOException e) {
			// The process has gone; nothing more to copy.
		}
	}
}
