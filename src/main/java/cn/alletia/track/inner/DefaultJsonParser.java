package cn.alletia.track.inner;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON 解析器：持有词法、读取端工厂与解析上下文；parse 读出当前字面量并前进到下一个 token。
 */
public class DefaultJsonParser {

    public final JsonScanner lexer;
    public final DecoderFactory factory;
    public ParseContext context;
    /** 1 表示刚读出的值还需引用解析，由字段读取端登记 {@link Deferred}。 */
    public int resolveStatus;
    /**
     * Filled only through newDeferred, in the order fields register.
     */
    public final List<Deferred> deferred = new ArrayList<Deferred>();

    public DefaultJsonParser(String text, DecoderFactory factory) {
        this.lexer = new JsonScanner(text);
        this.factory = factory;
    }

    public Object parse() {
        Object value;
        switch (lexer.token()) {
            case JsonScanner.NULL:
                value = null;
                break;
            case JsonScanner.TRUE:
                value = Boolean.TRUE;
                break;
            case JsonScanner.FALSE:
                value = Boolean.FALSE;
                break;
            case JsonScanner.LITERAL_STRING:
                value = lexer.stringVal();
                break;
            case JsonScanner.LITERAL_INT:
                long n = Long.parseLong(lexer.stringVal());
                // Integers that fit in int stay Integer and larger ones become Long: 42 gives
                // Integer 42, while 3000000000 gives Long because the int cast changes the value;
                // beyond long range, parseLong throws NumberFormatException.
                value = n == (int) n ? Integer.valueOf((int) n) : Long.valueOf(n);
                break;
            case JsonScanner.LITERAL_FLOAT:
                // BigDecimal keeps the literal's exact decimal digits, e.g. 0.1.
                value = new BigDecimal(lexer.stringVal());
                break;
            default:
                throw new JsonIOException("unexpected token " + lexer.token());
        }
        // Advances only after the value is taken, so the caller sees the next token; tokens
        // outside the cases above throw before any advance.
        lexer.nextToken(JsonScanner.COMMA);
        return value;
    }

    public Deferred newDeferred() {
        Deferred task = new Deferred();
        deferred.add(task);
        return task;
    }

    public static class ParseContext {
        public Type type;
    }

    /** 待引用解析后再赋值的字段。 */
    public static class Deferred {
        public FieldDecoderBase fieldDecoder;
        public ParseContext parseContext;
    }
}
