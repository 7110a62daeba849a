/*
 * Writes timestamped entries to one file per day in a logs directory, named from the context and
 * the date, and falls back to stderr when no file could be opened or after dispose. Each log call
 * formats the current day, closes the open writer if that day differs from the last one seen,
 * reopens through openLog if needed, then writes under the object's lock. Callers must stop
 * logging to the file by calling dispose, which closes it for good.
 */
package net.taldatec.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class SimpleLog {
	private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd");

	private SimpleDateFormat entryFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	private String context = "no-context";

	private String lastDay = "";

	private PrintWriter writer = null;

	private boolean disposed = false;

	public SimpleLog(String context) {
		this.context = context;
	}

	private void closeLog() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	private synchronized void writeLog(String context, Date d, String message, Throwable t) {
		if (writer == null) {
			System.err.println(message + "");
			if (t != null) {
				t.printStackTrace();
			}
		} else {
			writer.println(entryFormat.format(d) + "\t" + message);
			if (t != null) {
				// Only the throwable's frames are written, each on its own indented line; its
				// toString and any causes are not.
				for (StackTraceElement e : t.getStackTrace()) {
					writer.println("  .  .  .   \t" + e.toString());
				}
			}
			// Flushed per entry so the file holds it even if the process ends without dispose.
			writer.flush();
		}
	}

	private void openLog(String context, String day) {
		if (writer == null) {
			try {
				File dir = new File("logs");
				dir.mkdirs();
				File log = new File(dir, context + "." + day + ".txt");
				System.err.println("LOGFILE IS " + log.getAbsolutePath());
				// Opening appends to any existing file of the same name, so restarting within a
				// day keeps that day's entries; an open failure leaves writer null and
				// entries go to stderr.
				writer = new PrintWriter(new FileOutputStream(log, true));
			} catch (IOException iox) {
			}
		}
	}

	private String getDay(Date d) {
		return fileNameFormat.format(d);
	}

	public void log(String message, Throwable t) {
		if (disposed) {
			System.err.println(message + "");
			if (t != null) {
				t.printStackTrace();
			}
		} else {
			Date d = new Date();
			String day = getDay(d);
			// When the date string changes, the old file is closed so openLog starts the new day's
			// file.
			if (!day.equals(lastDay)) {
				closeLog();
				lastDay = day;
			}
			// openLog does nothing while a writer is open, so it opens a file only on the first
			// call, after a day change, or after an earlier open failed.
			openLog(context, day);
			writeLog(context, d, message, t);
		}
	}

	public void dispose() {
		disposed = true;
		closeLog();
	}

}
