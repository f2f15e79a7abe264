package cn.alletia.track.inner;

import java.lang.reflect.Type;

/** 按类型给出读取端：布尔类型用 {@link BooleanCodec}，其余读出字面量本身。 */
public class DecoderFactory {

    public ObjectDeserializer getDecoder(Class<?> clazz, Type type) {
        // The generic type wins when present; clazz is only the fallback for a null type.
        return getDecoder(type != null ? type : clazz);
    }

    public ObjectDeserializer getDecoder(Type type) {
        if (type == Boolean.class || type == boolean.class) {
            return BooleanCodec.INSTANCE;
        }
        return LiteralDecoder.INSTANCE;
    }

    public static class LiteralDecoder implements ObjectDeserializer {
        public static final LiteralDecoder INSTANCE = new LiteralDecoder();

        @SuppressWarnings("unchecked")
        @Override
        public <T> T deserialize(DefaultJsonParser parser, Type type, Object fieldName) {
            // The cast is unchecked, so a literal of another kind, such as a String read for an
            // Integer target, fails only where the result is used.
            return (T) parser.parse();
        }
    }
}
