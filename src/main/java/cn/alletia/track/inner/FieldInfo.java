/*
 * Captures a reflected field's name, raw class and generic type together with a format string.
 * resolve swaps a class's type variable for the matching actual argument of a parameterized type.
 */
package cn.alletia.track.inner;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/** Bean 字段的描述：名字、类型、格式。 */
public class FieldInfo {

    public final Field field;
    public final String name;
    public final Class<?> fieldClass;
    public final Type fieldType;
    public final String format;

    public FieldInfo(Field field, String format) {
        this.field = field;
        this.name = field.getName();
        this.fieldClass = field.getType();
        this.fieldType = field.getGenericType();
        this.format = format;
    }

    /** 字段类型是 clazz 的类型变量时，换成 type（clazz 的参数化类型）里对应的实参。 */
    public static Type resolve(Class<?> clazz, Type type, Type fieldType) {
        if (fieldType instanceof TypeVariable && type instanceof ParameterizedType) {
            TypeVariable<?>[] vars = clazz.getTypeParameters();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // Matches by position in the declared type parameters. For Box<T> seen as Box<String>
            // with field type T, i=0 matches and String is returned. Unmatched or non-variable
            // field types come back unchanged.
            for (int i = 0; i < vars.length && i < args.length; i++) {
                if (vars[i].equals(fieldType)) {
                    return args[i];
                }
            }
        }
        return fieldType;
    }
}
