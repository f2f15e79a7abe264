/*
 * Reads and writes Boolean values for the JSON parser and serializer through the shared stateless
 * INSTANCE. Deserializing takes true/false and integer tokens directly and hands any other token
 * to the general parser before casting. Serializing writes true, false or null.
 */
package cn.alletia.track.inner;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Boolean 类型的 JSON 编解码器。
 */
public final class BooleanCodec implements ObjectDeserializer, ObjectSerializer {
    public static final BooleanCodec INSTANCE = new BooleanCodec();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialize(DefaultJsonParser parser, Type type, Object fieldName) {
        JsonScanner lexer = parser.lexer;
        int token = lexer.token();
        // After each recognised token, the lexer advances with the same argument, COMMA.
        if (token == JsonScanner.TRUE) {
            lexer.nextToken(JsonScanner.COMMA);
            return (T) Boolean.TRUE;
        } else if (token == JsonScanner.FALSE) {
            lexer.nextToken(JsonScanner.COMMA);
            return (T) Boolean.FALSE;
        } else if (token == JsonScanner.LITERAL_INT) {
            int intValue = lexer.intValue();
            lexer.nextToken(JsonScanner.COMMA);
            // Only the integer 1 maps to true. 0, 2 or -1 all give false.
            return (T) (intValue == 1 ? Boolean.TRUE : Boolean.FALSE);
        } else {
            // Other tokens, such as a string, go through the full parser. A parsed null returns
            // null without reaching the cast.
            Object obj = parser.parse();
            if (obj == null) {
                return null;
            }
            return (T) TypeUtil.cast(obj);
        }
    }

    @Override
    public void serialize(JsonSerializer serializer, Object object, Object fieldName, Type fieldType)
            throws IOException {
        JsonWriter writer = serializer.writer;
        Boolean value = (Boolean) object;
        if (value == null) {
            // A null Boolean prints as false only when the writer's feature mask has the
            // WriteNullBooleanAsFalse bit set. Otherwise it prints as JSON null.
            if ((writer.features & JsonElement.WriteNullBooleanAsFalse.bit) != 0) {
                writer.write("false");
            } else {
                writer.writeNull();
            }
        } else if (value) {
            writer.write("true");
        } else {
            writer.write("false");
        }
    }
}
