/*
 * Contract for writing one value, given its field name and declared type, through a
 * JsonSerializer.
 */
package cn.alletia.track.inner;

import java.io.IOException;
import java.lang.reflect.Type;

/** JSON 写出端：把一个值写到序列化器的 writer。 */
public interface ObjectSerializer {
    void serialize(JsonSerializer serializer, Object object, Object fieldName, Type fieldType) throws IOException;
}
