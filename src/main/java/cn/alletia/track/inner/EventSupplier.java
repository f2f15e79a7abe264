/*
 * Maps string keys to string values; implementations decide whether that map changes between
 * calls.
 */
package cn.alletia.track.inner;

import java.util.Map;

/**
 * 动态全局属性的提供者：每次取值时调用 getProperties。
 */
public interface EventSupplier {

    Map<String, String> getProperties();
}
