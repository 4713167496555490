/*
 * Builds a versioned JSON document from an editor SettingsList and writes it as bytes, a string, a
 * file, a stream or a writer. Every public write method goes through createHashMap, which calls
 * createFile and hands the result to FileMapper. createFile first runs loadImageInfo, which sets
 * the crop fields shared by the writers: the crop scale, the crop flip and rotation, the image
 * aspect, and a matrix that maps image-relative points into crop-relative ones. It then runs each
 * operation writer in a fixed order and collects the non-null results; sticker and audio writers
 * also fill two asset maps, and those maps feed the asset library written last. Each writer
 * catches NoClassDefFoundError and returns null, so an operation whose classes are missing at run
 * time is left out of the output.
 */
package ly.img.android.serializer._3

import android.graphics.Rect
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.Writer
import java.util.TreeMap
import kotlin.math.roundToInt
import ly.img.android.Feature
import ly.img.android.PESDKInit
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.utils.FloatPointList
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustments
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOptions
import ly.img.android.serializer._3._0._0.PESDKFileAssetData
import ly.img.android.serializer._3._0._0.PESDKFileAssetLibrary
import ly.img.android.serializer._3._0._0.PESDKFileAssets
import ly.img.android.serializer._3._0._0.PESDKFileAudioClip
import ly.img.android.serializer._3._0._0.PESDKFileAudioClipOptions
import ly.img.android.serializer._3._0._0.PESDKFileAudioOperation
import ly.img.android.serializer._3._0._0.PESDKFileBackgroundRemovalOperation
import ly.img.android.serializer._3._0._0.PESDKFileBrushFace
import ly.img.android.serializer._3._0._0.PESDKFileBrushOptions
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileDimensions
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileFrameSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileImage
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileOperation
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOptions
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFilePath
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileSprite
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileStickerAsset
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileStickerSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileSuperColor
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3._0._0.PESDKFileVector
import ly.img.android.serializer._3._0._0.PESDKResolvableAsset
import ly.img.android.serializer._3._0._0.PESDKResolvableAssetData
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion
import ly.img.android.serializer._3.type.IMGLYJsonWriter
import org.json.JSONException

/**
 * This class is used to persist a [SettingsList]
 *
 * To use [IMGLYFileWriter] you should set [ly.img.android.pesdk.backend.model.state.manager.SettingsList.saveUriPermissions] to **`true`**
 * before passing the [SettingsList] to the editor, otherwise an error is logged.
 *
 * @param settingsList The [SettingsList] to save
 */
@Suppress("unused", "PrivatePropertyName", "detekt.MethodOverloading")
class IMGLYFileWriter constructor(private val settingsList: SettingsList) {

  /**
   * Reused on every export: loadImageInfo resets it and sets it to map image-relative points (with
   * x and y in the same units as cropPoly) onto the unit crop square; the sprite, brush and focus
   * writers map their points through it.
   */
  private val imageToCropCordMatrix: Transformation = Transformation.permanent()
  /**
   * Multiplier from image-relative sizes to crop-relative sizes, set in loadImageInfo; it stays
   * 1.0 only until that runs.
   */
  private var cropScaleValue: Double = 1.0
  private var cropIsHorizontalFlipped = false
  /**
   * Crop rotation in degrees, stored negated when the crop is flipped horizontally; toCropRadians
   * adds it to every layer rotation.
   */
  private var cropRotationValue = 0f
  private var imageAspect: Double = 0.0
  /**
   * Assigned by loadImageInfo and recycled at the end of createFile, so it may only be read
   * between those two points.
   */
  private lateinit var imageRect: MultiRect

  /**
   * Embedded sticker rasters keyed by asset id; the TreeMap hands the values to writeAssetLibrary
   * sorted by id, and a repeated id keeps a single entry.
   */
  private val pesdkStickerAssets = TreeMap<String, PESDKFileStickerAsset>()
  private val pesdkResolvableAssets = TreeMap<String, PESDKResolvableAsset>()

  /**
   * Only logs the missing setting; construction still succeeds and writing can go ahead.
   */
  init {
    if (!settingsList.saveUriPermissions) {
      Log.e(
        "IMGLYFileWriter",
        "To use this feature, you should set SettingsList.saveUriPermissions = true, before passing the SettingsList to the Editor.",
      )
    }
  }

