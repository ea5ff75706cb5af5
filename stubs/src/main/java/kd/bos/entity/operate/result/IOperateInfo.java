/* Stand-in for the host platform (stubs/): one message of an operation about one object. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    Object getPkValue();

    String getTitle();

    String getMessage();

    ErrorLevel getLevel();
}
