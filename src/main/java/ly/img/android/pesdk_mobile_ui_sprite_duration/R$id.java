/*
 * Holds integer view identifiers for the quick option list and trim slider.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration;

public abstract class R$id {

    public static int quickOptionList = 0x7f0a0438;

    public static int trimSlider = 0x7f0a05c0;
}
