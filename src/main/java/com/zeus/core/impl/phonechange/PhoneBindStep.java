/*
 * Enumerates the steps of changing the bound phone number, each with an integer code.
 */
package com.zeus.core.impl.phonechange;

/**
 * 绑定新手机号步骤枚举
 */
public enum PhoneBindStep {
    /**
     * 查询绑定状态
     */
    QUERY_STATUS(-1),
    SHOW_INSTRUCTIONS(-2),
    /**
     * 验证真实姓名
     * */
    VERIFY_REAL_NAME(0),
    /**
     * 验证旧手机号
     */
    VERIFY_OLD_PHONE(1),
    /**
     * 验证新手机号
     */
    VERIFY_NEW_PHONE(2),
    /**
     * 确认更换
     */
    CONFIRM_CHANGE(3),
    /**
     * 绑定完成
     */
    COMPLETED(4);

    private final int code;

    PhoneBindStep(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null gives null, and the v.code>=0 guard means QUERY_STATUS and SHOW_INSTRUCTIONS are never
     * returned: fromCode(2) gives VERIFY_NEW_PHONE, but fromCode(-1) gives null.
     */
    public static PhoneBindStep fromCode(Integer code) {
        if (code == null) {
            return null;
        }
        for (PhoneBindStep v : values()) {
            if (v.code>=0&&v.code == code) {
                return v;
            }
        }
        return null;
    }

}
