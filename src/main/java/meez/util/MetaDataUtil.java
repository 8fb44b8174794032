/*
 * Reads a string value from the app's own manifest meta-data, returning null when it is absent or
 * the lookup fails.
 */
package meez.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MetaDataUtil{
  
  public static String getString(Context ctx, String name){
    try {
      ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
          ctx.getPackageName(), PackageManager.GET_META_DATA
      );
      Bundle bundle = ai.metaData;
      // metaData is null when the manifest declares no meta-data
      return bundle == null ? null : bundle.getString(name);
    } catch (PackageManager.NameNotFoundException e) {
      // A failed package lookup is logged and treated like a missing key, so callers see null
      // either way.
      Log.w("[MetaDataUtil]", "Unable to retrieve meta-data", e);
      return null;
    }
  }

}
