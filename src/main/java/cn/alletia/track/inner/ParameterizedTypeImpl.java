/*
 * Holds a raw type, an owner type and type arguments as a ParameterizedType, without validating
 * them.
 */
package cn.alletia.track.inner;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

public class ParameterizedTypeImpl implements ParameterizedType {

    private final Type[] actualTypeArguments;
    private final Type ownerType;
    private final Type rawType;

    public ParameterizedTypeImpl(Type[] actualTypeArguments, Type ownerType, Type rawType) {
        this.actualTypeArguments = actualTypeArguments;
        this.ownerType = ownerType;
        this.rawType = rawType;
    }

    @Override
    public Type[] getActualTypeArguments() {
        // Returns the stored array itself, so changes made by a caller are seen here.
        return actualTypeArguments;
    }

    @Override
    public Type getOwnerType() {
        return ownerType;
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public String toString() {
        // Prints e.g. java.util.List[java.lang.String]; a null rawType throws
        // NullPointerException.
        return rawType.getTypeName() + Arrays.toString(actualTypeArguments);
    }
}
