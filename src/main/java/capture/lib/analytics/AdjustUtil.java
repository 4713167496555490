/*
 * Builds two lookup tables, one for Android and one for iOS, from app event names to Adjust event
 * tokens. Each definition gives one token per platform and the trigger events that map to it. A
 * null token leaves those events out of that platform's table.
 */
package capture.lib.analytics;

import com.google.common.collect.ImmutableMap;

public class AdjustUtil {
  /**
   * Must stay declared above the two maps, since static fields initialize in order and calcMapping
   * would otherwise receive null.
   */
  private static final Mapping[] MAPPING_DEFS = {
    new Mapping("51c46u", null, "Tap to continue"),
    new Mapping("qta1n1", "j1dslx", "Sign-up complete"),
    new Mapping("pwl4il", "pxnyl6", "Log-in complete"),
    new Mapping("7oj1f3", "zgv9i8", "Create Private album - success", "Create Shared album - success"),
    new Mapping("cfymje", "edzrlk", "File uploaded automatically", "File uploaded manually")
  };

  public static ImmutableMap<String, String> ANDROID_EVENT_MAPPING = calcMapping(true, MAPPING_DEFS);
  public static ImmutableMap<String, String> IOS_EVENT_MAPPING = calcMapping(false, MAPPING_DEFS);

  /**
   * For "File uploaded manually" the Android table gets "cfymje" and the iOS table "edzrlk". "Tap
   * to continue" has a null iOS token, so it appears only in the Android table. Guava's build()
   * throws IllegalArgumentException if a trigger event is listed twice for the same platform.
   */
  private static ImmutableMap<String, String> calcMapping(boolean isForAndroid, Mapping[] mappingDefs) {
    ImmutableMap.Builder<String, String> mapping = ImmutableMap.builder();
    for (Mapping def : mappingDefs) {
      for (String triggerEvnet : def.triggerEvents) {
        if (isForAndroid && def.androidAdjustEvent != null) {
          mapping.put(triggerEvnet, def.androidAdjustEvent);
        }
        if (!isForAndroid && def.iosAdjustEvent != null) {
          mapping.put(triggerEvnet, def.iosAdjustEvent);
        }
      }
    }
    return mapping.build();
  }

  private static class Mapping {
    final String androidAdjustEvent;
    final String iosAdjustEvent;
    final String[] triggerEvents;

    Mapping(String android, String ios, String ... events) {
      this.androidAdjustEvent = android;
      this.iosAdjustEvent = ios;
      this.triggerEvents = events;
    }
  }
}
