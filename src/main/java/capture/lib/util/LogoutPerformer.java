/*
 * Single-method contract for a logout whose completion is reported through the returned
 * AsyncResult.
 */
package capture.lib.util;

import capture.lib.util.async.AsyncResult;

public interface LogoutPerformer {
    AsyncResult doLogout();
}
