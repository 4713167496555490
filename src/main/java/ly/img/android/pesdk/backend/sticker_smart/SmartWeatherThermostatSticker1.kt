package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context
import android.graphics.Color

/**
 * Temperature display sticker with a black thermostat icon and black text.
 */
class SmartWeatherThermostatSticker1(context: Context) : SmartWeatherSticker(
  context = context,
  textColor = Color.BLACK,
  icon = R.drawable.imgly_smart_weather_thermostat_black,
  iconAlignment = SmartWeatherSticker.IconAlignment.Left
)
