/*
 * Writer feature flags, each given a distinct bit by its ordinal.
 */
package cn.alletia.track.inner;

/** JSON 写出特性；bit 为其在 {@link JsonWriter#features} 中的位。 */
public enum JsonElement {
    WriteNullBooleanAsFalse;

    public final int bit = 1 << ordinal();
}
