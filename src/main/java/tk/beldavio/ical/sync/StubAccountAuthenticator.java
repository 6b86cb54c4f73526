/*
 * Minimal Android account authenticator. addAccount and confirmCredentials return null without
 * reading their arguments. editProperties, getAuthToken, getAuthTokenLabel, hasFeatures and
 * updateCredentials throw UnsupportedOperationException.
 */
package tk.beldavio.ical.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

public class StubAccountAuthenticator extends AbstractAccountAuthenticator {

  public StubAccountAuthenticator(Context context) {
    super(context);
  }

  /**
   * Returns no bundle, so no account-setup screen or result is handed back to the caller.
   */
  @Override
  public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse,
                           String s,
                           String s1,
                           String[] strings,
                           Bundle bundle) {
    return null;
  }

  /**
   * Returns null without checking any credentials.
   */
  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                   Account account,
                                   Bundle bundle) {
    return null;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse,
                               String s) {
    throw new UnsupportedOperationException();
  }

  /**
   * No auth tokens can be issued; any request fails with UnsupportedOperationException.
   */
  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse,
                             Account account,
                             String s,
                             Bundle bundle) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getAuthTokenLabel(String s) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse,
                            Account account,
                            String[] strings) {
    throw new UnsupportedOperationException();
  }

  /**
   * Credentials cannot be changed through this authenticator.
   */
  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                  Account account,
                                  String s,
                                  Bundle bundle) {
    throw new UnsupportedOperationException();
  }
}
