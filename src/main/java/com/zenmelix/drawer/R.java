package com.zenmelix.drawer;

public final class R {
	public static final class attr {
		/**
		 * Drawer content view id
		 */
		public static final int contentId=0x7f010016;
		/**
		 * Whether the drawer can be dragged from its edge
		 */
		public static final int edgeDraggable=0x7f010017;
		/**
		 * Drawer handle view id
		 */
		public static final int handleId=0x7f010015;
		/**
		 * Color of the background scrim displayed over all of the content of the
		 * container when a drawer is open.
		 *
		 * <p>May be a reference, to another resource, in the form
		 * "<code>@[+][<em>package</em>:]<em>type</em>/<em>name</em></code>"
		 * or to a theme attribute in the form
		 * "<code>?[<em>package</em>:][<em>type</em>/]<em>name</em></code>".</p>
		 *
		 * <p>This may also be a direct RGB color value.</p>
		 *
		 * <p><em>RGB</em> color values are specified as <code>#AARRGGBB</code>,
		 * <code>#RRGGBB</code>, <code>#ARGB</code>, or <code>#RGB</code>.</p>
		 */
		public static final int scrim_color=0x7f010018;
		/**
		 * Shadow drawable
		 */
		public static final int shadow=0x7f010014;
		/**
		 * Drawer type
		 */
		public static final int type=0x7f010013;
	}
	public static final class id {
		public static final int bottom=0x7f0c0006;
		public static final int left=0x7f0c0007;
		public static final int right=0x7f0c0008;
		public static final int top=0x7f0c0009;
    }
    public static final class integer {
		public static final int drawer_min_fling_velocity=0x7f080006;
    }
    public static final class styleable {
		/**
		 * Drawer related attributes
		 */
		public static final int[] Drawer={
			                        0x7f010013, 0x7f010014,
			                        0x7f010015, 0x7f010016,
			                        0x7f010017
			                        };
		public static final int Drawer_contentId=3;
		public static final int Drawer_edgeDraggable=4;
		public static final int Drawer_handleId=2;
		public static final int Drawer_shadow=1;
		public static final int Drawer_type=0;
		/**
		 * Customization of DrawerLayout.
		 */
		public static final int[] DrawerLayout={
			                        0x7f010018
			                        };
		/**
		 * <p>This symbol is the offset where the scrim_color
		 * attribute's value can be found in the {@link #DrawerLayout}
		 * array.
		 */
		public static final int DrawerLayout_scrim_color=0;
    };
}
