package com.valvania.widget.resizingtexttextview;

public final class R {
    public static final class attr {
        public static final int resizing_text_min_size = 0x7f01014e;
    }
    public static final class string {
        public static final int app_name = 0x7f0800fe;
    }
    public static final class styleable {
        public static final int[] ResizingText = { R.attr.resizing_text_min_size };

        public static final int ResizingText_resizing_text_min_size = 0x00000000;
    }
}
