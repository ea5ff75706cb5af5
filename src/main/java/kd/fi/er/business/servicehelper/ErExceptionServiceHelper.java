package kd.fi.er.business.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常处理帮助类
 */
public class ErExceptionServiceHelper {

    private ErExceptionServiceHelper() {
    }

    /**
     * 获取异常堆栈：the full stack trace of the throwable, causes included, as text.
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            // Null gives an empty string rather than an exception.
            return "";
        }
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter flushes it before the text is read.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
