/*
 * Reports whether any network the connectivity service lists is currently connected.
 */
package ru.garvetor.mysender.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager
{
  public static boolean isConnected(Context currectContext)
  {
    boolean isConnected = false;
    ConnectivityManager connectionManager = (ConnectivityManager)currectContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] nerworksInfo = null;
    try
    {
      // Any exception here is swallowed, leaving the array null, so the method returns false.
      nerworksInfo = connectionManager.getAllNetworkInfo();
    }
    catch (Exception e)
    {
    }

    if (nerworksInfo == null)
      return isConnected;

    for (NetworkInfo nerworkInfo : nerworksInfo)
    {
      if (nerworkInfo.isConnected())
        isConnected = true;
    }

    return isConnected;
  }
}
