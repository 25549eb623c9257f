/*
 * Reads the ROM server address from the app's default shared preferences, with a fixed address
 * when "romServer" is unset.
 */
package fr.jalnovik.libarcade.emulator.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EmuPreferences {

    private final SharedPreferences prefs;

    public EmuPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Setting "romServer": http://host:port of the ROM server. */
    public String getRomServer() {
        return prefs.getString("romServer", "http://203.0.113.10:25461");
    }
}
