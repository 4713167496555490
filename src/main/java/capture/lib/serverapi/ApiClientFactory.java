/*
 * Creates ApiClient and SearchApiClient instances with no argument or for a stored account
 * identifier, and creates an ApiClient from an album's JobEntry.
 */
package capture.lib.serverapi;

import capture.lib.objectstore.StoredObject;

public interface ApiClientFactory {

    SearchApiClient createSearchApiClient();

    SearchApiClient createSearchApiClient(StoredObject accountIdentifier);

    ApiClient createApiClient(StoredObject accountIdentifier);

    ApiClient createApiClient(ApiClient.JobEntry jobEntry);

    ApiClient createAccountApiClient();
}
