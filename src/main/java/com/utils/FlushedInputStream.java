/*
 * Repeats the wrapped stream's skip until n bytes are passed or the stream ends.
 */
package com.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose skip goes on until n bytes are skipped or the stream ends, so that a
 * decoder reading from a slow network stream does not stop short.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = in.skip(n - total);
			// A zero skip may mean the data is slow or the stream has ended; reading one byte
			// tells the two apart. A result of -1 ends the loop; otherwise that byte counts as
			// skipped.
			if (skipped == 0) {
				if (read() < 0) {
					break;
				}
				skipped = 1;
			}
			total += skipped;
		}
		// Less than n only if the stream ended; 0 when n is 0 or negative.
		return total;
	}
}
