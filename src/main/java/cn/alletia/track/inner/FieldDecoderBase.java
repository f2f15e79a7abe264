package cn.alletia.track.inner;

import java.lang.reflect.Type;
import java.util.Map;

/** 单个 Bean 字段的读取与赋值。 */
public abstract class FieldDecoderBase {

    public final Class<?> clazz;
    public final FieldInfo fieldInfo;
    public final int features;

    public FieldDecoderBase(Class<?> clazz, FieldInfo fieldInfo, int features) {
        this.clazz = clazz;
        this.fieldInfo = fieldInfo;
        this.features = features;
    }

    public abstract void readField(DefaultJsonParser parser, Object object, Type fieldType, Map<String, Object> fieldValues);

    public void setValue(Object object, Object value) {
        // Access is forced on every call so private fields can be set; any reflection failure
        // becomes a JsonIOException naming the field.
        try {
            fieldInfo.field.setAccessible(true);
            fieldInfo.field.set(object, value);
        } catch (Exception e) {
            throw new JsonIOException("set " + fieldInfo.name + " fail: " + e);
        }
    }
}
