/*
 * Base for a pluggable weather source: a subclass starts and stops fetching, reports a Temperature
 * and names the unit to show. Temperature stores every value in kelvin and converts on read
 * through the Unit enum's paired formulas. update() tells the ProviderState that this provider
 * changed.
 */
package ly.img.android.pesdk.backend.smart

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.ProviderState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class WeatherProvider @Keep constructor() {
    var stateHandler: StateHandler? = null

    abstract fun onStart()

    abstract fun onStop()

    abstract fun provideTemperature(): Temperature?

    abstract val shownUnit: Unit

    enum class Unit {
        Fahrenheit {
            // Example: 300 K is 26.85 °C, times 9/5 is 48.33, plus 32 gives 80.33 °F.
            override fun fromKelvin(kelvin: Float): Float = (kelvin - 273.15f) * 9f / 5f + 32f

            override fun toKelvin(farenheit: Float): Float = (farenheit - 32f) * 5f / 9f + 273.15f
        },
        Celsius {
            override fun fromKelvin(kelvin: Float): Float = kelvin - 273.15f

            override fun toKelvin(celsius: Float): Float = celsius + 273.15f
        },
        Kelvin {
            override fun fromKelvin(kelvin: Float): Float = kelvin

            override fun toKelvin(kelvin: Float): Float = kelvin
        };

        /**
         * Converts a value from kelvin to this [Unit]
         */
        abstract fun fromKelvin(kelvin: Float): Float

        /**
         * Converts a value from this [Unit] to kelvin
         */
        abstract fun toKelvin(kelvin: Float): Float
    }

    class Temperature(value: Float, unit: Unit) {
        private val kelvin: Float = unit.toKelvin(value)

        fun getIn(unit: Unit): Float {
            return unit.fromKelvin(kelvin)
        }
    }

    companion object {
        const val PROVIDER_NAME = "WeatherProvider"
    }

    /**
     * Does nothing while stateHandler is null.
     */
    fun update() {
        stateHandler?.getState<ProviderState>()?.apply {
            updateProvider(PROVIDER_NAME)
        }
    }
}
