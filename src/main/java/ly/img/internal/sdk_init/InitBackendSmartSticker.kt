/*
 * Registers the smart sticker images with the asset configuration of a settings holder. One
 * static-callable entry point fetches the AssetConfig model from the holder it is given and passes
 * six multi-image sticker groups to it in a single addAsset call. Each group is a named list of
 * numbered image sticker variants, and every variant gets its image from ImageSource.create called
 * with a sticker class, not with a bitmap or resource. The object holds no fields of its own, so
 * init leaves its effects in the AssetConfig reached through that holder.
 */
package ly.img.internal.sdk_init

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.backend.sticker_smart.SmartDateSticker0
import ly.img.android.pesdk.backend.sticker_smart.SmartDateSticker1
import ly.img.android.pesdk.backend.sticker_smart.SmartDateSticker2
import ly.img.android.pesdk.backend.sticker_smart.SmartDateSticker3
import ly.img.android.pesdk.backend.sticker_smart.SmartDateSticker4
import ly.img.android.pesdk.backend.sticker_smart.SmartDateSticker5
import ly.img.android.pesdk.backend.sticker_smart.SmartDateSticker6
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeClockSticker0
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeClockSticker1
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeClockSticker2
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeClockSticker3
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeSticker0
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeSticker1
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeSticker2
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeSticker3
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeSticker4
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeSticker5
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeSticker6
import ly.img.android.pesdk.backend.sticker_smart.SmartTimeSticker7
import ly.img.android.pesdk.backend.sticker_smart.SmartWeatherCloudSticker0
import ly.img.android.pesdk.backend.sticker_smart.SmartWeatherCloudSticker1
import ly.img.android.pesdk.backend.sticker_smart.SmartWeatherCloudSticker2
import ly.img.android.pesdk.backend.sticker_smart.SmartWeatherThermostatSticker0
import ly.img.android.pesdk.backend.sticker_smart.SmartWeatherThermostatSticker1
import ly.img.android.pesdk.backend.sticker_smart.SmartWeatherThermostatSticker2
import ly.img.android.pesdk.backend.sticker_smart.SmartWeekdaySticker0
import ly.img.android.pesdk.backend.sticker_smart.SmartWeekdaySticker1
import ly.img.android.pesdk.backend.sticker_smart.SmartWeekdaySticker2
import ly.img.android.pesdk.backend.sticker_smart.SmartWeekdaySticker3
import ly.img.android.pesdk.backend.sticker_smart.SmartWeekdaySticker4
import ly.img.android.pesdk.backend.sticker_smart.SmartWeekdaySticker5
import ly.img.android.pesdk.backend.sticker_smart.SmartWeekdaySticker6

/**
 * As a Kotlin object this is one shared instance, and having no fields it carries nothing from one
 * init call to the next; each call works only on the holder it receives. The sticker list is
 * hard-coded: adding a variant means importing its class and appending an ImageStickerAsset to the
 * matching group, with an id formed from the group id, an underscore and the next free index, for
 * example index 8 for the time group, whose variants run from 0 to 7.
 */
object InitBackendSmartSticker {
    @JvmStatic
    fun init(stateHandler: SettingsHolderInterface) {
        // The settings model is looked up by its class, AssetConfig, from the holder passed in,
        // and every asset below is added to that returned instance rather than to any list kept
        // here. The result is used directly without a null check, so init relies on the holder
        // supplying an AssetConfig for that class.
        val configAsset = stateHandler.getSettingsModel(AssetConfig::class.java)

        // The six groups are arguments of one addAsset call: weekday and date hold seven variants
        // each with indices 0 to 6, time holds eight with 0 to 7, time clock holds four with 0 to
        // 3, and the cloud and thermostat weather groups hold three each with 0 to 2, making 32
        // stickers. In every group a variant's id is the group id, an underscore and its index,
        // the list keeps the variants in index order, and the sticker class carries the same
        // number, so the fourth time entry is time_3 backed by SmartTimeSticker3; keep all three
        // in step.
        configAsset.addAsset(
            MultiImageStickerAsset(
                "imgly_smart_sticker_weekday",
                arrayListOf(
                    ImageStickerAsset(
                        "imgly_smart_sticker_weekday_0",
                        ImageSource.create(SmartWeekdaySticker0::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weekday_1",
                        ImageSource.create(SmartWeekdaySticker1::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weekday_2",
                        ImageSource.create(SmartWeekdaySticker2::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weekday_3",
                        ImageSource.create(SmartWeekdaySticker3::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weekday_4",
                        ImageSource.create(SmartWeekdaySticker4::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weekday_5",
                        ImageSource.create(SmartWeekdaySticker5::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weekday_6",
                        ImageSource.create(SmartWeekdaySticker6::class.java)
                    )
                )
            ),

            MultiImageStickerAsset(
                "imgly_smart_sticker_date",
                arrayListOf(
                    ImageStickerAsset(
                        "imgly_smart_sticker_date_0",
                        ImageSource.create(SmartDateSticker0::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_date_1",
                        ImageSource.create(SmartDateSticker1::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_date_2",
                        ImageSource.create(SmartDateSticker2::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_date_3",
                        ImageSource.create(SmartDateSticker3::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_date_4",
                        ImageSource.create(SmartDateSticker4::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_date_5",
                        ImageSource.create(SmartDateSticker5::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_date_6",
                        ImageSource.create(SmartDateSticker6::class.java)
                    )
                )
            ),

            MultiImageStickerAsset(
                "imgly_smart_sticker_time",
                arrayListOf(
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_0",
                        ImageSource.create(SmartTimeSticker0::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_1",
                        ImageSource.create(SmartTimeSticker1::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_2",
                        ImageSource.create(SmartTimeSticker2::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_3",
                        ImageSource.create(SmartTimeSticker3::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_4",
                        ImageSource.create(SmartTimeSticker4::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_5",
                        ImageSource.create(SmartTimeSticker5::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_6",
                        ImageSource.create(SmartTimeSticker6::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_7",
                        ImageSource.create(SmartTimeSticker7::class.java)
                    )
                )
            ),

            MultiImageStickerAsset(
                "imgly_smart_sticker_time_clock",
                arrayListOf(
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_clock_0",
                        ImageSource.create(SmartTimeClockSticker0::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_clock_1",
                        ImageSource.create(SmartTimeClockSticker1::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_clock_2",
                        ImageSource.create(SmartTimeClockSticker2::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_time_clock_3",
                        ImageSource.create(SmartTimeClockSticker3::class.java)
                    )
                )
            ),

            MultiImageStickerAsset(
                "imgly_smart_sticker_weather_cloud",
                arrayListOf(
                    ImageStickerAsset(
                        "imgly_smart_sticker_weather_cloud_0",
                        ImageSource.create(SmartWeatherCloudSticker0::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weather_cloud_1",
                        ImageSource.create(SmartWeatherCloudSticker1::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weather_cloud_2",
                        ImageSource.create(SmartWeatherCloudSticker2::class.java)
                    )
                )
            ),

            MultiImageStickerAsset(
                "imgly_smart_sticker_weather_thermostat",
                arrayListOf(
                    ImageStickerAsset(
                        "imgly_smart_sticker_weather_thermostat_0",
                        ImageSource.create(SmartWeatherThermostatSticker0::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weather_thermostat_1",
                        ImageSource.create(SmartWeatherThermostatSticker1::class.java)
                    ),
                    ImageStickerAsset(
                        "imgly_smart_sticker_weather_thermostat_2",
                        ImageSource.create(SmartWeatherThermostatSticker2::class.java)
                    )
                )
            )
        )
    }
}
