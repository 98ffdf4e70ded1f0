/*
 * Holds one report entry made of a type, a message, a level and a code, all set by the
 * constructor.
 */
package com.transsion.athena.data;

public class ReportRecord {
    public int type;
    public String message;
    public int level;
    public int code;

    public ReportRecord(int type, String message, int level, int code) {
        this.type = type;
        this.message = message;
        this.level = level;
        this.code = code;
    }
}
