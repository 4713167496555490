// Stand-in for the editor SDK's missing part (ui.smart): metadata of smart stickers handed between a
// metadata dialog and the sticker panel.
package ly.img.android.pesdk.ui.smart

/** Receives the metadata entered for a sticker. */
interface StickerMetadataListener {
  fun setMetadata(metadata: Map<String, String>)
}

/** A dialog that asks for sticker metadata. */
interface MetadataProvider {
  fun setStickerMetadataListener(listener: StickerMetadataListener)
}
