/*
 * Holds the integer resource identifier of the sprite duration string resource.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration;

public abstract class R$string {

    public static int vesdk_sprite_duration = 0x7f1207a3;
}
