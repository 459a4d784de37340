/*
 * Turns a java.util.logging record into one CRLF-terminated line: level, shortened class name,
 * thread ID, time and message, with any stack trace appended. The line is also printed to standard
 * output.
 */
package com.welnerix.launcher.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LauncherLogFormatter extends Formatter {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private final String quickSeparator = "\r\n";

    @Override
    public String format(LogRecord record) {
        // A new SimpleDateFormat on each call, because one shared instance is not safe across
        // threads.
        String time = new SimpleDateFormat(PATTERN).format(new Date(record.getMillis()));
        String message = record.getMessage();
        Throwable lvThrowable = record.getThrown();

        if (lvThrowable != null) {
            StringWriter sw = new StringWriter();
            lvThrowable.printStackTrace(new PrintWriter(sw));
            message = record.getMessage() + quickSeparator + sw.toString();
        }

        String logLevel = record.getLevel().getName();
        String longClassName = record.getSourceClassName();//com.tfc.abc.def.UpdateClass

        //long to short
        StringBuilder lvShortClassNameSb = new StringBuilder();
        // split takes a regular expression, so the dot sits in a character class. A bare "." would
        // match every character.
        String[] temp = longClassName.split("[.]");
        for (int i = 0; i < temp.length; i++) {
            if (i != temp.length - 1) {
                // Package parts keep only their first letter; the last part, the class name, is
                // kept whole.
                lvShortClassNameSb.append(temp[i].charAt(0)).append(".");
            } else {
                lvShortClassNameSb.append(temp[i]);
            }
        }
        String shortClassName = lvShortClassNameSb.toString();//c.t.a.d.UpdateClass

        String method = record.getSourceMethodName();
        int threadId = record.getThreadID();

        // The result looks like "[INFO c.t.a.d.UpdateClass-12,<time>]: message".
        String ResultMessage = String.format("[%1$s %2$s-%4$s,%5$s]: %6$s\r\n",
                logLevel, shortClassName, method, threadId, time, message);
        System.out.print(ResultMessage);

        return ResultMessage;
    }
}
