/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package cn.alletia.track.inner;

public class EncodeException extends Exception {
    public EncodeException(String message) {
        super(message);
    }
}
