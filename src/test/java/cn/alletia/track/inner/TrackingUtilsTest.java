/*
 * Unit checks for the tracking helpers: a file copier with a byte cap and start and chunk hooks,
 * big-endian byte conversions, session token creation and parsing, a Boolean JSON codec with a
 * stream writer, and a reflective field decoder. Each test builds its inputs in memory or in a
 * TemporaryFolder that JUnit clears after the test, so the tests share no state.
 */
package cn.alletia.track.inner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackingUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts the hooks FileCopier calls: onStart once per copy, and onChunkCopied with the byte
     * count of each chunk, so chunkBytes ends as the total bytes written.
     */
    static class CountingCopier extends FileCopier {
        int starts;
        long chunkBytes;

        @Override
        public void onStart() {
            starts++;
        }

        @Override
        public void onChunkCopied(byte[] by, int count) {
            chunkBytes += count;
        }
    }

    @Test
    public void fileCopierCapsOverridesAndCallsHooks() throws Exception {
        // 10000 bytes against a cap of 5000: the copy must stop halfway, which the single onStart,
        // the 5000 counted chunk bytes and the 5000-byte file all confirm.
        byte[] data = new byte[10000];
        data[4999] = 7;
        File src = tmp.newFile("src");
        Files.write(src.toPath(), data);
        String dest = new File(tmp.getRoot(), "dest").getPath();

        CountingCopier copier = new CountingCopier();
        assertTrue(copier.copyFile(src.getPath(), dest, 5000, false));
        assertEquals(1, copier.starts);
        assertEquals(5000, copier.chunkBytes);
        assertEquals(5000, new File(dest).length());

        // An existing file is kept unless override is asked for.
        assertFalse(copier.copy(new ByteArrayInputStream(new byte[3]), dest, false));
        assertEquals(5000, new File(dest).length());
        // With override on, the whole existing file is replaced and not just its start, so only 3
        // bytes remain.
        assertTrue(copier.copy(new ByteArrayInputStream(new byte[3]), dest, true));
        assertEquals(3, new File(dest).length());
        // A missing source fails even with override on, and the failure comes back as false rather
        // than as an exception.
        assertFalse(copier.copyFile(new File(tmp.getRoot(), "missing").getPath(), dest, true));
    }

    @Test
    public void byteUtilsAndSessionToken() {
        // Big-endian with the low byte read as unsigned: 0x01 * 256 + 0xFF = 256 + 255 = 511.
        assertEquals(511, ByteUtils.bytesToInt(new byte[] {0x01, (byte) 0xFF}));
        // Only the low 2 bytes of 0x010203 are kept, so the leading 0x01 is dropped.
        assertArrayEquals(new byte[] {0x02, 0x03}, ByteUtils.intToBytesOfLength(0x010203, 2));
        // A round trip keeps the sign: -2 comes back as -2, not as a large unsigned value.
        assertEquals(-2, ByteUtils.bytesToInt(ByteUtils.intToBytes(-2)));
        // Offset 1 and length 2 over abcd select bc.
        assertEquals("bc", ByteUtils.bytesToUtf8("abcd".getBytes(), 1, 2));
        // Offset 1 plus length 2 runs past the end of a 2-byte array, and copyBytes answers null
        // instead of throwing.
        assertNull(ByteUtils.copyBytes(new byte[2], 1, 2));

        // The session id parsed from the token is compared with this second count, allowing up to
        // 5 seconds for the call.
        long before = System.currentTimeMillis() / 1000L;
        String token = SessionIdProvider.newSessionId();
        ParseResult parsed = SessionIdParser.parseToken(token);
        assertEquals(24, token.length());
        assertTrue(parsed.isValid());
        assertEquals(SessionIdProvider.VERSION, parsed.getVersion());
        assertTrue(parsed.getSessionId() >= before && parsed.getSessionId() <= before + 5);

        // Dropping the first 4 characters leaves 20, short of the 24 a token has; a 24-character
        // string of non-token characters is refused as well.
        assertFalse(SessionIdParser.parseToken(token.substring(4)).isValid());
        assertFalse(SessionIdParser.parseToken("!!!!!!!!!!!!!!!!!!!!!!!!").isValid());
    }

    @Test
    public void jsonCodecsReadAndWrite() throws Exception {
        // The numbers 1 and 0 and the quoted string true are read as Booleans too, while a JSON
        // null stays null rather than becoming false.
        String[] inputs = {"true", "false", "1", "0", "null", "\"true\""};
        Boolean[] expected = {true, false, true, false, null, true};
        for (int i = 0; i < inputs.length; i++) {
            DefaultJsonParser parser = new DefaultJsonParser(inputs[i], new DecoderFactory());
            assertEquals(inputs[i], expected[i], BooleanCodec.INSTANCE.deserialize(parser, Boolean.class, null));
        }

        StringWriter out = new StringWriter();
        JsonStreamWriter writer = new JsonStreamWriter(out);
        // The writer inserts the colons and commas itself: inside an object a writeString is taken
        // as a key and the next write as its value, and the quote in x"y is escaped in the output.
        writer.beginObject();
        writer.writeString("a");
        writer.writeValue(1);
        writer.writeString("b");
        writer.beginArray();
        writer.writeValue(true);
        writer.writeValue(null);
        writer.beginObject();
        writer.writeString("c");
        writer.writeValue("x\"y");
        writer.endObject();
        writer.endArray();
        writer.endObject();
        // A null Boolean is written as false only once WriteNullBooleanAsFalse is on.
        BooleanCodec.INSTANCE.serialize(writer.valueWriter, null, null, Boolean.class);
        writer.writeElement(JsonElement.WriteNullBooleanAsFalse, true);
        BooleanCodec.INSTANCE.serialize(writer.valueWriter, null, null, Boolean.class);
        writer.flush();
        assertEquals("{\"a\":1,\"b\":[true,null,{\"c\":\"x\\\"y\"}]}nullfalse", out.toString());
    }

    /**
     * Public fields let FieldInfo be built with getField; size starts at 5, the value the null
     * case below must leave in place.
     */
    public static class Bean {
        public Boolean flag;
        public short size = 5;
    }

    @Test
    public void reflectFieldDecoderSetsBeanField() throws Exception {
        DecoderFactory factory = new DecoderFactory();
        Bean bean = new Bean();
        ReflectFieldDecoder flag = new ReflectFieldDecoder(factory, Bean.class,
                new FieldInfo(Bean.class.getField("flag"), null));
        // The input 1 sets the Boolean field to TRUE, matching the codec rule checked above.
        flag.readField(new DefaultJsonParser("1", factory), bean, Bean.class, null);
        assertEquals(Boolean.TRUE, bean.flag);

        // A null for a short field leaves it as it was; with no bean the value goes by name.
        ReflectFieldDecoder size = new ReflectFieldDecoder(factory, Bean.class,
                new FieldInfo(Bean.class.getField("size"), null));
        size.readField(new DefaultJsonParser("null", factory), bean, Bean.class, null);
        assertEquals(5, bean.size);
        Map<String, Object> values = new HashMap<>();
        flag.readField(new DefaultJsonParser("false", factory), null, Bean.class, values);
        assertEquals(Boolean.FALSE, values.get("flag"));
    }
}
