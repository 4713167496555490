/*
 * Overrides the four login calls of SLServer with constant results: register returns 8 and the
 * other three return 0, without calling the superclass.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;

public class LoginMockupServer extends SLServer {
  public LoginMockupServer(Context context) {
    super(context, false);
  }

  @Override
  public int register(String msisdn) {
    return 8;
  }

  @Override
  public int registerWithPin(String email, String msisdn_access_token) {
    return 0;
  }

  @Override
  public int login(String access_token, String msisdn_access_token, boolean tos_accepted) {
    return 0;
  }

  @Override
  public int resetPassword(String email) {
    return 0;
  }
}
