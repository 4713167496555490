/*
 * Weather sticker preset with black text and the black cloud icon, aligned Top.
 */
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeatherCloudSticker1(context: Context) : SmartWeatherSticker(
  context = context,
  textColor = 0xFF000000.toInt(),
  icon = R.drawable.imgly_smart_weather_cloud_black,
  iconAlignment = SmartWeatherSticker.IconAlignment.Top
)
