/*
 * Reuses the TextDesignSunshine layout but swaps its backdrop and decorations for pseudo-random
 * particle choices. Each read of background picks one of three particle backgrounds, and the
 * decorator images come as one of three fixed drawable pairs. Both random sources are added to the
 * inherited seedPool through alsoAddTo. Insets of 0.3 on every side leave room around the text,
 * decorations are hidden, and decorative rows are kept to the middle.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundBrush
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundCircle
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignParticlesBackgroundTriangle

open class TextDesignParticles :
    TextDesignSunshine {
    companion object {
        const val ID = "imgly_text_design_particles"

        protected val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_permanent_marker",
            "imgly_font_cookie_regular",
            "imgly_font_cookie_regular",
            "imgly_font_montserrat_light"
        )

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignParticles> =
            object :
                Parcelable.Creator<TextDesignParticles> {
                override fun createFromParcel(source: Parcel): TextDesignParticles =
                    TextDesignParticles(source)

                override fun newArray(size: Int): Array<TextDesignParticles?> =
                    arrayOfNulls(size)
            }
    }

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(
        identifier,
        fonts
    )

    /**
     * All four relative insets are set to 0.3, replacing any values the superclass constructor
     * set, because this block runs after that constructor.
     */
    init {
        relativeInsets.setTop(0.3f)
        relativeInsets.setLeft(0.3f)
        relativeInsets.setBottom(0.3f)
        relativeInsets.setRight(0.3f)
    }


    protected override var background: TextDesignBackground? = null
        set(background) {
        field = background
    }

        get() {
        // Each read calls pseudoRandomBackground.get() again instead of returning a cached value,
        // so the result depends on the generator's state at that moment.
        return pseudoRandomBackground.get()
    }

    protected override fun getRandomDecoratorImages(): Array<ImageSource> {
        // The draw is limited to 0..2, so each branch maps one value to a pair of drawables; for
        // example, 1 gives holders 03 and 04. The else branch runs only if that range changes.
        return when (pseudoRandomDecoType.get()) {
            0 -> arrayOf(
                ImageSource.create(
                    R.drawable.imgly_text_design_particle_holder_01
                ),
                ImageSource.create(
                    R.drawable.imgly_text_design_particle_holder_02
                )
            )
            1 -> arrayOf(
                ImageSource.create(
                    R.drawable.imgly_text_design_particle_holder_03
                ),
                ImageSource.create(
                    R.drawable.imgly_text_design_particle_holder_04
                )
            )
            2 -> arrayOf(
                ImageSource.create(
                    R.drawable.imgly_text_design_particle_holder_05
                ),
                ImageSource.create(
                    R.drawable.imgly_text_design_particle_holder_06
                )
            )
            else -> throw RuntimeException("Random out of range")
        }
    }

    protected override val decorationsVisible: Boolean get() {
        return false
    }

    protected override val decorativeRowsInTheMiddleOnly: Boolean get() {
        return true

    }

    /**
     * Each entry is a single instance shared by every draw from pseudoRandomBackground, in the
     * order brush, circle, triangle.
     */
    internal val backgrounds: List<TextDesignParticlesBackground> =
        listOf(
            TextDesignParticlesBackgroundBrush(),
            TextDesignParticlesBackgroundCircle(),
            TextDesignParticlesBackgroundTriangle()
        )


    /**
     * This chooses from the backgrounds list above. That list is declared first so it is already
     * initialized when this property is built, since Kotlin runs property initializers in
     * declaration order.
     */
    private val pseudoRandomBackground =
        PseudoListRandom { backgrounds }.alsoAddTo(seedPool)

    // Picks one of the three decorator image pairs
    private val pseudoRandomDecoType =
        PseudoRangeRandom { 0..2 }.alsoAddTo(seedPool)
}
