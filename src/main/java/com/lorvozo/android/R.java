package com.lorvozo.android;

public final class R {

    public static final class id {

        public static final int vertical=0x7f060000;
        public static final int horizontal=0x7f060001;

        public static final int east=0x7f060002;
        public static final int south=0x7f060003;
        public static final int west=0x7f060004;
        public static final int north=0x7f060005;

		public static final int rightToleft=0x7f060006;
		public static final int leftToright=0x7f060007;

        public static final int epg_left_listview=0x7f060008;
        public static final int epg_top_listview=0x7f060009;
        public static final int epg_bidi_listview=0x7f06000a;
        public static final int epg_timebar=0x7f06000b;

        public static final int listview=0x7f060085;
        public static final int row_overlay=0x7f060086;
        public static final int column_overlay=0x7f060161;

    }
    
    public static final class styleable {

        public static final int[] ScrollTextView={
          0x7f01000c, 0x7f01000d
        };
        public static final int ScrollTextView_duration=0;

        public static final int ScrollTextView_scroll_direction=1;

        public static final int[] EpgComponent={
          0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
          0x7f010012, 0x7f010013, 0x7f010014
        };
        public static final int EpgComponent_channels_orientation=0;

        public static final int EpgComponent_time_bar_enabled=1;

        public static final int EpgComponent_pixel_per_hour=2;

        public static final int EpgComponent_pixel_per_channel=3;

        public static final int EpgComponent_overscrollTop=4;

        public static final int EpgComponent_overscrollBottom=5;

        public static final int EpgComponent_time_bar_drawable=6;

        public static final int[] SlidingDrawer={
          0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
          0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
        };
        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#side}
         * attribute's value can be found in the {@link #SlidingDrawer} array.
         */
        public static final int SlidingDrawer_side=0;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#handle}
         * attribute's value can be found in the {@link #SlidingDrawer} array.
         */
        public static final int SlidingDrawer_handle=1;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#content}
         * attribute's value can be found in the {@link #SlidingDrawer} array.
         */
        public static final int SlidingDrawer_content=2;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#sensibleHandle}
         * attribute's value can be found in the {@link #SlidingDrawer} array.
         */
        public static final int SlidingDrawer_sensibleHandle=3;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#bottomOffset}
         * attribute's value can be found in the {@link #SlidingDrawer} array.
         */
        public static final int SlidingDrawer_bottomOffset=4;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#topOffset}
         * attribute's value can be found in the {@link #SlidingDrawer} array.
         */
        public static final int SlidingDrawer_topOffset=5;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#allowSingleTap}
         * attribute's value can be found in the {@link #SlidingDrawer} array.
         */
        public static final int SlidingDrawer_allowSingleTap=6;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#animateOnClick}
         * attribute's value can be found in the {@link #SlidingDrawer} array.
         */
        public static final int SlidingDrawer_animateOnClick=7;

        public static final int[] BaseListView={
          0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#selector}
         * attribute's value can be found in the {@link #BaseListView} array.
         */
        public static final int BaseListView_selector=0;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#magneticAnimationMaxTime}
         * attribute's value can be found in the {@link #BaseListView} array.
         */
        public static final int BaseListView_magneticAnimationMaxTime=1;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#magneticThreshold}
         * attribute's value can be found in the {@link #BaseListView} array.
         */
        public static final int BaseListView_magneticThreshold=2;

        /**
         * <p>This symbol is the offset where the {@link com.lorvozo.android.R.attr#orientation}
         * attribute's value can be found in the {@link #BaseListView} array.
         */
        public static final int BaseListView_orientation=3;

    }

	public static final class dimen {
		public static final int epg_component_touchscroll_threshold=0x7f070000;
	};

    public static final class anim {
		public static final int fadin=0x7f040003;
		public static final int hide_all_bottom=0x7f040004;
		public static final int hide_all_left=0x7f040005;
		public static final int hide_all_right=0x7f040006;
		public static final int hide_all_top=0x7f040007;
		public static final int slide_all_from_bottom=0x7f040013;
		public static final int slide_all_from_left=0x7f040014;
		public static final int slide_all_from_right=0x7f040015;
		public static final int slide_all_from_top=0x7f040016;
	};


    public static final class layout {
		public static final int h_row_item=0x7f030016;
		public static final int horizontal_row_item=0x7f030017;
		public static final int v_column_item=0x7f030039;
		public static final int vertical_column_item=0x7f03003a;
    }
    
    public static final class attr {

        public static final int selector=0x7f010000;

		public static final int magneticAnimationMaxTime=0x7f010001;

		public static final int magneticThreshold=0x7f010002;

        public static final int orientation=0x7f010003;

        public static final int side=0x7f010004;

        public static final int handle=0x7f010005;

        public static final int content=0x7f010006;

        public static final int sensibleHandle=0x7f010007;

        public static final int bottomOffset=0x7f010008;

        public static final int topOffset=0x7f010009;

        public static final int allowSingleTap=0x7f01000a;

        public static final int animateOnClick=0x7f01000b;

        public static final int duration=0x7f01000c;

        public static final int scroll_direction=0x7f01000d;

        public static final int channels_orientation=0x7f01000e;

        public static final int time_bar_enabled=0x7f01000f;

        public static final int pixel_per_hour=0x7f010010;

        public static final int pixel_per_channel=0x7f010011;

        public static final int overscrollTop=0x7f010012;

        public static final int overscrollBottom=0x7f010013;

        public static final int time_bar_drawable=0x7f010014;

    }
    
}
