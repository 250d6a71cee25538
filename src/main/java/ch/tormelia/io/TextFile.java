/*
 * Static helpers for line-based text I/O on byte streams: open and create return null instead of
 * throwing, readln reads one line, writeln writes one line ending in CRLF, and close ignores
 * errors. Each byte read becomes one char, so text is treated as a single-byte encoding.
 */
package ch.tormelia.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextFile {
	/**
	 * Anything that is not an InputStream is cast to OutputStream; any exception, including from
	 * that cast, is ignored.
	 */
	public static void close(Object f) {
		try {
			if (f instanceof InputStream) {
				((InputStream)f).close();
			}
			else {
				((OutputStream)f).close();
			}
		}
		catch (Exception e) {
		}
	}

	public static FileOutputStream create(String fname) {
		try {
			return new FileOutputStream(fname);
		}
		catch (Exception e) {
			return null;
		}
	}

	private static String eliminateNewLine(String s) {
		if (s == null) {
			return s;
		}
		int ps = s.length();
		
		// Trailing '\n' characters are removed first, then trailing '\r', so "ab\r" gives "ab".
		for (; ps > 0 && s.charAt(ps - 1) == '\n'; --ps);
		for (; ps > 0 && s.charAt(ps - 1) == '\r'; --ps);
		return s.substring(0, ps);
	}


	public static FileInputStream open(String fname) {
		File f = new File(fname);
		if (!f.canRead()) {
			return null;
		}
		try {
			return new FileInputStream(f);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static String readln(InputStream f) {
		try {
			char inbuf[] = new char[100000];
			int ps = 0;
			
			while (true) {
				int c = f.read();
				
				// At end of stream, a partial line is still returned; null means nothing was read,
				// while an empty line gives "".
				if (c < 0) {
					if (ps > 0) {
						break;
					}
					return null;
				}
				if (c == '\n') {
					break;
				}
				inbuf[ps++] = (char)c;
			}
			return eliminateNewLine(new String(inbuf, 0, ps));
		}
		catch (IOException e) {
		}
		return null;
	}

	public static boolean writeln(OutputStream f, String b) {
		try {
			// getBytes uses the platform default charset.
			f.write((b + "\r\n").getBytes());
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

}
