/*
 * Three portrait tags, each with a lowercase label returned by getLabel.
 */
package com.zeus.core.impl.portrait;

/**
 * @desc 用户画像标签
 **/
public enum PortraitTag {

    WHITELIST("whitelist"),

    BLACKLIST("blacklist"),

    NORMAL("normal");

    PortraitTag(String label) {
        this.label = label;
    }

    String label;

    public String getLabel() {
        return label;
    }
}
