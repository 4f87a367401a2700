package com.jaldeZo.ostnarutooffline;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/** SKELETON: HTTP download of one file. */
final class DownloadHelper {
	interface ProgressListener {
		void setTotalBytes(long totalBytes);
		int getProgressStep();
		/** Returns true to cancel. */
		boolean onProgress(long progressBytes);
	}

	private DownloadHelper() { }

	static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
