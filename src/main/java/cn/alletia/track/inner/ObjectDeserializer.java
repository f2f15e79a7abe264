package cn.alletia.track.inner;

import java.lang.reflect.Type;

/** JSON 读取端：从解析器读出一个 type 类型的值。 */
public interface ObjectDeserializer {
    <T> T deserialize(DefaultJsonParser parser, Type type, Object fieldName);
}
