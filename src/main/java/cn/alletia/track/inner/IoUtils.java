/*
 * Closes a stream while ignoring null and any exception, so it can be called from finally blocks.
 */
package cn.alletia.track.inner;

import java.io.Closeable;

public class IoUtils {

    /** 关闭流，null 与关闭时的异常都忽略。 */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }
}
