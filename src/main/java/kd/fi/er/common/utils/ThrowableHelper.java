package kd.fi.er.common.utils;

import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

/**
 * 异常信息工具
 */
public class ThrowableHelper {

    /**
     * This class has only static methods; the private constructor keeps it from being created.
     */
    private ThrowableHelper() {
    }

    /**
     * The throwable as text for a log: its stack trace, causes included.
     */
    public static String toString(Throwable throwable) {
        return ErExceptionServiceHelper.getStackTrace(throwable);
    }
}
