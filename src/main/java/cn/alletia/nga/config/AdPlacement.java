package cn.alletia.nga.config;

/**
 * 广告位：代码位 id 与方向（1 竖屏，2 横屏）。
 */
public class AdPlacement {

    private final String codeId;
    private final int orientation;

    private AdPlacement(Builder builder) {
        this.codeId = builder.codeId;
        this.orientation = builder.orientation;
    }

    public String getCodeId() {
        return codeId;
    }

    public int getOrientation() {
        return orientation;
    }

    public static class Builder {
        private String codeId;
        /**
         * Orientation defaults to 1 when setOrientation is never called; codeId stays null unless
         * set, and build checks neither.
         */
        private int orientation = 1;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public AdPlacement build() {
            return new AdPlacement(this);
        }
    }
}
