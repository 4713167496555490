// Stand-in for the editor SDK's missing part (backend.model.constant.VideoExportFormat): the export
// formats of the video editor.
package ly.img.android.pesdk.backend.model.constant;

public enum VideoExportFormat {
  AUTO(ExportFormat.AUTO),
  VIDEO_MP4(ExportFormat.VIDEO_MP4);

  private final ExportFormat exportFormat;

  VideoExportFormat(ExportFormat exportFormat) {
    this.exportFormat = exportFormat;
  }

  public ExportFormat getExportFormat() {
    return exportFormat;
  }
}
