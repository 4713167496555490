/*
 * Weather sticker preset with white text and the white cloud icon, aligned Top.
 */
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeatherCloudSticker0(context: Context) : SmartWeatherSticker(
  context = context,
  textColor = 0xFFFFFFFF.toInt(),
  icon = R.drawable.imgly_smart_weather_cloud_white,
  iconAlignment = SmartWeatherSticker.IconAlignment.Top
)
