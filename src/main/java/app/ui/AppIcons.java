/*
 * Holds the launcher icons the user can choose and works out which one is active. Each entry names
 * an activity alias in the app's package; a pending choice saved in preferences wins, otherwise
 * the package manager's enabled state of each alias decides, with the first entry as fallback.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

import uk.brivoto.reiseapps.R;

public abstract class AppIcons {
   /**
    * The first entry, pointing at .MainActivity, is the fallback when nothing else matches; list
    * order also decides which enabled alias is found first.
    */
   public static final List icons = b.j_2.w(new IconEntry[]{new IconEntry("regenbogen", "Regenbogen", ".MainActivity",
         R.mipmap.ic_launcher),
         new IconEntry("nachtblau", "Nachtblau", ".SymbolNachtblau", R.mipmap.ic_launcher_nachtblau),
         new IconEntry("petrol", "Petrol", ".SymbolPetrol", R.mipmap.ic_launcher_petrol),
         new IconEntry("blau", "Blau", ".SymbolBlau", R.mipmap.ic_launcher_blau),
         new IconEntry("tuerkis", "Türkis", ".SymbolTuerkis", R.mipmap.ic_launcher_tuerkis),
         new IconEntry("gruen", "Grün", ".SymbolGruen", R.mipmap.ic_launcher_gruen),
         new IconEntry("gold", "Gold", ".SymbolGold", R.mipmap.ic_launcher_gold),
         new IconEntry("orange", "Orange", ".SymbolOrange", R.mipmap.ic_launcher_orange),
         new IconEntry("rot", "Rot", ".SymbolRot", R.mipmap.ic_launcher_rot),
         new IconEntry("pink", "Pink", ".SymbolPink", R.mipmap.ic_launcher_pink),
         new IconEntry("lila", "Lila", ".SymbolLila", R.mipmap.ic_launcher_lila),
         new IconEntry("schwarz", "Schwarz", ".SymbolSchwarz", R.mipmap.ic_launcher_schwarz)});

   public static ComponentName componentOf(Context context, IconEntry icon) {
      // The component's class name is derived from the package name and the entry's dot-prefixed
      // alias.
      return new ComponentName(context.getPackageName(), m.d_2.c(context.getPackageName(), icon.alias));
   }

   public static IconEntry getCurrentIcon(Context ctx) {
      IconEntry pending = getPendingIcon(ctx);
      if (pending != null) {
         return pending;
      }

      // Aliases whose state cannot be read are skipped; the first non-default entry whose state is
      // exactly 1 (COMPONENT_ENABLED_STATE_ENABLED) is returned, so an alias left at its manifest
      // default (0) does not count.
      PackageManager packageManager = ctx.getPackageManager();
      List entries = AppIcons.icons;
      for (IconEntry icon : (List<IconEntry>) entries) {
         int enabledSetting;
         try {
            enabledSetting = packageManager.getComponentEnabledSetting(componentOf(ctx, icon));
         } catch (Exception e) {
            continue;
         }

         if (!icon.id.equals("regenbogen") && enabledSetting == 1) {
            return icon;
         }
      }

      return (IconEntry) entries.get(0);
   }

   public static IconEntry getPendingIcon(Context context) {
      // Reads "appIconPending" from the private "app" preferences (mode 0); a missing key or an id
      // matching no entry gives null, and getCurrentIcon then falls back to the package manager.
      SharedPreferences sharedPreferences = context.getSharedPreferences("app", 0);
      String pendingId = sharedPreferences.getString("appIconPending", null);
      if (pendingId == null) {
         return null;
      }

      Iterator iterator = icons.iterator();
      while (iterator.hasNext()) {
         IconEntry icon = (IconEntry) iterator.next();
         if (icon.id.equals(pendingId)) {
            return icon;
         }
      }

      return null;
   }
}
