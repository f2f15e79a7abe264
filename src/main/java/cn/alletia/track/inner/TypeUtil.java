/*
 * Small conversions for JSON handling: a lenient Boolean cast, and in-place substitution of type
 * variables in a type-argument array.
 */
package cn.alletia.track.inner;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class TypeUtil {

    /** 转成 Boolean：数字 1 为真，字符串 "true"/"1" 为真、"false"/"0" 为假。 */
    public static Boolean cast(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compares intValue, so 1.9 truncates to 1 and is true, while 2 or -1 are false.
            return ((Number) value).intValue() == 1;
        }
        String text = value.toString();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        // Any other text, such as "yes", throws instead of defaulting to false.
        throw new JsonIOException("can not cast to boolean, value : " + text);
    }

    /**
     * 把 args 中等于 vars[i] 的类型变量换成 actual[i]（原地替换）；有替换时返回 true。
     */
    public static boolean sameTypeArguments(Type[] args, TypeVariable<?>[] vars, Type[] actual) {
        boolean changed = false;
        for (int i = 0; i < args.length; i++) {
            // Bounded by the shorter of vars and actual. Example: args [T, String], vars [T] and
            // actual [Integer] give [Integer, String] and return true.
            for (int j = 0; j < vars.length && j < actual.length; j++) {
                if (args[i].equals(vars[j])) {
                    args[i] = actual[j];
                    changed = true;
                }
            }
        }
        return changed;
    }
}