  /**
   * loadImageInfo must run before the operation writers because they read the crop fields and
   * imageRect it sets. writeAssetLibrary must run after the operation writers because writeLayer
   * and writeAudio are what fill the asset maps.
   */
  private fun createFile(): PESDKFile {
    // order matters - All load methods must be called before accessing pesdkStickerAssets or pesdkResolvableAssets.
    val imageType = loadImageInfo()
    return PESDKFile().apply {
      // The file format version written into every document, independent of the SDK version stored
      // in meta.
      version = IMGLYJsonSemVersion(3, 10, 0)
      image =
        PESDKFileImage().apply {
          // Width and height are the source size in pixels, rounded to whole numbers, not the
          // cropped size.
          width = imageRect.width.roundToInt()
          height = imageRect.height.roundToInt()
          type = imageType
        }

      meta =
        PESDKFileMeta().apply {
          platform = PESDKFileMeta.Platform.ANDROID
          version = PESDKInit.VERSION_NAME
          createdAt = IMGLYJsonDate()
        }

      // Operations appear in the array in this call order; addNullSafe drops each writer that
      // returns null, so an unedited image yields only the transform operation.
      operations =
        PESDKFileOperationsList().apply {
          // writerTransformation is the only writer that never returns null, so every document has
          // a transform operation.
          addNullSafe(writerTransformation())
          addNullSafe(writerOrientation())
          addNullSafe(writeFilter())
          addNullSafe(writeAdjustments())
          addNullSafe(writeFocus())
          addNullSafe(writeLayer())
          addNullSafe(writeAudio())
          addNullSafe(writeTrim())
          addNullSafe(writeBackgroundRemoval())
        }.toTypedArray()

      // Called after all operation writers so the asset maps are complete.
      assetLibrary = writeAssetLibrary()

      // not needed anymore
      imageRect.recycle()
    }
  }

  /**
   * Returns null when both asset maps are empty, or when building the library classes fails with
   * NoClassDefFoundError.
   */
  private fun writeAssetLibrary(): PESDKFileAssetLibrary? {
    if (pesdkStickerAssets.size < 1 && pesdkResolvableAssets.size < 1) return null

    try {
      return PESDKFileAssetLibrary().apply {
        assets =
          PESDKFileAssets().apply {
            stickers = pesdkStickerAssets.values.toTypedArray()
            resolvables = pesdkResolvableAssets.values.toTypedArray()
          }
      }
    } catch (e: NoClassDefFoundError) {}
    return null
  }

