package com.qihoo.freewifi.plugin.unzip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of a zip archive.
 */
public class FastUnzip {

	private final ZipFile mZipFile;

	public FastUnzip(String path) throws IOException {
		mZipFile = new ZipFile(path);
	}

	public Enumeration<UnzipEntry> entries() {
		final Enumeration<? extends ZipEntry> entries = mZipFile.entries();
		return new Enumeration<UnzipEntry>() {
			@Override
			public boolean hasMoreElements() {
				return entries.hasMoreElements();
			}

			@Override
			public UnzipEntry nextElement() {
				return new UnzipEntry(mZipFile, entries.nextElement());
			}
		};
	}

	public void close() throws IOException {
		mZipFile.close();
	}

	public static class UnzipEntry {
		private final ZipFile mZipFile;
		private final ZipEntry mEntry;

		UnzipEntry(ZipFile zipFile, ZipEntry entry) {
			mZipFile = zipFile;
			mEntry = entry;
		}

		public String getName() {
			return mEntry.getName();
		}

		/** The entry's uncompressed bytes; valid until the archive is closed. */
		public InputStream getInputStream() throws IOException {
			return mZipFile.getInputStream(mEntry);
		}
	}
}
