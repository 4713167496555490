/*
 * Receives the photo details and text lines from the info binder, a completion signal that may
 * arrive more than once, and requests to navigate back or to open a map at given coordinates.
 */
package capture.lib.views.slideshow.info;

public interface PhotoInfoView
{
  void setDate(String dateString);

  void setTime(String timeString);

  void setModificationDate(String modificationDateString);

  void setModificationTime(String modificationTimeString);

  void setFileName(String fileName);

  void setFileSize(String sizeString);

  void setCameraInfo(String cameraSettingsString, String cameraTypeString);

  void setGpsCoordinates(String gpsPositionString);

  void setLocation(String locationName);

  void setLoadingCompleted();

  void setModificationTimeVisible(boolean visible);

  void navigateBack();

  void openMap(double latitude, double longitude);
}
