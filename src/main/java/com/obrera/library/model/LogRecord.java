/*
 * Persisted log entry whose data text starts with the creation time from Date.toString, followed
 * by a newline and the message. The throwable form appends the full stack trace after the text,
 * adding a separating newline only when the text is non-empty.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class LogRecord extends Model {
    @Column(name = "action") public String action;
    @Column(name = "data") public String data;

    /**
     * Empty constructor lets ActiveAndroid create instances when it loads rows.
     */
    public LogRecord(){
    }

    public LogRecord(String action, String text){
        this.action = action;
        this.data = new Date() + "\n" + (text == null ? "" : text);
    }

    public LogRecord(String action, String text, Throwable throwable){
        this(action, (text == null || text.isEmpty() ? "" : text + "\n") + throwableString(throwable));
    }

    /**
     * throwable must be non-null.
     */
    private static String throwableString(Throwable throwable){
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        throwable.printStackTrace(printWriter);

        return stringWriter.toString();
    }
}
