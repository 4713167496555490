/*
 * Holds the integer resource identifier of the sprite duration tool panel layout.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration;

public abstract class R$layout {

    public static int imgly_panel_tool_sprite_duration = 0x7f0d00eb;
}
