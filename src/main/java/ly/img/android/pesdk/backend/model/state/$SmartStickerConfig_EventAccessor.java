/*
 * Connects the config's own WEATHER_PROVIDER_UPDATE event to its onWeatherProviderUpdate method
 * through the synchrony table, with empty main-thread and worker tables. The init call checks the
 * same event name and, when hasInitCall reports it, calls the method directly, with no hop to
 * another thread.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $SmartStickerConfig_EventAccessor implements EventAccessorInterface {
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();

  static {
    // The handler ignores the event set and the init flag; it needs nothing but the config itself.
    synchronyCalls.put("SmartStickerConfig.WEATHER_PROVIDER_UPDATE", (Call<SmartStickerConfig>) (EventSetInterface set, SmartStickerConfig object, boolean initCall) -> {
      object.onWeatherProviderUpdate();
    });
  }

  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();

  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();


  private static Call initCall = (Call<SmartStickerConfig>) (EventSetInterface set, SmartStickerConfig object, boolean initCall1) -> {
    SmartStickerConfig config = object;
    if(set.hasInitCall("SmartStickerConfig.WEATHER_PROVIDER_UPDATE")) {
      config.onWeatherProviderUpdate();
    }
  };

  @Override
  public Map<String, Call> getSynchronyCalls() {
    return synchronyCalls;
  }

  @Override
  public Map<String, Call> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @Override
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

  @Override
  public Call getInitCall() {
    return initCall;
  }

}
