/*
 * Unchecked exception raised by the JSON writing and scanning code.
 */
package cn.alletia.track.inner;

public class JsonIOException extends RuntimeException {
    public JsonIOException(String message) {
        super(message);
    }
}
