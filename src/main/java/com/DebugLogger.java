/*
 * DebugLogger writes log messages to logcat in bordered chunks of up to 4000 characters and can
 * also append them to a per-day text file on a background thread. logInternal applies the gate,
 * takes the tag and stack info from the caller's stack frame, turns the message into text (plain,
 * JSON or XML, chosen by the high nibble of the level), and then sends it to each output. All
 * settings are static fields shared by every caller, and logObject is the only public entry point;
 * it logs at INFO with the default tag.
 */
package com;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebugLogger {
    private static boolean enableFileLog = false;
    private static boolean enableLogcat = true;
    private static String defaultTag = "TAG";
    private static boolean useClassNameTag = true;
    private static boolean showStackInfo = true;
    private static boolean enableFileOutput = false;
    private static boolean showBorder = true;
    /**
     * Minimum levels for each output. logInternal returns early only when a level is below both of
     * them.
     */
    private static int logcatLevel = Log.VERBOSE;
    private static int fileLevel = Log.VERBOSE;
    private static String defaultLogDir;
    private static final String lineSeparator;
    private static String logDir;
    /**
     * Indexed by level minus 2. Log.VERBOSE is 2, so levels 2 to 7 map to V through A, and any
     * other level would index out of range.
     */
    private static final char[] levelLetters = new char[]{'V', 'D', 'I', 'W', 'E', 'A'};
    /**
     * The first five characters give the MM-dd file name; everything after the space gives the
     * HH:mm:ss.SSS time prefix.
     */
    private static final Format timeFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS ", Locale.getDefault());
    /**
     * Created on first file write; one thread keeps the appends in submission order.
     */
    private static ExecutorService executor;

    static {
        System.getProperty("file.separator");
        lineSeparator = System.getProperty("line.separator");
    }

    public static void logObject(final Object object) {
        logInternal(Log.INFO, defaultTag, object);
    }

    private static void writeToFile(int level, final String tag, String msg) {
        Date now = new Date(System.currentTimeMillis());

        String format = timeFormat.format(now);

        // 今日的日志文件
        String date = format.substring(0, 5);
        final String time = format.substring(6);

        // logDir is used when set, else defaultLogDir. The directory is joined directly to the
        // date, so it must end with a separator.
        final String filePath = (logDir == null ? defaultLogDir : logDir) + date + ".txt";

        // The file is checked or created on the calling thread; only the append runs on the
        // executor.
        if (!ensureFile(filePath)) {
            Log.e(tag, "log to " + filePath + " failed!");
            return;
        }

        final String logLine = time + levelLetters[level - 2] + "/" + tag + msg + lineSeparator;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BufferedWriter writer = null;
                try {
                    try {
                        // Opens in append mode, so each call adds one line to the day's file.
                        writer = new BufferedWriter(new FileWriter(filePath, true));
                        writer.write(logLine);
                        Log.d(tag, "log to " + filePath + " success!");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(tag, "log to " + filePath + " failed!");
                    }
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });


    }

    private static String formatXml(String xml) {
        try {
            StreamSource xmlInput = new StreamSource(new StringReader(xml));
            StreamResult xmlOutput = new StreamResult(new StringWriter());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.transform(xmlInput, xmlOutput);
            // Adds a line break after the first '>' so the XML declaration sits on its own line.
            // On failure the input is returned unchanged.
            xml = xmlOutput.getWriter().toString().replaceFirst(">", ">" + lineSeparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    private static String formatJson(String json) {
        try {
            // Only text starting with { or [ is reformatted with an indent of 4. Other text,
            // including text with leading whitespace, and parse failures are returned as given.
            if (json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                json = jsonObject.toString(4);
            } else if (json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                json = jsonArray.toString(4);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * @param str 需判断的字符串
     * @return return true if str is null or contains no characters besides whitespace
     */
    private static boolean isBlank(String str) {
        if (str == null) return true;
        int length = str.length();

        for (int index = 0; index < length; ++index) {
            if (!Character.isWhitespace(str.charAt(index))) {
                return false;
            }
        }

        return true;
    }

    private static String[] resolveTag(String tag) {
        // With both tag options off, the stack is not inspected and the default tag is used.
        if (!useClassNameTag && !showStackInfo) {
            return new String[]{defaultTag, "", ": "};

        }
        // Index 5 relies on a fixed call depth through resolveTag, logInternal and one public
        // method such as logObject. An extra wrapper method would shift it to the wrong frame.
        StackTraceElement elment = Thread.currentThread().getStackTrace()[5];

        String callerClzName = elment.getClassName();
        // Strips the package and inner-class suffix, so a.b.Foo$Bar becomes Foo.
        String[] splitedClzName = callerClzName.split("\\.");
        if (splitedClzName.length > 0) {
            callerClzName = splitedClzName[splitedClzName.length - 1];
        }
        if (callerClzName.contains("$")) {
            callerClzName = callerClzName.split("\\$")[0];
        }
        // The caller's class name replaces a blank tag only when useClassNameTag is on.
        String tagString = useClassNameTag && isBlank(tag) ? callerClzName : tag;
        String stackInfo = "";
        String stackInfoWithPrefix = "";
        if (showStackInfo) {
            // Produces text such as "main, run(Foo.java:42)".
            stackInfo = new Formatter()
                    .format("%s, %s(%s.java:%d)",
                            Thread.currentThread().getName(),
                            elment.getMethodName(),
                            callerClzName,
                            elment.getLineNumber()
                    )
                    .toString();
            // Returns the tag, the logcat header line and the prefix used for the file line, in
            // that order.
            return new String[]{tagString, stackInfo + lineSeparator, " [" + stackInfo + "]: "};
        }
        return new String[]{tagString, stackInfo, ": "};

    }

    /**
     * 日志分发
     *
     * @param levelAndType 日志等级以及打印内容类型
     * @param rawTag       TAG
     * @param rawObject    日志
     */
    private static void logInternal(int levelAndType, String rawTag, Object... rawObject) {
        // android.util.Log#isLoggable(String tag, int level) 判断的TAG的长度不能大于23
        String loggableTag = rawTag.length() > 23 ? rawTag.substring(0, 23) : rawTag;
        // Returns when debug is off, the tag is not loggable at DEBUG, and file logging is off or
        // both outputs are off.
        if (!SdkContext.isDebug() && !Log.isLoggable(loggableTag, Log.DEBUG) && (!enableFileLog || (!enableLogcat && !enableFileOutput))) {
            return;
        }

        // The low nibble is the Log level and the high nibble the content type: 0x10 forces a file
        // write, 0x20 means JSON, 0x30 means XML. For example, 0x24 is JSON at INFO.
        int type_low = levelAndType & 0x0f; // 取最后一位，即等级
        int type_high = levelAndType & 0xf0; // 取第一位，即打印类型
        /**
         * 不打印当前等级的数据
         */
        if (type_low < logcatLevel && type_low < fileLevel) {
            return;
        }

        String[] tags = resolveTag(rawTag);
        String msg = stringify(type_high, rawObject);
        // Logcat and file are checked separately against their own thresholds.
        if (enableLogcat && type_low >= logcatLevel) {
            logBlock(type_low, tags[0], tags[1], msg);
        }
        // type 0x10 is always written to file
        if ((enableFileOutput || type_high == 16) && type_low >= fileLevel) {
            writeToFile(type_low, tags[0], tags[2] + msg);
        }
    }

    /**
     * 将obj转化为String
     *
     * @param type 打印的类型
     * @param obj  日志
     * @return 处理的日志
     */

    private static String stringify(int type, Object... obj) {
        String msg;
        // A single object is converted and formatted by type. Several objects become lines of the
        // form args[i] = value, and a null array gives a fixed placeholder.
        if (obj != null) {
            if (obj.length == 1) {
                Object object = obj[0];
                msg = object != null ? object.toString() : "null";
                if (type == 32) {
                    msg = formatJson(msg);
                } else if (type == 48) {
                    msg = formatXml(msg);
                }
            } else {
                StringBuilder msgBuilder = new StringBuilder();
                int index = 0;
                for (Object anObj : obj) {
                    msgBuilder.append("args").append("[").append(index++).append("]").append(" = ")
                            .append(anObj == null ? "null" : anObj.toString()).append(lineSeparator);
                }
                msg = msgBuilder.toString();
            }
        } else {
            msg = "Log with null object.";
        }
        return msg;
    }

    private static boolean ensureFile(String path) {
        File file = new File(path);
        // An existing path counts only if it is a regular file. Otherwise the parent directory is
        // created first and then the file.
        if (file.exists()) {
            return file.isFile();
        } else if (ensureDir(file.getParentFile())) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Prints the message to logcat in chunks of 4000 characters, optionally framed by a border.
     *
     * @param logLevel  logLevel
     * @param tag       tag
     * @param stackInfo stackInfo
     * @param msg       msg
     */
    private static void logBlock(final int logLevel, String tag, String stackInfo, String msg) {
        if (showStackInfo) {
            // Writes a header line first: the stack info when enabled, else a blank line.
            printLine(logLevel, tag, "\n" + stackInfo);
        } else {
            printLine(logLevel, tag, " " + "\n");
        }
        if (showBorder) {
            printLine(logLevel, tag, "|---------------------------------------------------------------------------------------------------");
            msg = boxLines(msg);
        }
        // Example: 9500 characters give countOfSub 2, so the output is a first chunk of 4000, one
        // middle chunk of 4000, and a last chunk of 1500.
        int len = msg.length();
        int countOfSub = len / 4000;
        if (countOfSub > 0) {
            int index = 0;
            printLine(logLevel, tag, msg.substring(index, index + 4000)); // first line
            index += 4000;
            for (int i = 1; i < countOfSub; i++) { // middle lines
                // prefix middle lines with the border
                String subMsg = msg.substring(index, index + 4000);
                printLine(logLevel, tag, showBorder ? ("| " + subMsg) : subMsg);
                index += 4000;
            }
            String subMsg = msg.substring(index, len);
            printLine(logLevel, tag, showBorder ? ("| " + subMsg) : subMsg); // last line
        } else {
            printLine(logLevel, tag, msg);
        }
        if (showBorder) {
            printLine(logLevel, tag, "|---------------------------------------------------------------------------------------------------");
        }
    }

    private static void printLine(int level, String tag, String msg) {
        Log.println(level, tag, msg);
    }

    /**
     * boxing lines
     *
     * @param stringBlock stringBlock
     * @return result
     */
    private static String boxLines(String stringBlock) {
        if (!showBorder) return stringBlock;
        StringBuilder boxedMsg = new StringBuilder();
        // split takes a regular expression, so the platform separator is used as a pattern. Every
        // line, including the last, gets the "| " prefix and a separator.
        String[] lines = stringBlock.split(lineSeparator);
        for (String line : lines) {
            boxedMsg.append("| ").append(line).append(lineSeparator);
        }
        return boxedMsg.toString();
    }

    private static boolean ensureDir(File dir) {
        // A null parent fails. An existing path passes only if it is a directory; otherwise mkdirs
        // creates it with any missing parents.
        if (dir != null) {
            if (dir.exists()) {
                return dir.isDirectory();
            } else {
                return dir.mkdirs();
            }
        }
        return false;
    }
}
