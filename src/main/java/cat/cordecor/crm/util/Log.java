package cat.cordecor.crm.util;

import cat.cordecor.crm.BuildConfig;

/**
 * Log de l'aplicació amb una sola etiqueta; només escriu si BuildConfig.DEBUG
 */
public class Log {

  private static final String TAG = "CRM";

  public static void i(String msg) {
    if (BuildConfig.DEBUG) android.util.Log.i(TAG, msg);
  }

  public static void d(String msg) {
    if (BuildConfig.DEBUG) android.util.Log.d(TAG, msg);
  }

  public static void e(String msg) {
    if (BuildConfig.DEBUG) android.util.Log.e(TAG, msg);
  }
}
