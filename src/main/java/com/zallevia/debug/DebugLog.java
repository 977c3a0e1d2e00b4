package com.zallevia.debug;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The driver's debug log. Messages go to the log writer (DriverManager's or a data source's),
 * the log stream and the log file, whichever are set; logging is on once any of them is.
 */
public final class DebugLog
{
    /**
     * All state is static and shared by every caller in the JVM; each access holds the class lock.
     */
    private static PrintWriter logWriter;
    private static PrintStream logStream;
    private static PrintWriter fileWriter;
    private static String fileName;

    private DebugLog()
    {
    }

    public static synchronized boolean isEnabled()
    {
        return logWriter != null || logStream != null || fileWriter != null;
    }

    public static synchronized void println(String msg)
    {
        if (logWriter != null) {
            logWriter.println(msg);
            // The writer is flushed after each message. The file writer flushes on println by
            // itself.
            logWriter.flush();
        }
        if (logStream != null)
            logStream.println(msg);
        if (fileWriter != null)
            fileWriter.println(msg);
    }

    public static void log(Class<?> source, String msg)
    {
        println(source.getName() + ": " + msg);
    }

    /** A null writer only drops the writer; a log file stays open
     */
    public static synchronized void setLogWriter(Object caller, PrintWriter w)
    {
        logWriter = w;
    }

    public static synchronized void setLogStream(Object caller, PrintStream s)
    {
        logStream = s;
    }

    /** Appends to the named file; the same name again keeps the open file
     */
    public static synchronized void setLogFile(Object caller, String path)
    {
        // A null or empty path is ignored and leaves the current file open.
        if (path == null || path.length() == 0 || path.equals(fileName))
            return;
        try {
            // The new file opens before the old one closes, so a failure keeps logging to the old
            // file. True appends rather than truncates.
            PrintWriter w = new PrintWriter(new FileWriter(path, true), true);
            if (fileWriter != null)
                fileWriter.close();
            fileWriter = w;
            fileName = path;
        } catch (IOException e) {
            // A failure is reported on standard output, not thrown.
            System.out.println("Cannot open log file " + path + ": " + e.getMessage());
        }
    }
}
