/* Stand-in for the host platform (stubs/): how grave an operation message is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
