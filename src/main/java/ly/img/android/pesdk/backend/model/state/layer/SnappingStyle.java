package ly.img.android.pesdk.backend.model.state.layer;

import ly.img.android.R;

/**
 * Singleton holder of the theme attribute IDs for snap indicator lines; the fields are static and
 * mutable, so reassigning one affects every reader.
 */
public final class SnappingStyle {
    public static final SnappingStyle INSTANCE = new SnappingStyle();

    // Color Attr IDs
    /**
     * Current theme color for position snap lines
     */
    public static int posSnapLineColorAttr = R.attr.imgly_editor_position_snap_indicator_color;

    /**
     * Current theme color for rotation snap lines
     */
    public static int rotationSnapLineColorAttr = R.attr.imgly_editor_rotation_snap_indicator_color;

    /**
     * Current theme color for bounding box snap lines.
     */
    public static int boundingBoxSnapLineColorAttr = R.attr.imgly_editor_bounding_snap_indicator_color;

    /**
     * Private so INSTANCE stays the only instance.
     */
    private SnappingStyle() {}
}
