/*
 * Deserializer variant that also receives the field name and its format string.
 */
package cn.alletia.track.inner;

import java.lang.reflect.Type;

/** 支持按字段格式（format）读取的读取端。 */
public interface NamedValueDecoder extends ObjectDeserializer {
    Object deserializeNamed(DefaultJsonParser parser, Type type, String fieldName, String format);
}
