/* Stand-in for the host platform (stubs/): writes to stderr. */
package kd.bos.logging;

import org.apache.commons.lang3.StringUtils;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        String[] parts = StringUtils.defaultString(msg).split("\\{\\}", -1);
        Throwable thrown = null;
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
            if (i < parts.length - 1) {
                sb.append(i < args.length ? args[i] : "{}");
            }
        }
        for (Object a : args) {
            if (a instanceof Throwable) {
                thrown = (Throwable) a;
            }
        }
        System.err.println(sb);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    /**
     * Drops debug messages, unlike the platform log, which writes them at debug level.
     */
    public void debug(String msg, Object... args) {
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    /**
     * Fixed here; the platform log follows its configured level.
     */
    public boolean isInfoEnabled() {
        return true;
    }
}
