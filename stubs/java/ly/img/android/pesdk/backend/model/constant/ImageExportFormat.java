// Stand-in for the editor SDK's missing part (backend.model.constant.ImageExportFormat): the export
// formats of the photo editor.
package ly.img.android.pesdk.backend.model.constant;

public enum ImageExportFormat {
  AUTO(ExportFormat.AUTO),
  JPEG(ExportFormat.IMAGE_JPEG),
  PNG(ExportFormat.IMAGE_PNG);

  private final ExportFormat exportFormat;

  ImageExportFormat(ExportFormat exportFormat) {
    this.exportFormat = exportFormat;
  }

  public ExportFormat getExportFormat() {
    return exportFormat;
  }
}
