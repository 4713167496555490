package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context
import android.graphics.Color

/**
 * Temperature display sticker with a white thermostat icon on a translucent white box.
 */
class SmartWeatherThermostatSticker0(context: Context) : SmartWeatherSticker(
  context = context,
  textColor = Color.WHITE,
  icon = R.drawable.imgly_smart_weather_thermostat_white,
  boxColor = 0x7FFFFFFF,
  iconAlignment = SmartWeatherSticker.IconAlignment.Left
)
