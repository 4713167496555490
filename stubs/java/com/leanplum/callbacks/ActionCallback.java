// Stand-in for the Leanplum SDK's action callback (not served): handles a triggered message template; returns whether it was handled.
package com.leanplum.callbacks;

import com.leanplum.ActionContext;

public interface ActionCallback {

    boolean onResponse(ActionContext context);
}
