/*
 * Three constants whose toString returns a fixed lowercase label instead of the constant name, so
 * any string use of a value yields that label.
 */
package capture.lib.views.chromecast;

public enum DisconnectionType {

  ICON {
    @Override
    public String toString() {
      return "icon";
    }
  },
  MINICONTROL {
    @Override
    public String toString() {
      return "mini_controller";
    }
  },
  BACKGROUND {
    @Override
    public String toString() {
      return "app_to_background";
    }
  }
}
