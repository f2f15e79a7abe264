/*
 * Page state values passed to PageAdapter.updatePageStatus.
 */
package cn.alletia.track.inner;

/** 页面状态；名字即 UT 侧页面状态的名字。 */
public enum PageStatus {
    NEW, BACK
}
