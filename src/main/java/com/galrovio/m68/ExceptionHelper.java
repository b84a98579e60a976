/*
 * Carries integer error codes in a throwable and renders any throwable as text for logging.
 * raiseException builds the nested code-carrying type, and getExceptionInfo pairs a message with
 * its printed stack trace.
 */
package com.galrovio.m68;

import java.io.PrintWriter;
import java.io.StringWriter;

@Keep
public class ExceptionHelper {

    @Keep
    public static void raiseException(int errorCode, String message) throws Exception {
        // Always throws. Inside this class, Exception names the nested Throwable subtype below, not
        // java.lang.Exception.
        throw new Exception(errorCode, message);
    }

    @Keep
    public static String getExceptionInfo(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        // The text has two labelled parts: "exception=" followed by the message ("null" when there
        // is none), then "stack=" followed by the full trace.
        return "exception=" + throwable.getMessage() + "\nstack=" + stringWriter.toString();
    }

    /**
     * It extends Throwable directly, so a catch of java.lang.Exception does not catch it.
     */
    public static class Exception extends Throwable {

        private int errorCode;

        public Exception(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return this.errorCode;
        }
    }
}
