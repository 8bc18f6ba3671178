package com.manuelpeinado.multichoiceadapter;

public final class R {
    public static final class attr {
        public static final int checkableImageViewStyle = 2130771969;
        public static final int itemClickInActionMode = 2130772245;
        public static final int multiChoiceAdapterStyle = 2130771973;
    }
    public static final class color {
        public static final int mca__holo_blue_light = 2131558481;
        public static final int mca__holo_blue_light_transparent = 2131558482;
        public static final int mca__list_item_bg_checked = 2131558483;
        public static final int mca__list_item_bg_normal = 2131558484;
        public static final int mca__list_item_bg_pressed = 2131558485;
    }
    public static final class dimen {
        public static final int mca__listPreferredItemPaddingLeft = 2131296439;
    }
    public static final class drawable {
        public static final int mca__gallery_selector = 2130837986;
        public static final int mca__grid_item_fg_pressed = 2130837987;
        public static final int mca__list_item_selector = 2130837988;
    }
    public static final class id {
        public static final int openItem = 2131689555;
        public static final int selectItem = 2131689556;
    }
    public static final class layout {
        public static final int mca__simple_list_item_checkable_1 = 2130968686;
        public static final int mca__simple_list_item_checkable_2 = 2130968687;
    }
    public static final class plurals {
        public static final int selected_items = 2131755008;
    }
    public static final class style {
        public static final int MultiChoiceAdapter_DefaultCheckableImageViewStyle = 2131362151;
        public static final int MultiChoiceAdapter_DefaultSelectedItemStyle = 2131362152;
    }
    public static final class styleable {
        public static final int[] CheckableImageView = {
            16843017
        };
        public static final int CheckableImageView_android_foreground = 0;
        public static final int[] MultiChoiceAdapter = {
            2130772245
        };
        public static final int MultiChoiceAdapter_itemClickInActionMode = 0;
    }
}
