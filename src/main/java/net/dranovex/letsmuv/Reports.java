/*
 * Appends timestamped messages and exception stack traces to one plain log file per calendar day
 * in the app's private logs directory, gzips past days, deletes old gzip files and packs every log
 * into a zip for sending. All appends lock on the static SYN object, so separate instances still
 * write whole lines without interleaving. checkLastReports works at most once per day, judged by
 * the last-check time App stores: it gzips each past day file, then prunes .log.gz files by the
 * date in their names. createTempFile reads both kinds of file into a single archive in the
 * external cache directory.
 */
package net.dranovex.letsmuv;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Reports
{
    /**
     * Lock shared by every instance and created by the first constructor call; both forms of
     * writeMessage hold it for their whole append.
     */
    private static Object SYN;
    private File logsDir;
    private Context context;

    public Reports(final Context context) {
        this.context = context;
        if (Reports.SYN == null) {
            Reports.SYN = new Object();
        }
        // Opens the app-private directory for logs, creating it if needed; all plain and gzip log
        // files sit directly in it.
        this.logsDir = context.getDir("logs", Context.MODE_PRIVATE);	
        // Each new Reports adds this marker line to today's file.
        this.writeMessage("*** Starting APP ***");
    }

    public void writeMessage(final String msg) {
        this.writeMessage(msg, true);
    }

    private void writeMessage(final String msg, final boolean addDate) {
        // The name is today's date in yyyy-MM-dd form plus .log, so writes after local midnight
        // start a new file. checkLastReports and createTempFile find these files by the .log
        // suffix.
        final String path = this.logsDir.getAbsolutePath() + "/" + DateFormat.format("yyyy-MM-dd", Calendar.getInstance()) + ".log";
        // With addDate the line gets a date-time prefix ending in a colon. Every output ends with
        // a newline, so one call adds one line unless msg itself holds line breaks.
        final String output = (addDate ? DateFormat.format("yyyy-MM-dd kk:mm:ss : ", Calendar.getInstance()) : "") + msg + "\n";
        try {
            // Opening, writing and closing all happen under the shared lock, so two threads
            // appending at once cannot mix their bytes in the file.
            synchronized (Reports.SYN) {
                // The second argument opens in append mode, keeping what earlier calls wrote
                // today.
                final FileOutputStream fos = new FileOutputStream(path, true);
                try {
                    fos.write(output.getBytes("UTF-8"));
                    fos.close();
                }
                catch (UnsupportedEncodingException e2) {
                    Log.d(App.DEBUG_TAG, "writeMessage(msg, addDate):UnsupportedEncodingException");
                    e2.printStackTrace();
                }
                catch (IOException e3) {
                    Log.d(App.DEBUG_TAG, "writeMessage(msg, addDate):IOException");
                    e3.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            Log.d(App.DEBUG_TAG, "writeMessage(msg, addDate):FileNotFoundException");
            e.printStackTrace();
        }
    }

    /**
     * Writes a dated Exception header line and then the throwable's full stack trace to the same
     * day file, under the same lock as plain messages.
     */
    public void writeMessage(final Throwable e) {
        final String path = this.logsDir.getAbsolutePath() + "/" + DateFormat.format("yyyy-MM-dd", Calendar.getInstance()) + ".log";
        final String output = DateFormat.format("yyyy-MM-dd kk:mm:ss : ", Calendar.getInstance()) + "Exception\n";
        synchronized (Reports.SYN) {
            try {
                final FileOutputStream fos = new FileOutputStream(path, true);
                fos.write(output.getBytes("UTF-8"));
                // The PrintStream wraps the same stream, so the trace lands right after the
                // header, before the file is closed.
                e.printStackTrace(new PrintStream(fos));
                fos.close();
            }
            catch (FileNotFoundException e2) {
                Log.d(App.DEBUG_TAG, "writeMessage(e):FileNotFoundException");
                e2.printStackTrace();
            }
            catch (UnsupportedEncodingException e3) {
                Log.d(App.DEBUG_TAG, "writeMessage(e):UnsupportedEncodingException");
                e3.printStackTrace();
            }
            catch (IOException e4) {
                Log.d(App.DEBUG_TAG, "writeMessage(e):IOException");
                e4.printStackTrace();
            }
        }
    }

    public void checkLastReports() {
        final long now = Calendar.getInstance().getTimeInMillis();
        // The rotation runs only when more than a full day has passed since the time App last
        // recorded; otherwise the call does nothing.
        if (now - App.getApp().getLastCheckReport() > DateUtils.DAY_IN_MILLIS) {
            final File[] allLogFiles = this.logsDir.listFiles(new LogFilter());
            // Built with the same format writeMessage uses for its path, so it equals today's file
            // name exactly. That file is skipped because it is still being appended to.
            final String pattern = DateFormat.format("yyyy-MM-dd", Calendar.getInstance()) + ".log";
            final int length = allLogFiles.length;
            int i = 0;
            // compress every log except today's, then remove the plain file
            while (i < length) {
                final File f = allLogFiles[i];
                if (!pattern.equals(f.getName())) {
                    FileOutputStream fos = null;
                    try {
                        // Overwrite mode replaces any gzip left from an earlier attempt on the
                        // same day file.
                        fos = new FileOutputStream(f.getAbsolutePath() + ".gz", false);
                    }
                    catch (FileNotFoundException e) {
                        Log.d(App.DEBUG_TAG, "checkLastReports():FileNotFoundException");
                        e.printStackTrace();
                    }
                    if (fos != null) {
                        try {
                            final GZIPOutputStream zos = new GZIPOutputStream(fos);
                            final FileInputStream fis = new FileInputStream(f.getAbsolutePath());
                            final byte[] buffer = new byte[1024];
                            while (true) {
                                final int size = fis.read(buffer);
                                // read returns -1 at end of file, which ends the copy.
                                if (size <= 0) {
                                    break;
                                }
                                zos.write(buffer, 0, size);
                            }
                            fis.close();
                            zos.flush();
                            // finish writes the gzip trailer; without it the .gz could not be read
                            // back.
                            zos.finish();
                            zos.close();
                            fos.flush();
                            fos.close();
                            // The plain file is deleted only after its compressed copy was fully
                            // written. An IOException skips this, so the .log stays and is
                            // compressed again on a later run.
                            f.delete();
                        }
                        catch (IOException ex) {}
                    }
                }
                ++i;
            }
            // drop compressed logs older than four days
            final Calendar cal = Calendar.getInstance();
            // The limit is this moment minus App.LOG_ROTATION_DAYS days. With a value of N, a
            // check at noon sets the limit to noon N days ago. A file from that day parses to its
            // midnight, which is before the limit, so it is deleted, while a file from N-1 days
            // ago is kept.
            cal.add(Calendar.DATE, -App.LOG_ROTATION_DAYS);
            final Date limitDate = cal.getTime();
            final File[] allGZIPFiles = this.logsDir.listFiles(new LogGZFilter());
            final int length2 = allGZIPFiles.length;
            int j = 0;
            while (j < length2) {
                final File f = allGZIPFiles[j];
                // The date is the name up to its first dot, so yyyy-MM-dd.log.gz yields
                // yyyy-MM-dd, the form the parser below expects.
                final String txtDate = f.getName().substring(0, f.getName().indexOf("."));
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // A name that does not parse is logged and its file is kept.
                    final Date fileDate = dateFormat.parse(txtDate);
                    if (limitDate.after(fileDate)) {
                        f.delete();
                    }
                }
                catch (ParseException e2) {
                    Log.d(App.DEBUG_TAG, "checkLastReports():ParseException");
                    e2.printStackTrace();
                }
                ++j;
            }
            // The time is stored only after both passes, so another call within a day returns at
            // once.
            App.getApp().setLastCheckReport(now);
        }
    }

    /**
     * Builds the archive anew on each call and returns its file. On an IOException while creating
     * or finishing the archive, the same File is still returned, and it may then be missing or
     * incomplete.
     */
    public File createTempFile() {
        Log.d(App.DEBUG_TAG, "Reports.createTempFile()");
        File tmpFile = null;
        try {
            // The name is fixed, so each call overwrites the archive from the previous one.
            tmpFile = new File(App.getApp().getExternalCacheDir() + "/letsmuv_log.zip");
            Log.d(App.DEBUG_TAG, "Create log file: " + tmpFile.getAbsolutePath());
            final FileOutputStream fTmpFileStream = new FileOutputStream(tmpFile);
            final ZipOutputStream zipTmpFile = new ZipOutputStream(fTmpFileStream);
            final File[] allLogFiles = this.logsDir.listFiles(new LogFilter());
            final int length = allLogFiles.length;
            int i = 0;
            // plain logs are gzipped before being added to the archive
            while (i < length) {
                final File f = allLogFiles[i];
                // Today's log is included too. Each log is compressed whole in memory before its
                // entry is written, so memory use grows with the largest log.
                final ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
                try {
                    final GZIPOutputStream zos = new GZIPOutputStream(byteOS);
                    final FileInputStream fis = new FileInputStream(f.getAbsolutePath());
                    final byte[] buffer = new byte[512];
                    while (true) {
                        final int size = fis.read(buffer);
                        if (size <= 0) {
                            break;
                        }
                        zos.write(buffer, 0, size);
                    }
                    zos.flush();
                    fis.close();
                    zos.close();
                    byteOS.flush();
                    // The .gz suffix makes every entry in the archive a gzip file, whether it was
                    // compressed here or earlier by checkLastReports.
                    final ZipEntry entry = new ZipEntry(f.getName() + ".gz");
                    zipTmpFile.putNextEntry(entry);
                    zipTmpFile.write(byteOS.toByteArray());
                    zipTmpFile.closeEntry();
                    byteOS.close();
                }
                catch (IOException e) {
                    // A file that fails is recorded in today's log and skipped; the loop goes on
                    // with the next file.
                    this.writeMessage(e);
                }
                ++i;
            }
            // already compressed logs are added as they are
            final File[] allGZIPFiles = this.logsDir.listFiles(new LogGZFilter());
            final int length2 = allGZIPFiles.length;
            int k = 0;
            while (k < length2) {
                final File f2 = allGZIPFiles[k];
                // The whole gzip file is buffered in memory and then written as one entry named
                // after the file.
                final ByteArrayOutputStream byteOS2 = new ByteArrayOutputStream();
                final byte[] buffer2 = new byte[512];
                try {
                    final FileInputStream fis2 = new FileInputStream(f2.getAbsolutePath());
                    while (true) {
                        final int size2 = fis2.read(buffer2);
                        if (size2 <= 0) {
                            break;
                        }
                        byteOS2.write(buffer2, 0, size2);
                    }
                    fis2.close();
                    byteOS2.flush();
                    final ZipEntry entry2 = new ZipEntry(f2.getName());
                    zipTmpFile.putNextEntry(entry2);
                    zipTmpFile.write(byteOS2.toByteArray());
                    zipTmpFile.closeEntry();
                    byteOS2.close();
                }
                catch (FileNotFoundException e2) {
                    this.writeMessage(e2);
                }
                catch (IOException e3) {
                    this.writeMessage(e3);
                }
                ++k;
            }
            // finish writes the zip central directory; the file stream is flushed and closed only
            // after it.
            zipTmpFile.finish();
            zipTmpFile.close();
            fTmpFileStream.flush();
            fTmpFileStream.close();
            return tmpFile;
        }
        catch (IOException e4) {
            e4.printStackTrace();
            return tmpFile;
        }
    }

    /**
     * Accepts names ending in .log only, so gzip files, which end in .gz, are left out.
     */
    private class LogFilter implements FilenameFilter
    {
        @Override
        public boolean accept(final File dir, final String name) {
            return name.endsWith(".log");
        }
    }

    /**
     * Accepts only gzip copies of day logs, the files checkLastReports makes.
     */
    private class LogGZFilter implements FilenameFilter
    {
        @Override
        public boolean accept(final File dir, final String name) {
            return name.endsWith(".log.gz");
        }
    }
} // class Reports
