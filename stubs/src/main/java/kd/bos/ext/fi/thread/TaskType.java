/* Stand-in for the host platform (stubs/): the kinds of background task of the finance apps. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_LOG_TASK
}
