/*
 * Draws a temperature sticker made of an icon bitmap and a text such as "21°C", optionally on a
 * rounded background box. The text comes from the weather provider in the SmartStickerConfig
 * state. It is built and measured once, using the OpenSans drawable font at fontSize.
 * calculateSize combines those text bounds with the icon size and padding, and draw positions icon
 * and text by iconAlignment. A non-transparent boxColor switches on both the 150 padding and the
 * background paint; a transparent one leaves both off.
 */
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.SmartStickerConfig
import ly.img.android.pesdk.backend.smart.SmartSticker
import ly.img.android.pesdk.backend.smart.WeatherProvider

/**
 * Superclass for art stickers, which hold their information in an icon and text, e.g. the
 * temperature.
 */
open class SmartWeatherSticker(
  context: Context,
  textColor: Int,
  @DrawableRes val icon: Int,
  @ColorInt boxColor: Int = Color.TRANSPARENT,
  val iconAlignment: IconAlignment
) : SmartSticker(context) {

  enum class IconAlignment {
    Top,
    Left,
  }

  /**
   * Read by generateText to find the weather provider.
   */
  private val smartStickerConfig: SmartStickerConfig by stateHandlerResolve<SmartStickerConfig>()

  /** The image displayed as the icon. */
  val imageSource = ImageSource.create(icon).apply {
    setContext(context)
  }
  val drawableFont = getDrawableFont(SmartSticker.Font.OpenSans)
  /**
   * Padding exists only when a box is drawn, and it is added on every side, so a box grows a
   * Top-aligned sticker from 1024 by 1047 to 1324 by 1347.
   */
  val padding: Float = if (boxColor == Color.TRANSPARENT) 0f else 150f

  /**
   * Null marks the no-box case, and draw then skips the background.
   */
  val boxPaint: Paint? =
    if (boxColor == Color.TRANSPARENT) null else Paint().apply {
      isAntiAlias = true
      color = boxColor
    }

  /**
   * The [TextPaint] object used to draw the text.
   */
  val textPaint = TextPaint().apply {
    typeface = drawableFont.font
    isAntiAlias = true
    isFilterBitmap = true
    textAlign = Paint.Align.LEFT
    // Uses the same fontSize that textBounds measures with, so the drawn text matches the measured
    // bounds.
    textSize = fontSize
    color = textColor
  }

  /** The temperature text to be drawn. */
  val text: String by lazy {
    generateText()
  }

  val textBounds: MultiRect by lazy {
    drawableFont.boundsOf(text, fontSize)
  }

  /**
   * Returns "Error" when no provider is set. Otherwise it converts the temperature into the
   * provider's shown unit, rounds it and appends the unit symbol, so 21.6 in Celsius gives "22°C".
   * A missing temperature puts two en dashes before the symbol.
   */
  open fun generateText(): String {
    val provider = smartStickerConfig.getWeatherProvider()
      ?: return "Error"
    val temperature = provider.provideTemperature()
    val unit = provider.shownUnit

    val temperatureText = when (unit) {
      WeatherProvider.Unit.Fahrenheit -> "\u00B0F"
      WeatherProvider.Unit.Celsius -> "\u00B0C"
      WeatherProvider.Unit.Kelvin -> "\u00B0K"
    }
    return (temperature?.getIn(unit)?.roundToInt()?.toString() ?: "\u2013\u2013") + temperatureText
  }

  /**
   * Top ignores both icon and text size and uses a fixed content area. Left places the icon, a 45
   * gap and the text side by side, and takes the height from the icon alone.
   */
  override fun calculateSize(): ImageSize {
    return when (iconAlignment) {
      IconAlignment.Top -> ImageSize(
        width = (1024 + padding * 2).roundToInt(),
        height = (1047 + padding * 2).roundToInt(),
      )
      IconAlignment.Left -> {
        val icon = imageSource.size
        // 45 is the gap between the icon and the text
        ImageSize(
          width = (icon.width + 45 + textBounds.width + padding * 2).roundToInt(),
          height = (icon.height + padding * 2).roundToInt(),
        )
      }
    }
  }

  /**
   * The background covers the whole size with corners of radius 210. Icon and text are drawn only
   * when the icon bitmap is available.
   */
  override fun draw(canvas: Canvas) {
    boxPaint?.let {
      val bgRect = MultiRect.obtain(0, 0, size.width, size.height)
      canvas.drawRoundRect(bgRect, CORNER_RADIUS, CORNER_RADIUS, it)
      bgRect.recycle()
    }

    val iconBounds = imageSource.size
    val bitmap = imageSource.bitmap
    if (bitmap != null) {
      when (iconAlignment) {
        IconAlignment.Top -> {
          val iconRect = MultiRect.obtain(
            padding,
            padding,
            iconBounds.width + padding,
            iconBounds.height + padding
          )


          val onGeometryPaint = Paint().apply {
            isAntiAlias = true
          }
          canvas.drawBitmap(
            bitmap,
            null,
            iconRect,
            onGeometryPaint
          )
          iconRect.recycle()
          // Shifts the text's center to the horizontal middle and sets the baseline so the glyphs'
          // bottom sits padding above the lower edge.
          canvas.drawText(
            text,
            size.width / 2f - textBounds.centerX(),
            size.height - textBounds.bottom - padding,
            textPaint
          )
        }
        IconAlignment.Left -> {
          val padding = padding
          val iconRect = MultiRect.obtain(
            padding,
            padding,
            iconBounds.width + padding,
            iconBounds.height + padding
          )


          val onGeometryPaint = Paint().apply {
            isAntiAlias = true
          }
          canvas.drawBitmap(
            bitmap,
            null,
            iconRect,
            onGeometryPaint
          )
          iconRect.recycle()
          // Right-aligns the text so it ends padding from the right edge. Subtracting
          // textBounds.top puts the top of the glyphs 115 below the top padding.
          canvas.drawText(
            text,
            size.width - textBounds.right - padding,
            115 - textBounds.top + padding,
            textPaint
          )
        }
      }
    }
  }

  private companion object {
    @Keep
    const val PROVIDER_NAME = "WeatherProvider"
    /**
     * Falls back to "Wait..." when no context is given.
     */
    @JvmField
    var defaultText: (context: Context?) -> String =
      { context -> context?.getString(R.string.imgly_smart_sticker_temperature_default_text) ?: "Wait..." }

    const val fontSize = 320f
    const val CORNER_RADIUS: Float = 210f
  }


}
