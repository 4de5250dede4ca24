package com.ixderex.corekmsutils;

//place helper
public final class R {
    private R() {
    }

    //define dimensions
    public static final class dimen {
        private dimen() {
        }

        public static int list_item_spacing;
        public static int list_item_spacing_half;
    }

    public static final class id {

        private id()  {
        }

        public static int idL1;
        public static int idL31;
        public static int idL2;
        public static int idL3;

        public static int idL4;
        public static int idSubtitle;
        public static int idTitle;
        public static int idCancel;

        public static int textView;
        public static int imageView;
    }

    public static final class layout  {
        public static int bottom_sheet_dialog_layout;

        private layout() {
        }
    }
}
