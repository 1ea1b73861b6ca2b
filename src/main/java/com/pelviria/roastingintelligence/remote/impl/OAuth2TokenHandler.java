/*
 * Notified with each new refresh token obtained by login or refresh.
 */
package com.pelviria.roastingintelligence.remote.impl;

public interface OAuth2TokenHandler {

  void refreshTokenChanged(String refreshToken);

}
