/*
 * Calls the search server's HTTP endpoints for a job and turns each reply into a result object:
 * trip ranges for a fast scroller, face and location filter choices, the file UUIDs matching a
 * filter, face crop bytes, and a place name for coordinates. Each public method first rebuilds the
 * single shared urlBuilder through initSearchUrl, then openUrlConnection reads that builder
 * through the helper, so the URL must be complete before the connection opens. The helper supplies
 * the auth token, the status check and the body reading. List entries that fail to convert are
 * logged and dropped rather than failing the whole reply.
 */
package capture.lib.serverapi;

import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonUtil;
import capture.lib.logger.Logger;
import capture.lib.util.MiscUtil;
import capture.lib.util.SafeTypeConverter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SearchApiClientImpl implements SearchApiClient, ApiClientHelper.ApiClientHelperDelegate {
  /**
   * One builder is reused by every request; each call to initSearchUrl resets it, so its contents
   * always belong to the request that last called initSearchUrl.
   */
  private final UrlBuilder urlBuilder = new UrlBuilder();
  private final ServiceInfo serviceInfo;
  private final JsonReaderFactory jsonReaderFactory;
  private final ApiClientHelper helper;

  public SearchApiClientImpl(final ServiceInfo serviceInfo, final JsonReaderFactory jsonReaderFactory, final ApiClientHelper helper) {
    this.serviceInfo = serviceInfo;
    this.jsonReaderFactory = jsonReaderFactory;
    this.helper = helper;
    // Registering here means the helper can call back into this instance, through
    // handleUnauthorizedError, for any request it serves.
    helper.setDelegate(this);
  }

  /**
   * Requests /v1/jobs/{job}/fastscroller with the serial and auth token, and returns the trips it
   * keeps together with the reply's "complete" flag.
   */
  public @Override TripResult getFastscrollerTrips(final UUID jobUuid, final long serial) throws JsonParseException, StreamConstraintsException {
    initSearchUrl("/jobs/").path(jobUuid).path("/fastscroller").param("serial", serial).param("auth", helper.requireAuthToken());

    final HttpURLConnection conn = openUrlConnection();
    helper.verifyStatusCode(conn, HttpURLConnection.HTTP_OK);
    final String resp = helper.readString(conn);

    try {
      final Map<String, Object> rsp = JsonUtil.parseObject(jsonReaderFactory.createJsonReader(new ByteArrayInputStream(resp.getBytes())));
      List<Object> respTrips = (List<Object>) rsp.get("trips");
      // A reply without "trips" is treated as having no trips rather than failing with a null
      // pointer.
      if (respTrips == null) {
        respTrips = new ArrayList<Object>();
      }
      Logger.debug("trips response: " + respTrips.size() + " complete=" + rsp.get("complete"));
      final List<Trip> trips = new ArrayList<Trip>();
      for (final Object objTrip: respTrips) {
        try {
          final Map<String, Object> tr = (Map<String, Object>) objTrip;
          final String other = (String) tr.get("significant_name");
          // Both times go through toInt and are then widened to double for Trip.
          final double startTime = SafeTypeConverter.toInt(tr.get("start_time"));
          final double endTime = SafeTypeConverter.toInt(tr.get("end_time"));
          final int count = SafeTypeConverter.toInt(tr.get("photo_count"));
          final boolean isHome = SafeTypeConverter.toBoolean(tr.get("is_home"));
          // If significant_coord is absent, co is null and co.get throws; the per-entry catch logs
          // it and only that trip is lost.
          final Map<String, Object> co = (Map<String, Object>) tr.get("significant_coord");
          final float lat = (float) SafeTypeConverter.toDouble(co.get("lat"));
          final float lon = (float) SafeTypeConverter.toDouble(co.get("lon"));
          // A trip ending before it starts is logged and dropped, and one with fewer than 3 photos
          // is dropped silently; e.g. start 100, end 50 is logged, count 2 is skipped, and count 3
          // is kept.
          if (endTime < startTime) {
            Logger.warning("Trip endTime is less than startTime: " + other + " " + startTime + " " + endTime);
          } else if (count < 3) {
            // Skip small trips
          } else {
            final Trip trip = new Trip(other, startTime, endTime, count, lat, lon, isHome);
            trips.add(trip);
          }
        } catch (Exception e) {
          // Handle any malformed entries in the response without failing the
          // entire operation.
          Logger.exception(e, "Malformed trip entry");
        }
      }
      return new TripResult(trips, SafeTypeConverter.toBoolean(rsp.get("complete")));
    } catch (capture.lib.json.JsonParseException e) {
      // Failures from the library's JSON parser become unchecked, with the whole response body in
      // the message.
      throw new RuntimeException("Error while parsing fascstroller trips response: " + resp + ", error: " + e.getMessage(), e);
    }
  }

  /**
   * Fetches the face and location filter choices that apply under the given people and OSM id
   * selections; each list is sent comma-joined, e.g. ["Ann","Bo"] becomes faces=Ann,Bo.
   */
  public @Override TimelineFilters getFilters(final UUID jobUuid, final List<String> peopleNames, final List<String> locationOsmIds, final long serial) throws IOException {
    initSearchUrl("/jobs/").path(jobUuid).path("/filter/filters").param("faces", toCsv(peopleNames)).param("locations", toCsv(locationOsmIds)).param("serial", serial).param("auth", helper.requireAuthToken());

    final HttpURLConnection conn = openUrlConnection();
    helper.verifyStatusCode(conn, HttpURLConnection.HTTP_OK);
    final String resp = helper.readString(conn);

    try {
      final Map<String, Object> rsp = JsonUtil.parseObject(jsonReaderFactory.createJsonReader(new ByteArrayInputStream(resp.getBytes())));
      // Missing "faces" or "locations" keys each fall back to an empty list, so one can be absent
      // while the other is still read.
      List<Object> respFaces = (List<Object>) rsp.get("faces");
      if (respFaces == null) {
        respFaces = new ArrayList<Object>();
      }
      Logger.debug("faces response: " + respFaces.size());
      List<Object> respLocations = (List<Object>) rsp.get("locations");
      if (respLocations == null) {
        respLocations = new ArrayList<Object>();
      }
      Logger.debug("locations response: " + respLocations.size() + " complete=" + rsp.get("complete"));

      final ArrayList<Face> faces = new ArrayList<Face>();
      for (final Object objPerson: respFaces) {
        try {
          final Map<String, Object> person = (Map<String, Object>) objPerson;
          final String name = (String) person.get("name");
          final int count = SafeTypeConverter.toInt(person.get("file_count"));
          // center_face must be a string UUID; a cast or parse failure drops only this face.
          final UUID sampleFaceUuid = MiscUtil.parseUUID((String) person.get("center_face"));
          faces.add(new Face(name, count, sampleFaceUuid));
        } catch (Exception e) {
          // Handle any malformed entries in the response without failing the
          // entire operation.
          Logger.exception(e, "Malformed face entry");
        }
      }

      final ArrayList<Location> locations = new ArrayList<Location>();
      for (final Object objLocation: respLocations) {
        try {
          final Map<String, Object> location = (Map<String, Object>) objLocation;
          final String name = (String) location.get("name");
          // osmid is read as a long, unlike the int counts.
          final long osmId = SafeTypeConverter.toLong(location.get("osmid"));
          final int fileCount = SafeTypeConverter.toInt(location.get("file_count"));
          final UUID sampleImageUuid = MiscUtil.parseUUID((String) location.get("sample_image"));
          locations.add(new Location(name, osmId, fileCount, sampleImageUuid));
        } catch (Exception e) {
          // Handle any malformed entries in the response without failing the
          // entire operation.
          Logger.exception(e, "Malformed location entry");
        }
      }

      // Unlike the trips call, "complete" is read with the two-argument form and false.
      return new TimelineFilters(faces, locations, SafeTypeConverter.toBoolean(rsp.get("complete"), false));
    } catch (capture.lib.json.JsonParseException e) {
      throw new RuntimeException("Error while parsing filter response: " + resp + ", error: " + e.getMessage(), e);
    } catch (IOException e) {
      // The rethrown IOException carries the response text and the original message, but does not
      // attach the original exception as its cause.
      throw new IOException("Error while parsing filter response: " + resp + ", error: " + e.getMessage());
    }
  }

  /**
   * Returns the file UUIDs matching the given people and locations; collecting into a HashSet
   * means duplicate UUIDs in the reply collapse into one.
   */
  public @Override Set<UUID> getFilteredFiles(final UUID jobUuid, final List<String> peopleNames, final List<String> locationOsmIds, final long serial) throws IOException {
    initSearchUrl("/jobs/").path(jobUuid).path("/filter/file_uuids").param("faces", toCsv(peopleNames)).param("locations", toCsv(locationOsmIds)).param("serial", serial).param("auth", helper.requireAuthToken());

    final HttpURLConnection conn = openUrlConnection();
    helper.verifyStatusCode(conn, HttpURLConnection.HTTP_OK);
    final String resp = helper.readString(conn);

    try {
      final Map<String, Object> rsp = JsonUtil.parseObject(jsonReaderFactory.createJsonReader(new ByteArrayInputStream(resp.getBytes())));
      List<Object> fileUuids = (List<Object>) rsp.get("file_uuids");
      if (fileUuids == null) {
        fileUuids = new ArrayList<Object>();
      }
      Logger.debug("filtered files response: " + fileUuids.size());

      final Set<UUID> filteredFiles = new HashSet<UUID>();
      for (final Object objUuid : fileUuids) {
        try {
          // A non-string entry fails this cast and is logged and skipped like a bad UUID.
          final String uuid = (String) objUuid;
          filteredFiles.add(MiscUtil.parseUUID(uuid));
        } catch (Exception e) {
          // Handle any malformed entries in the response without failing the
          // entire operation.
          Logger.exception(e, "Malformed filtered files response entry");
        }
      }

      return filteredFiles;
    } catch (capture.lib.json.JsonParseException e) {
      throw new RuntimeException("Error while parsing filtered files response: " + resp + ", error: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new IOException("Error while parsing filtered files response: " + resp + ", error: " + e.getMessage());
    }
  }

  /**
   * Returns the raw bytes of the face crop from /v1/jobs/{job}/faces/{face}/crop, without parsing
   * them.
   */
  public @Override byte[] getFace(final UUID jobUuid, final UUID faceUuid) {
    initSearchUrl("/jobs/").path(jobUuid).path("/faces/").path(faceUuid).path("/crop").param("auth", helper.requireAuthToken());

    final HttpURLConnection conn = openUrlConnection();
    helper.verifyStatusCode(conn, HttpURLConnection.HTTP_OK);
    final byte[] resp = helper.readBytes(conn);
    return resp;
  }

  public @Override HumanReadableLocationInfo getLocationName(final double latitude, final double longitude) throws IOException {
    // Out-of-range coordinates return empty names without sending a request.
    if (!MiscUtil.isValidLatitude(latitude) || !MiscUtil.isValidLongitude(longitude)) {
      return new HumanReadableLocationInfo("", "");
    }
    // Locale.US forces a '.' decimal separator whatever the device locale, and %.8f gives eight
    // decimals, e.g. 48.1 becomes "48.10000000".
    initSearchUrl("/location").param("auth", helper.requireAuthToken()).param("lat", String.format(Locale.US, "%.8f", latitude)).param("lon", String.format(Locale.US, "%.8f", longitude));

    final HttpURLConnection conn = openUrlConnection();
    helper.verifyStatusCode(conn, HttpURLConnection.HTTP_OK);
    final String resp = helper.readString(conn);

    try {
      final Map<String, Object> rsp = JsonUtil.parseObject(jsonReaderFactory.createJsonReader(new ByteArrayInputStream(resp.getBytes())));
      // If the reply lacks "country" or "municipality", the map is null and the following get
      // throws a NullPointerException, which neither catch handles, so it reaches the caller.
      final Map<String, Object> country = (Map<String, Object>) rsp.get("country");
      final Map<String, Object> municipality = (Map<String, Object>) rsp.get("municipality");
      final String municipalityName = (String) municipality.get("name");
      final String countryName = (String) country.get("name");
      return new HumanReadableLocationInfo(municipalityName, countryName);
    } catch (capture.lib.json.JsonParseException e) {
      throw new RuntimeException("Error while parsing location name response: " + resp + ", error: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new IOException("Error while parsing location name response: " + resp + ", error: " + e.getMessage());
    }
  }

  /**
   * Reads the builder's current state, so it gives the intended URL only after initSearchUrl and
   * the path and param calls.
   */
  private URL getUrl() {
    return helper.getUrl(urlBuilder);
  }

  /**
   * An empty list gives an empty string; Guava's Joiner throws on a null element.
   */
  private static String toCsv(final List<String> list) {
    return Joiner.on(",").join(list);
  }

  /**
   * Resets the shared builder to searchHost, then "/v1", then the given path; e.g. "/jobs/"
   * followed by path(uuid) gives <host>/v1/jobs/<uuid>.
   */
  private UrlBuilder initSearchUrl(final String path) {
    return urlBuilder.init(serviceInfo.searchHost).path("/v1").path(path);
  }

  private HttpURLConnection openUrlConnection() {
    return helper.openUrlConnection(getUrl());
  }

  /**
   * This client takes no action when the helper reports an unauthorized reply.
   */
  @Override public void handleUnauthorizedError() {
  }

}
