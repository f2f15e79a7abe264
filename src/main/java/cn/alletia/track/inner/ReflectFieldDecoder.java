package cn.alletia.track.inner;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Decodes one JSON field into the target object, or into a name-to-value map when there is no
 * object yet. The value decoder is cached in valueDecoder. When the owner type is parameterized,
 * the field's type is resolved against it, and the decoder is replaced for that read.
 */
public class ReflectFieldDecoder extends FieldDecoderBase {

    public ObjectDeserializer valueDecoder;

    public ReflectFieldDecoder(DecoderFactory factory, Class<?> clazz, FieldInfo fieldInfo){
        super(clazz, fieldInfo, 2);
    }

    /**
     * Looks up the decoder for the field's declared class and type only on first use, then reuses
     * it.
     */
    public ObjectDeserializer resolveDecoder(DecoderFactory factory) {
        if (valueDecoder == null) {
            valueDecoder = factory.getDecoder(fieldInfo.fieldClass, fieldInfo.fieldType);
        }
        return valueDecoder;
    }

    @Override
    public void readField(DefaultJsonParser parser, Object object, Type fieldType, Map<String, Object> fieldValues) {
        if (valueDecoder == null) {
            valueDecoder = parser.factory.getDecoder(fieldInfo.fieldClass, fieldInfo.fieldType);
        }

        Type fieldDecoderType = fieldInfo.fieldType;
        // The parameterized owner type is recorded on the parse context, and the decoder for the
        // resolved field type replaces the cached one on every such call.
        if (fieldType instanceof ParameterizedType) {
            if (parser.context != null) {
                parser.context.type = fieldType;
            }
            fieldDecoderType = FieldInfo.resolve(clazz, fieldType, fieldDecoderType);
            valueDecoder = parser.factory.getDecoder(fieldDecoderType);
        }

        // When TypeUtil.sameTypeArguments accepts the resolved arguments against the owner's raw
        // type parameters, the type is rebuilt as a ParameterizedTypeImpl with the same arguments,
        // owner and raw type.
        if (fieldDecoderType instanceof ParameterizedType && fieldType instanceof ParameterizedType) {
            ParameterizedType paramDecoderType = (ParameterizedType)fieldDecoderType;
            ParameterizedType paramFieldType = (ParameterizedType)fieldType;
            Type[] actualTypeArguments = paramDecoderType.getActualTypeArguments();
            Type paramRawType = paramFieldType.getRawType();
            if (paramRawType instanceof Class && TypeUtil.sameTypeArguments(actualTypeArguments,
                                                                            ((Class)paramRawType).getTypeParameters(),
                                                                            paramFieldType.getActualTypeArguments())) {
                fieldDecoderType = new ParameterizedTypeImpl(actualTypeArguments,
                                                             paramDecoderType.getOwnerType(),
                                                             paramDecoderType.getRawType());
            }
        }

        String format = fieldInfo.format;
        Object value;
        // The format-aware path is used only when the field has a format and the decoder
        // implements NamedValueDecoder.
        if (format != null && valueDecoder instanceof NamedValueDecoder) {
            value = ((NamedValueDecoder)valueDecoder).deserializeNamed(parser, fieldDecoderType, fieldInfo.name, format);
        } else {
            value = valueDecoder.deserialize(parser, fieldDecoderType, fieldInfo.name);
        }

        // the value still has to be resolved: register a deferred assignment and reset the status
        if (parser.resolveStatus == 1) {
            DefaultJsonParser.Deferred deferred = parser.newDeferred();
            deferred.fieldDecoder = this;
            deferred.parseContext = parser.context;
            parser.resolveStatus = 0;
        } else {
            // Without a target object the value is collected into fieldValues under the field
            // name.
            if (object == null) {
                fieldValues.put(fieldInfo.name, value);
            } else {
                // A null for a byte, short, float or double field leaves the field untouched;
                // other field types, including int, long and boolean, pass the null to setValue.
                if (value == null && (fieldInfo.fieldClass == byte.class
                        || fieldInfo.fieldClass == short.class
                        || fieldInfo.fieldClass == float.class
                        || fieldInfo.fieldClass == double.class)) {
                    return;
                }
                setValue(object, value);
            }
        }
    }
}
