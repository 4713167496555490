@file:JvmName("ImglySettingsKt")

package ly.img.android.pesdk.backend.model.state.manager

/**
 * Configures the Settings part of the list with given type many by a small lambda.
 * The settings instance itself would be provided inside the block.
 *
 * ```Kotlin
 * settingsList {
 *      configure<YourSetting> {
 *          it.value = YourValueType
 *      }
 *  }
 * ```
 * @see ImglySettings
 * @see Value
 * @param block the lambda to configure the settings
 */
inline fun <reified T : Settings<*>> SettingsList.configure(block: (T) -> Unit): SettingsList {
    // getSettingsModel looks up the instance by class; the list is returned so calls can be
    // chained.
    block(getSettingsModel(T::class.java))
    return this
}