  /**
   * Returns null when the brush feature is off, when there are no paint chunks, or when a brush
   * class is missing.
   */
  private fun writeBrushSprite(settings: BrushSettings): PESDKFileBrushSprite? {
    return try {
      if (settingsList.hasFeature(Feature.BRUSH)) {
        // The chunk list is locked while it is read and unlocked on both the empty early return
        // and the normal path.
        val paintings = settings.painting.paintChunks

        paintings.lock()
        if (paintings.size == 0) {
          paintings.unlock()
          return null
        }

        val paths =
          ArrayList<PESDKFilePath>().apply {
            for (chunk in paintings) {
              val paintChunk = chunk
              // paintPoints are in an other crop space
              var paintPoints: FloatArray = paintChunk.points.createArray()
              // Chunk points are a flat array of x, y pairs; they are mapped through
              // imageToCropCordMatrix so the path is stored in crop coordinates.
              val pointList = FloatPointList(paintPoints)
              paintPoints = pointList.mapPoints(imageToCropCordMatrix).createArray()

              add(
                PESDKFilePath().apply {
                  points =
                    ArrayList<PESDKFileVector>(paintPoints.size).apply {
                      var i = 0
                      // Pairs are read as consecutive indices, so an array of 6 floats gives 3
                      // vectors; an odd trailing value would be ignored by the integer division.
                      repeat(paintPoints.size / 2) {
                        val x = i++
                        val y = i++
                        add(PESDKFileVector(paintPoints[x], paintPoints[y]))
                      }
                    }.toTypedArray()

                  brush =
                    PESDKFileBrushFace().apply {
                      // The stored size is a diameter scaled into crop units: radius 0.01 with
                      // cropScaleValue 5 gives size 0.1.
                      size = paintChunk.brush.radius * 2f * cropScaleValue
                      color = PESDKFileSuperColor(paintChunk.brush.color)
                      hardness = paintChunk.brush.hardness
                    }
                },
              )
            }
          }

        paintings.unlock()

        PESDKFileBrushSprite().apply {
          options =
            PESDKFileBrushOptions().apply {
              this.paths = paths.toTypedArray()
            }
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      null
    }
  }

  /**
   * Each call rebuilds the whole document through createHashMap, so calling two write methods runs
   * every writer twice.
   */
  @Throws(JSONException::class)
  fun writeJsonAsBytes() = IMGLYJsonWriter.writerJsonAsByteArray(createHashMap())

  @Throws(JSONException::class)
  fun writeJsonAsString(): String = IMGLYJsonWriter.writerJsonAsString(createHashMap())

  @Throws(IOException::class, JSONException::class)
  @JvmOverloads
  fun writeJson(file: File): Unit = IMGLYJsonWriter.writerJson(createHashMap(), file)

  /**
   * A null stream throws IOException, but only after createHashMap has already built the document.
   */
  @Suppress("unused")
  @Throws(IOException::class, JSONException::class)
  fun writeJson(stream: OutputStream?) {
    val outputHash = createHashMap()
    if (stream == null) throw IOException("outputStream is null")
    IMGLYJsonWriter.writerJson(outputHash, stream)
  }

  @Throws(IOException::class, JSONException::class)
  @JvmOverloads
  fun writeJson(writer: Writer): Unit = IMGLYJsonWriter.writerJson(createHashMap(), writer)

  /**
   * Converts the typed PESDKFile tree into the plain map that IMGLYJsonWriter serialises.
   */
  private fun createHashMap(): Map<String, Any?> {
    val outputFile = createFile()
    return FileMapper.writeFrom(outputFile)
  }

  /**
   * Produces a line focus whose start is the focus point and whose end lies the inner radius away
   * from it in the direction set by the focus angle, both in crop coordinates.
   */
  private fun writeLinearFocus(settings: FocusSettings): PESDKFileFocusOptions? {
    try {
      val options =
        PESDKFileLinearFocus().apply {
          // x is multiplied by imageAspect so the rotation below works in a space where x and y
          // have equal scale; the division after the rotation undoes it.
          val focusPoint = floatArrayOf(
            (settings.focusX.times(imageAspect)).toFloat(),
            settings.focusY.toFloat(),
          )

          val focusInnerRadius = settings.focusInnerRadius.toFloat()
          // The end point starts straight above the focus point by the inner radius, before the
          // rotation turns it.
          val focusEndPoint = floatArrayOf(
            focusPoint[0],
            focusPoint[1],
            focusPoint[0],
            focusPoint[1] - focusInnerRadius,
          )

          // Rotates both points about the focus point by focusAngle degrees; the focus point
          // itself is unchanged by this rotation.
          val exportMatrix = Transformation.obtain()
          exportMatrix.setRotate(settings.focusAngle, focusPoint[0], focusPoint[1])
          exportMatrix.mapPoints(focusEndPoint)
          exportMatrix.recycle()

          // Only the x values are divided back, because only x was scaled by imageAspect.
          focusEndPoint[0] /= imageAspect.toFloat()
          focusEndPoint[2] /= imageAspect.toFloat()

          imageToCropCordMatrix.mapPoints(focusEndPoint)

          this.options =
            PESDKFileLinearFocusOptions().apply {
              this.start = PESDKFileVector(focusEndPoint[0], focusEndPoint[1])
              this.end = PESDKFileVector(focusEndPoint[2], focusEndPoint[3])
              // Intensity is divided by 20 in double arithmetic: intensity 10 gives blurRadius
              // 0.5; unlike radial and gaussian focus, it is not scaled by cropScaleValue.
              this.blurRadius = (settings.intensity.toDouble()) / 20
            }
        }

      return options
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Produces a mirrored focus as a line through the focus point, the inner radius on each side,
   * turned by the focus angle and mapped to crop coordinates.
   */
  private fun writeMirroredFocus(settings: FocusSettings): PESDKFileFocusOptions? {
    try {
      val options =
        PESDKFileMirroredFocus().apply {
          val focusPoint = floatArrayOf(
            (settings.focusX.toDouble().times(imageAspect)).toFloat(),
            settings.focusY.toFloat(),
          )
          val deltaFromCenter = settings.focusInnerRadius.toFloat()
          // just make a line from a -> b side by side
          val focusEndPoints = floatArrayOf(
            focusPoint[0] - deltaFromCenter,
            focusPoint[1],
            focusPoint[0] + deltaFromCenter,
            focusPoint[1],
          )

          // Rotation about the focus point turns the horizontal line to the focus angle before the
          // aspect scaling is undone.
          val exportMatrix = Transformation.obtain()
          exportMatrix.setRotate(settings.focusAngle, focusPoint[0], focusPoint[1])
          exportMatrix.mapPoints(focusEndPoints)
          exportMatrix.recycle()

          focusEndPoints[0] /= imageAspect.toFloat()
          focusEndPoints[2] /= imageAspect.toFloat()

          imageToCropCordMatrix.mapPoints(focusEndPoints)

          this.options =
            PESDKFileMirroredFocusOptions().apply {
              this.start = PESDKFileVector(focusEndPoints[0], focusEndPoints[1])
              this.end = PESDKFileVector(focusEndPoints[2], focusEndPoints[3])
              // size is the inner radius in crop units, for example inner radius 0.1 and
              // cropScaleValue 2 gives 0.2.
              this.size = deltaFromCenter * cropScaleValue
              this.blurRadius = (settings.intensity / 20).toDouble()
              // gradientSize is the band between the inner and outer radius in crop units: outer
              // 0.3, inner 0.1, cropScaleValue 2 gives 0.4.
              this.gradientSize = (settings.focusOuterRadius - deltaFromCenter) * cropScaleValue
            }
        }

      return options
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Produces a radial focus whose start is the focus point and whose end lies the inner radius
   * away from it, turned by the focus angle.
   */
  private fun writeRadialFocus(settings: FocusSettings): PESDKFileFocusOptions? {
    try {
      val options =
        PESDKFileRadialFocus().apply {
          val focusPoint = floatArrayOf(
            (settings.focusX.times(imageAspect)).toFloat(),
            settings.focusY.toFloat(),
          )
          val focusInnerRadius = settings.focusInnerRadius.toFloat()
          // The end point starts to the right of the focus point by the inner radius, so after
          // mapping, the distance from start to end encodes the radius.
          val focusEndPoint = floatArrayOf(
            focusPoint[0],
            focusPoint[1],
            focusPoint[0] + focusInnerRadius,
            focusPoint[1],
          )

          val exportMatrix = Transformation.obtain()
          exportMatrix.setRotate(settings.focusAngle, focusPoint[0], focusPoint[1])
          exportMatrix.mapPoints(focusEndPoint)
          exportMatrix.recycle()

          focusEndPoint[0] /= imageAspect.toFloat()
          focusEndPoint[2] /= imageAspect.toFloat()

          imageToCropCordMatrix.mapPoints(focusEndPoint)

          // Unlike the mirrored case, this gradient width is not multiplied by cropScaleValue.
          val gradiantRadius = settings.focusOuterRadius - settings.focusInnerRadius

          this.options =
            PESDKFileRadialFocusOptions().apply {
              this.start = PESDKFileVector(focusEndPoint[0], focusEndPoint[1])
              this.end = PESDKFileVector(focusEndPoint[2], focusEndPoint[3])
              // The blur is intensity over 20 scaled into crop units, matching writeGaussianFocus.
              this.blurRadius = (settings.intensity) / 20 * cropScaleValue
              this.gradientRadius = gradiantRadius
            }
        }

      return options
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Writes the crop as a relative rectangle plus the free rotation in radians, with fixed output
   * dimensions only for aspect configs that have a fixed size.
   */
  private fun writerTransformation(): PESDKFileOperation {
    val settings: TransformSettings = settingsList[TransformSettings::class]

    // The local imageAspect below equals the field set by loadImageInfo, since both come from the
    // same imageRect.
    val imageTypesRect: Rect = imageRect.obtainRounded()
    var relativeCropRect = settings.getRelativeCropRectInLimits(imageTypesRect)
    val imageAspect = imageRect.calculateAspect()

    // For a 90 or 270 degree orientation the crop is rewritten with its extents swapped about the
    // same centre. Example with aspect 2 and crop left 0.2, top 0.1, right 0.6, bottom 0.5: hw =
    // 0.4, hh = 0.1, centre (0.4, 0.3), giving the rect from (0.3, -0.1) to (0.5, 0.7).
    if (settings.orientationRotation % 180 != 0) {
      val hw = (relativeCropRect.right() - relativeCropRect.left()) / 2.0 * imageAspect
      val hh = (relativeCropRect.bottom() - relativeCropRect.top()) / 2.0 / imageAspect
      val cx = (relativeCropRect.right() + relativeCropRect.left()) / 2.0
      val cy = (relativeCropRect.bottom() + relativeCropRect.top()) / 2.0
      relativeCropRect = RelativeRectFast(
        cx - hh,
        cy - hw,
        cx + hh,
        cy + hw,
        imageAspect,
      )
    }

    // Negative offsets are moved into the positive range: -90 becomes 270, written as 3π/2
    // radians.
    var rotation = settings.orientationOffsetRotation.toDouble()
    if (rotation < 0) {
      rotation += 360.0
    }

    val cropAsset = settings.aspectConfig

    return PESDKFileTransformOperation().apply {
      options.start = PESDKFileVector(relativeCropRect.left(), relativeCropRect.top())
      options.end = PESDKFileVector(relativeCropRect.right(), relativeCropRect.bottom())
      // Only fixed-size aspect configs carry pixel dimensions; otherwise the field is left null.
      options.dimensions =
        if (cropAsset.isHasFixedSize) {
          PESDKFileDimensions(cropAsset.cropWidth, cropAsset.cropHeight)
        } else {
          null
        }
      options.rotation = Math.toRadians(rotation)
    }
  }

  /**
   * Writes the 90 degree step rotation and horizontal flip, or returns null when both equal the
   * default instance's values, so an unrotated, unflipped image has no orientation operation.
   */
  private fun writerOrientation(): PESDKFileOperation? {
    val settings: TransformSettings = settingsList[TransformSettings::class]
    val options =
      PESDKFileOrientationOptions().apply {
        rotation = settings.orientationRotation
        flipHorizontally = settings.isHorizontalFlipped
      }

    return if (options == PESDKFileOrientationOptions.getDefaultInstance()) {
      null
    } else {
      PESDKFileOrientationOperation().apply {
        this.options = options
      }
    }
  }

  /**
   * The filter with id imgly_filter_none means no filter and yields no operation.
   */
  private fun writeFilter(): PESDKFileOperation? {
    try {
      val settings: FilterSettings = settingsList[FilterSettings::class]

      return if (settings.filter.id != "imgly_filter_none") {
        PESDKFileFilterOperation().apply {
          options.identifier = settings.filter.id
          options.intensity = settings.intensity
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Returns null when no audio overlay is set; otherwise one clip is written whose identifier
   * matches any resolvable asset entry added below.
   */
  private fun writeAudio(): PESDKFileOperation? {
    try {
      val settings = settingsList[AudioOverlaySettings::class]
      val audioAsset = settings.audioOverlay ?: return null

      // Temporary audio assets with a resolver are recorded in pesdkResolvableAssets so the asset
      // library can describe them.
      addIfResolvableAsset(audioAsset)

      return PESDKFileAudioOperation().apply {
        options.clips =
          arrayOf(
            PESDKFileAudioClip().apply {
              options =
                PESDKFileAudioClipOptions().apply {
                  identifier = audioAsset.id
                  startTime = settings.startInNanoseconds
                }
            },
          )
        options.volumeBalance = settings.audioLevel
      }
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Writes color adjustments only when the settings differ from their defaults; several values are
   * rescaled on the way out.
   */
  private fun writeAdjustments(): PESDKFileOperation? {
    try {
      val adjustmentSetting = settingsList[ColorAdjustmentSettings::class]
      return if (adjustmentSetting.hasNonDefaults()) {
        PESDKFileAdjustmentsOperation().apply {
          options =
            PESDKFileAdjustmentsOptions().apply {
              // Gamma is shifted so 1 becomes 0; positive results pass through and negative ones
              // are doubled. Example: gamma 1.5 gives 0.5, gamma 0.75 gives -0.25 / 0.5 = -0.5.
              val gamma = (adjustmentSetting.gamma - 1)
              this.gamma =
                if (gamma > 0) {
                  gamma
                } else {
                  gamma / 0.5f
                }
              this.whites = adjustmentSetting.whites
              this.blacks = adjustmentSetting.blacks
              this.clarity = adjustmentSetting.clarity
              // Shadows are always halved, for example 0.6 becomes 0.3.
              shadows = adjustmentSetting.shadow / 2
              // Only positive contrast is halved: 0.4 becomes 0.2 while -0.4 stays -0.4. The same
              // rule is used for sticker adjustments.
              contrast = adjustmentSetting.contrast / if (adjustmentSetting.contrast > 0) 2 else 1
              exposure = adjustmentSetting.exposure
              highlights = adjustmentSetting.highlight
              saturation = adjustmentSetting.saturation
              brightness = adjustmentSetting.brightness
              temperature = adjustmentSetting.temperature
              sharpness = adjustmentSetting.sharpness
            }
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Needs the focus feature; the mode picks one focus writer, and NO_FOCUS or a failed writer
   * leaves no focus operation.
   */
  private fun writeFocus(): PESDKFileOperation? {
    try {
      if (settingsList.hasFeature(Feature.FOCUS)) {
        val settings = settingsList[FocusSettings::class]
        val optionOperation: PESDKFileFocusOptions? =
          when (settings.focusMode) {
            FocusSettings.MODE.LINEAR -> writeLinearFocus(settings)
            FocusSettings.MODE.RADIAL -> writeRadialFocus(settings)
            FocusSettings.MODE.MIRRORED -> writeMirroredFocus(settings)
            FocusSettings.MODE.GAUSSIAN -> writeGaussianFocus(settings)
            FocusSettings.MODE.NO_FOCUS -> null
          }

        if (optionOperation != null) {
          return PESDKFileFocusOperation().apply {
            options = optionOperation
          }
        }
      }
    } catch (e: NoClassDefFoundError) {}

    return null
  }

  /**
   * Runs the block and turns a NoClassDefFoundError into null, so a missing optional class only
   * skips that one step.
   */
  private inline fun <T> skipIfNotExists(function: () -> T?): T? {
    return try {
      function()
    } catch (e: NoClassDefFoundError) {
      null
    }
  }

  /**
   * Gathers one sprite per supported layer in layer list order and returns null when none was
   * added.
   */
  private fun writeLayer(): PESDKFileOperation? {
    try {
      val options = PESDKFileSpriteOptions()
      val layerSettings = settingsList[LayerListSettings::class]

      // The read lock is held for the whole loop over the layer list.
      layerSettings.acquireLayerReadLock()
      for (settingsLayer in layerSettings.layerSettingsList) {
        // Layers that are static references are replaced by the settings they point to; if the
        // lookup returns null or fails, the layer itself is used.
        val ref = skipIfNotExists { (settingsLayer as? AbsStaticLayerReferance)?.getStatic(settingsList) }
        val absSettingsLayer = ref ?: settingsLayer

        // Each type test has its own try, so a missing class for one layer type only skips that
        // test and the later tests still run; continue stops at the first type that matches.
        try {
          if (absSettingsLayer is TextLayerSettings) {
            options.addSprite(writeTextSprite(absSettingsLayer))
            continue
          }
        } catch (e: NoClassDefFoundError) {}

        try {
          if (absSettingsLayer is TextDesignLayerSettings) {
            options.addSprite(writeTextDesignSprite(absSettingsLayer))
            continue
          }
        } catch (e: NoClassDefFoundError) {}

        try {
          if (absSettingsLayer is ImageStickerLayerSettings) {
            options.addSprite(writeStickerSprite(absSettingsLayer))
            continue
          }
        } catch (e: NoClassDefFoundError) {}

        try {
          if (absSettingsLayer is FrameSettings) {
            options.addSprite(writeFrameSprite(absSettingsLayer))
            continue
          }
        } catch (e: NoClassDefFoundError) {}

        try {
          if (absSettingsLayer is OverlaySettings) {
            options.addSprite(writeOverlaySprite(absSettingsLayer))
            continue
          }
        } catch (e: NoClassDefFoundError) {}

        try {
          if (absSettingsLayer is BrushSettings) {
            options.addSprite(writeBrushSprite(absSettingsLayer))
          }
        } catch (e: NoClassDefFoundError) {}
      }

      layerSettings.releaseLayerReadLock()

      // Sprite operations are only written when at least one sprite was collected.
      return if (options.sprites.size != 0) {
        PESDKFileSpriteOperation().apply {
          this.options = options
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Writes trim times only when they differ from the defaults and at least one time is usable.
   */
  private fun writeTrim(): PESDKFileOperation? {
    try {
      val moviePartSettings = settingsList[TrimSettings::class]

      return if (moviePartSettings.hasNonDefaults()) {
        PESDKFileTrimOperation().apply {
          // A start of 0 is dropped and an end of -1 is dropped; if both are dropped takeIf yields
          // null and no trim operation is written. An end of 0 is kept.
          options.startTime = moviePartSettings.startTimeInNanoseconds.toDouble().let { if (it > 0) it else null }
          options.endTime = moviePartSettings.endTimeInNanoseconds.toDouble().let { if (it > -1) it else null }
        }.takeIf { operation ->
          operation.options.startTime != null || operation.options.endTime != null
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Background removal is a flag with no options, so the operation is present only when
   * removeBackground is true.
   */
  private fun writeBackgroundRemoval(): PESDKFileOperation? {
    try {
      val backgroundRemovalSettings = settingsList[BackgroundRemovalSettings::class]
      return if (backgroundRemovalSettings.removeBackground) {
        PESDKFileBackgroundRemovalOperation()
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * The gaussian focus carries only a blur radius: intensity 10 and cropScaleValue 2 gives 1.0.
   */
  private fun writeGaussianFocus(settings: FocusSettings): PESDKFileFocusOptions? {
    try {
      return PESDKFileGaussianFocus().apply {
        options =
          PESDKFileGaussianFocusOptions().apply {
            blurRadius = settings.intensity / 20 * cropScaleValue
          }
      }
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Writes an image sticker and, for temporary stickers, records their asset data for the asset
   * library.
   */
  private fun writeStickerSprite(settings: ImageStickerLayerSettings): PESDKFileStickerSprite? {
    return try {
      if (settingsList.hasFeature(Feature.STICKER)) {
        val sticker: ImageStickerAsset = settings.stickerConfig

        // A temporary sticker not yet stored is first offered as a resolvable asset; only when
        // that fails is its image embedded as Base64 with its MIME type. Non-temporary stickers
        // are referred to by id alone, and the containsKey check keeps a sticker used twice from
        // being encoded twice.
        if (sticker.isTemporary && !pesdkStickerAssets.containsKey(sticker.id) && !addIfResolvableAsset(sticker)) {
          val stickerSource: ImageSource = sticker.stickerSource
          pesdkStickerAssets[sticker.id] = PESDKFileStickerAsset().apply {
            identifier = sticker.id
            raster = PESDKFileAssetData(stickerSource.imageFormat.mimeType, stickerSource.asBase64)
          }
        }

        // The sprite position is mapped into crop coordinates through imageToCropCordMatrix.
        val position = floatArrayOf(
          settings.spriteX.toFloat(),
          settings.spriteY.toFloat(),
        )
        imageToCropCordMatrix.mapPoints(position)

        // Colorized stickers export their ink color as the tint; all other option modes export the
        // tint color.
        val extractedColor = if (sticker.optionMode == ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER) {
          settings.inkColor
        } else {
          settings.tintColor
        }

        PESDKFileStickerSprite().apply {
          options =
            PESDKFileStickerSpriteOptions().apply {
              // A color value of 0 is written as no tint.
              tintColor = extractedColor.let { if (it != 0) PESDKFileSuperColor(it) else null }
              tintMode = settings.tintMode.id
              dimensions = PESDKFileDimensions(settings.relativeWidth.times(cropScaleValue),
                settings.relativeHeight.times(cropScaleValue))
              identifier = sticker.id
              rotation = toCropRadians(settings.stickerRotation)
              this.position = PESDKFileVector(position)
              // Layer flip and crop flip cancel out: a flipped sticker on a flipped crop is
              // written unflipped.
              flipHorizontally = settings.isHorizontalFlipped() xor cropIsHorizontalFlipped
              flipVertically = false
              backgroundRemoval = settings.removeBackground
              metadata = settings.stickerConfig.stickerSource.metadata
              alpha = settings.opacity

              // Adjustments are omitted unless contrast, brightness or saturation is non-zero.
              adjustments =
                PESDKFileAdjustments().apply {
                  brightness = settings.brightness
                  contrast =
                    settings.contrast /
                    if (settings.contrast > 0) 2 else 1
                  saturation = settings.saturation
                }.takeIf { (settings.contrast != 0f || settings.brightness != 0f || settings.saturation != 0f) }

              // Times use the same rule as writeTrim: a start of 0 and an end of -1 are left out.
              startTime = settings.startTimeInNano.toDouble().let { if (it > 0) it else null }
              endTime = settings.endTimeInNano.toDouble().let { if (it > -1) it else null }
            }
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      null
    }
  }

  /**
   * The position is mapped before the feature check, so it is computed even when the text design
   * feature is off and null is returned.
   */
  private fun writeTextDesignSprite(settings: TextDesignLayerSettings): PESDKFileTextDesignSprite? {
    try {
      val sticker: AbstractAsset = settings.getStickerConfig()

      val position = floatArrayOf(
        settings.spriteX.toFloat(),
        settings.spriteY.toFloat(),
      )
      imageToCropCordMatrix.mapPoints(position)

      // Width is scaled into crop units while padding is passed through as stored.
      return if (settingsList.hasFeature(Feature.TEXT_DESIGN)) {
        PESDKFileTextDesignSprite().apply {
          options =
            PESDKFileTextDesignSpriteOptions().apply {
              text = settings.text
              seed = settings.seed
              color = PESDKFileSuperColor(settings.color)
              padding = settings.paddingRelativeToImageSmallerSide
              this.position = PESDKFileVector(position)
              rotation = toCropRadians(settings.stickerRotation)
              inverted = settings.isInverted
              width = settings.relativeWidth.times(cropScaleValue)
              identifier = sticker.id
              flipHorizontally = settings.isHorizontalFlipped() xor cropIsHorizontalFlipped
              startTime = settings.startTimeInNano.toDouble().let { if (it > 0) it else null }
              endTime = settings.endTimeInNano.toDouble().let { if (it > -1) it else null }
            }
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      return null
    }
  }

  /**
   * Writes a text layer, with font size and maximum width scaled into crop units and rotation and
   * flip adjusted for the crop.
   */
  private fun writeTextSprite(settings: TextLayerSettings): PESDKFileSprite? {
    return try {
      val sticker: TextStickerConfig = settings.stickerConfig

      val position = floatArrayOf(
        settings.spriteX.toFloat(),
        settings.spriteY.toFloat(),
      )
      imageToCropCordMatrix.mapPoints(position)

      if (settingsList.hasFeature(Feature.TEXT)) {
        PESDKFileTextSprite().apply {
          options =
            PESDKFileTextSpriteOptions().apply {
              text = sticker.text
              color = PESDKFileSuperColor(sticker.color)
              backgroundColor = PESDKFileSuperColor(sticker.backgroundColor)
              fontIdentifier = sticker.font.id
              rotation = toCropRadians(settings.stickerRotation)
              // Example: text size 0.05 with cropScaleValue 4 gives fontSize 0.2.
              fontSize = settings.getStickerTextSize() * cropScaleValue
              maxWidth = settings.getStickerWidth() * cropScaleValue
              this.position = PESDKFileVector(position)
              flipHorizontally = settings.isHorizontalFlipped() xor cropIsHorizontalFlipped
              alignment = PESDKFileTextSpriteOptions.Alignment.fromValue(sticker.align)
              startTime = settings.startTimeInNano.toDouble().let { if (it > 0) it else null }
              endTime = settings.endTimeInNano.toDouble().let { if (it > -1) it else null }
            }
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      null
    }
  }

  /**
   * Converts a layer rotation into crop space: the angle is negated for a flipped crop and the
   * crop rotation is added.
   */
  private fun toCropRadians(degree: Float): Double {
    // Example without flip: degree 30 and crop rotation 10 give 400, and 400 % 360 = 40 degrees.
    // With flip and settings rotation 10, cropRotationValue is -10, so -30 - 10 + 360 = 320.
    // Adding 360 keeps the result non-negative while the sum of both angles stays above -360.
    val degreeFinal = (if (cropIsHorizontalFlipped) -degree else degree) + cropRotationValue + 360
    // % 360 looks strange, but it's to be sure that we are in supported range
    return Math.toRadians(degreeFinal % 360.0)
  }

  /**
   * Returns false for non-temporary assets and for assets without a resolver; otherwise stores the
   * resolver id and data under the asset id, replacing any earlier entry, and returns true.
   */
  private fun addIfResolvableAsset(asset: AbstractAsset): Boolean {
    if (!asset.isTemporary) return false

    val resolver: AssetResolver<*> = asset.resolver ?: return false
    // Copying into a TreeMap sorts the resolver data by key, so the data array below is written in
    // key order.
    val data = TreeMap(resolver.data)

    pesdkResolvableAssets[asset.id] =
      PESDKResolvableAsset().apply {
        identifier = asset.id
        resolverId = resolver.resolverId
        this.data =
          Array(data.size) {
            PESDKResolvableAssetData()
          }

        var index = 0
        for ((key, value) in data) {
          this.data[index].key = key
          this.data[index].value = value
          index++
        }
      }

    return true
  }

  /**
   * A frame is written only when the frame feature is on and the config is not the non-frame
   * config; scale and opacity pass through unchanged.
   */
  private fun writeFrameSprite(settings: FrameSettings): PESDKFileFrameSprite? {
    return try {
      if (settingsList.hasFeature(Feature.FRAME) && !settings.frameConfig.isNonFrame) {
        PESDKFileFrameSprite().apply {
          options =
            PESDKFileFrameSpriteOptions().apply {
              identifier = settings.frameConfig.id
              size = settings.frameScale
              alpha = settings.frameOpacity
            }
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      null
    }
  }

  /**
   * An overlay is written only when the feature is on and the asset is not NONE_BACKDROP.
   */
  private fun writeOverlaySprite(settings: OverlaySettings): PESDKFileOverlaySprite? {
    return try {
      if (settingsList.hasFeature(Feature.OVERLAY) && settings.overlayAsset != OverlayAsset.NONE_BACKDROP) {
        PESDKFileOverlaySprite().apply {
          options =
            PESDKFileOverlaySpriteOptions().apply {
              identifier = settings.overlayAsset.id
              // A blend mode id with no matching file value throws NotImplementedError; it is not
              // a NoClassDefFoundError, so the catch below does not stop it.
              blendMode = PESDKFileOverlaySpriteOptions.BlendMode.forValue(settings.blendMode.id)
                ?: throw NotImplementedError()
              intensity = settings.intensity
            }
        }
      } else {
        null
      }
    } catch (e: NoClassDefFoundError) {
      null
    }
  }

  /**
   * Fills the shared crop state used by every other writer and returns the source MIME type, or
   * "video" when there is no image source or format.
   */
  @Suppress("ImplicitNullableNothingType")
  private fun loadImageInfo(): String {
    val loadState = settingsList[LoadState::class]
    loadState.loadSourceInfo()

    // The rect spans the source size in pixels and imageAspect is taken from it.
    imageRect = MultiRect.obtain(0, 0, loadState.sourceSize.width, loadState.sourceSize.height).apply {
      imageAspect = this.calculateAspect()
    }

    val settings = settingsList.get(TransformSettings::class)
    val imageTypesRect: Rect = imageRect.obtainRounded()
    val relativeCropRect = settings.getRelativeCropRectInLimits(imageTypesRect)
    // The crop size in pixels is the relative crop width and height times the image width and
    // height.
    val cropSize = relativeCropRect.width().times(imageRect.width()) to relativeCropRect.height().times(imageRect.height())

    cropIsHorizontalFlipped = settings.isHorizontalFlipped
    cropRotationValue = settings.rotation
    // A flipped crop stores the rotation negated, which toCropRadians relies on.
    cropRotationValue = if (cropIsHorizontalFlipped) -cropRotationValue else cropRotationValue

    // The scale comes from the crop's shorter side, swapping image sides for a 90 or 270 degree
    // orientation. Example: image 1000 by 500 with relative crop 0.2 by 0.5 gives crop 200 by 250;
    // width is shorter and orientation is 0, so the scale is 1000 / 200 = 5.
    cropScaleValue = if (cropSize.first < cropSize.second) {
      if (settings.orientationRotation % 180 == 0) {
        imageRect.width() / cropSize.first
      } else {
        imageRect.height() / cropSize.first
      }
    } else {
      if (settings.orientationRotation % 180 == 0) {
        imageRect.height() / cropSize.second
      } else {
        imageRect.width() / cropSize.second
      }
    }

    // Target corners of the unit crop square in the same order as cropPoly; a flipped crop swaps
    // left and right so mapped points come out mirrored.
    val rotatedPolySout = if (cropIsHorizontalFlipped) {
      floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 1f, 1f)
    } else {
      floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
    }
    // The crop corners go clockwise from top left, with x multiplied by imageAspect so the
    // rotation below keeps right angles.
    val cropPoly = floatArrayOf(
      (relativeCropRect.left() * imageAspect).toFloat(),
      relativeCropRect.top().toFloat(),
      (relativeCropRect.right() * imageAspect).toFloat(),
      relativeCropRect.top().toFloat(),
      (relativeCropRect.right() * imageAspect).toFloat(),
      relativeCropRect.bottom().toFloat(),
      (relativeCropRect.left() * imageAspect).toFloat(),
      relativeCropRect.bottom().toFloat(),
    )

    // The corners are rotated by the negative crop rotation about the crop centre, turning the
    // axis-aligned crop into the rotated region it covers in the image.
    imageToCropCordMatrix.reset()
    imageToCropCordMatrix.setRotate(
      -settings.rotation,
      (relativeCropRect.centerX() * imageAspect).toFloat(),
      relativeCropRect.centerY().toFloat(),
    )
    imageToCropCordMatrix.mapPoints(cropPoly)

    // Only the x values were scaled by imageAspect, so only they are divided back.
    cropPoly[0] /= imageAspect.toFloat()
    cropPoly[2] /= imageAspect.toFloat()
    cropPoly[4] /= imageAspect.toFloat()
    cropPoly[6] /= imageAspect.toFloat()

    // The matrix is then rebuilt to map those four image-space corners onto the unit square, so
    // any point mapped through it is expressed relative to the crop.
    imageToCropCordMatrix.reset()
    imageToCropCordMatrix.setPolyToPoly(cropPoly, 0, rotatedPolySout, 0, 4)

    // A missing image source or format falls back to the literal type "video".
    return loadState.imageSource?.imageFormat?.mimeType ?: "video"
  }

  /**
   * A list used only for collecting operations in createFile.
   */
  private class PESDKFileOperationsList : ArrayList<PESDKFileOperation>() {
    /**
     * Adds the operation only when it is non-null and returns the list itself, so skipped writers
     * leave no entry.
     */
    fun addNullSafe(operation: PESDKFileOperation?): PESDKFileOperationsList = apply {
      operation?.let { add(it) }
    }
  }
}
