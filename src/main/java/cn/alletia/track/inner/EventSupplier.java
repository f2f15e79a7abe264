package cn.alletia.track.inner;

import java.util.Map;

/**
 * 动态全局属性的提供者：每次取值时调用 getProperties；通道侧以 a() 取同一份值。
 */
public interface EventSupplier {

    Map<String, String> getProperties();

    default Map<String, String> a() {
        return getProperties();
    }
}
