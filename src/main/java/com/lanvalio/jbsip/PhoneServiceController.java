/*
 * Operations a behavior can invoke on the phone service: stopping VoIP, setting area codes,
 * registering or resetting an account's transport, and querying boot state.
 */
package com.lanvalio.jbsip;

import android.os.Bundle;

import java.util.List;

public interface PhoneServiceController {

  void stopVoIPService();

  void setAreaCodes(List<String> areaCodes);

  void registerVoIPAccount(VoIPAccount voIPAccount, Bundle options);

  void resetTransportVoIPAccount(VoIPAccount voIPAccount);

  VoIPServiceManager getVoIPServiceManager();

  boolean isBooting();
}
