/*
 * Keeps the selected preset's settings in static fields and moves them to and from the default
 * SharedPreferences. init must run first: it stores the Context and preferences that every other
 * method reads, sets the Send address from the "ipaddress" preference, then fills the fields for
 * the stored preset number. Each per-preset value lives under the key "<preset>_<name>"; when that
 * key is absent, the default comes from a string resource looked up by name. save writes the
 * fields back under a preset number, and load(int) reads another preset into them.
 */
package jp.belnovik.volumecontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Assigns {
    /**
     * Per-preset flag, read as true when the preset has no stored value.
     */
    public static boolean soft_sensitive;
    /**
     * Per-preset integer, read as 20 when the preset has no stored value.
     */
    public static int sensitivity;

    public static String L1;
    public static String R1;
    public static String D1;
    public static String U1;
    public static String L2;
    public static String R2;
    public static String D2;
    public static String U2;
    public static String H1;
    public static String H2;
    public static String O;
    public static String I;

    /**
     * The t-prefixed strings use the same OS-dependent defaults and are stored under the same
     * preset number as the plain ones.
     */
    public static String tL1;
    public static String tR1;
    public static String tD1;
    public static String tU1;
    public static String tL2;
    public static String tR2;
    public static String tD2;
    public static String tU2;
    public static String tH1;
    public static String tH2;
    public static String tO;
    public static String tI;

    /**
     * T0 to T9 and tT default to "default_<name>" resources, the same for every OS and preset.
     */
    public static String T0;
    public static String T1;
    public static String T2;
    public static String T3;
    public static String T4;
    public static String T5;
    public static String T6;
    public static String T7;
    public static String T8;
    public static String T9;

    public static String tT;

    /**
     * Number of the selected preset, used as the key prefix; getPresetNames covers presets 0 to
     * 11.
     */
    public static int preset;

    public static String preset_name;
    /**
     * Read from the "os" preference with default "Windows"; only the exact value "macOS" switches
     * defaults to the "mpreset" resources.
     */
    public static String os;

    /**
     * Both stay null until init runs, so every other method needs init to have been called.
     */
    private static SharedPreferences sp;
    private static Context context;

    public static void init(Context ctx) {

        context = ctx;

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        Send.setIpAddress( sp.getString("ipaddress", context.getString(R.string.default_ipaddress)) );

        os = sp.getString("os", "Windows");

        preset = sp.getInt("preset", 0);

        String pre = String.valueOf(preset);

        // Unlike load(int), init uses one fixed resource as the default name for every preset and
        // ignores the OS.
        preset_name = sp.getString(
                pre + "_preset_name",
                context.getString(R.string.preset0_preset_name) );

        sensitivity = sp.getInt( pre + "_sensitivity", 20 );
        soft_sensitive = sp.getBoolean( pre + "_soft_sensitive", true );

        // Default resources differ per target OS
        String os_preset_ = "preset";
        if (os.equals("macOS")) os_preset_ = "mpreset";

        // For preset 3 on macOS, L1 is read from "3_L1" with resource "mpreset3_L1" as the
        // default.
        L1 = getSaveData(pre, "L1", os_preset_);
        R1 = getSaveData(pre, "R1", os_preset_);
        D1 = getSaveData(pre, "D1", os_preset_);
        U1 = getSaveData(pre, "U1", os_preset_);
        L2 = getSaveData(pre, "L2", os_preset_);
        R2 = getSaveData(pre, "R2", os_preset_);
        D2 = getSaveData(pre, "D2", os_preset_);
        U2 = getSaveData(pre, "U2", os_preset_);
        O = getSaveData(pre, "O", os_preset_);
        I = getSaveData(pre, "I", os_preset_);
        H1 = getSaveData(pre, "H1", os_preset_);
        H2 = getSaveData(pre, "H2", os_preset_);

        tL1 = getSaveData(pre, "tL1", os_preset_);
        tR1 = getSaveData(pre, "tR1", os_preset_);
        tD1 = getSaveData(pre, "tD1", os_preset_);
        tU1 = getSaveData(pre, "tU1", os_preset_);
        tL2 = getSaveData(pre, "tL2", os_preset_);
        tR2 = getSaveData(pre, "tR2", os_preset_);
        tD2 = getSaveData(pre, "tD2", os_preset_);
        tU2 = getSaveData(pre, "tU2", os_preset_);
        tO = getSaveData(pre, "tO", os_preset_);
        tI = getSaveData(pre, "tI", os_preset_);
        tH1 = getSaveData(pre, "tH1", os_preset_);
        tH2 = getSaveData(pre, "tH2", os_preset_);

        // These defaults ignore the OS; for example, T0 falls back to "default_T0".
        T0 = getSaveData(pre, "T0");
        T1 = getSaveData(pre, "T1");
        T2 = getSaveData(pre, "T2");
        T3 = getSaveData(pre, "T3");
        T4 = getSaveData(pre, "T4");
        T5 = getSaveData(pre, "T5");
        T6 = getSaveData(pre, "T6");
        T7 = getSaveData(pre, "T7");
        T8 = getSaveData(pre, "T8");
        T9 = getSaveData(pre, "T9");

        tT = getSaveData(pre, "tT");
    }

    /**
     * Reads "0_preset_name" to "11_preset_name", defaulting to the "preset<i>_preset_name"
     * resources even when os is macOS.
     */
    public static String[] getPresetNames() {
        String[] names = new String[12];
        for (int i=0; i<12; i++) {
            names[i] = getSaveData(String.valueOf(i), "preset_name", "preset");
        }
        return names;
    }

    private static String getSaveData(String pre, String key) {
        String res = pre + "_" + key;
        String name = "default_" + key;
        // getIdentifier gives 0 when no resource has that name and getString then throws, so each
        // key needs a matching "default_<key>" string.
        int id = context.getResources().getIdentifier( name, "string", context.getPackageName() );
        String def = context.getString(id);
        return sp.getString(res, def);
    }

    private static String getSaveData(String pre, String key, String os_preset) {
        String res = pre + "_" + key;
        // Joins the OS prefix, the preset number and the key; for preset 0 on Windows, U2 looks up
        // "preset0_U2".
        String name = os_preset + pre + "_" + key;
        int id = context.getResources().getIdentifier( name, "string", context.getPackageName() );
        String def = context.getString(id);
        return sp.getString(res, def);
    }

    /**
     * Refreshes only the selected preset number; the setting fields keep their current values.
     */
    public static void load() {
        preset = sp.getInt( "preset", 0 );
    }

    /**
     * Works like init for a given preset id but does not write the "preset" key; call save or
     * savePreset to keep the choice.
     */
    public static void load(int id) {
        Send.setIpAddress( sp.getString("ipaddress", context.getString(R.string.default_ipaddress)) );

        os = sp.getString("os", "Windows");

        preset = id;

        String pre = String.valueOf(preset);

        sensitivity = sp.getInt( pre + "_sensitivity", 20 );
        soft_sensitive = sp.getBoolean( pre + "_soft_sensitive", true );

        String os_preset_ = "preset";
        if (os.equals("macOS")) os_preset_ = "mpreset";

        // Here the default name follows the OS and preset number, for example
        // "mpreset2_preset_name".
        preset_name = getSaveData(pre, "preset_name", os_preset_);

        L1 = getSaveData(pre, "L1", os_preset_);
        R1 = getSaveData(pre, "R1", os_preset_);
        D1 = getSaveData(pre, "D1", os_preset_);
        U1 = getSaveData(pre, "U1", os_preset_);
        L2 = getSaveData(pre, "L2", os_preset_);
        R2 = getSaveData(pre, "R2", os_preset_);
        D2 = getSaveData(pre, "D2", os_preset_);
        U2 = getSaveData(pre, "U2", os_preset_);
        O = getSaveData(pre, "O", os_preset_);
        I = getSaveData(pre, "I", os_preset_);
        H1 = getSaveData(pre, "H1", os_preset_);
        H2 = getSaveData(pre, "H2", os_preset_);

        tL1 = getSaveData(pre, "tL1", os_preset_);
        tR1 = getSaveData(pre, "tR1", os_preset_);
        tD1 = getSaveData(pre, "tD1", os_preset_);
        tU1 = getSaveData(pre, "tU1", os_preset_);
        tL2 = getSaveData(pre, "tL2", os_preset_);
        tR2 = getSaveData(pre, "tR2", os_preset_);
        tD2 = getSaveData(pre, "tD2", os_preset_);
        tU2 = getSaveData(pre, "tU2", os_preset_);
        tO = getSaveData(pre, "tO", os_preset_);
        tI = getSaveData(pre, "tI", os_preset_);
        tH1 = getSaveData(pre, "tH1", os_preset_);
        tH2 = getSaveData(pre, "tH2", os_preset_);

        T0 = getSaveData(pre, "T0");
        T1 = getSaveData(pre, "T1");
        T2 = getSaveData(pre, "T2");
        T3 = getSaveData(pre, "T3");
        T4 = getSaveData(pre, "T4");
        T5 = getSaveData(pre, "T5");
        T6 = getSaveData(pre, "T6");
        T7 = getSaveData(pre, "T7");
        T8 = getSaveData(pre, "T8");
        T9 = getSaveData(pre, "T9");

        tT = getSaveData(pre, "tT");
    }

    /**
     * Writes the fields back under the currently selected preset.
     */
    public static void save() {

        save(preset);
    }

    /**
     * Stores every field under "<id>_" keys and also makes id the selected preset, both in memory
     * and in the "preset" key, so saving to another id switches to it. os and the IP address are
     * not written here.
     */
    public static void save(int id) {
        SharedPreferences.Editor e = sp.edit();

        preset = id;

        String pre = String.valueOf(id);

        // save
        e.putInt("preset", preset);

        e.putString(pre + "_preset_name", preset_name);

        e.putBoolean(pre + "_soft_sensitive", soft_sensitive);
        e.putInt(    pre + "_sensitivity", sensitivity);

        e.putString(pre + "_L1", L1);
        e.putString(pre + "_R1", R1);
        e.putString(pre + "_D1", D1);
        e.putString(pre + "_U1", U1);
        e.putString(pre + "_L2", L2);
        e.putString(pre + "_R2", R2);
        e.putString(pre + "_D2", D2);
        e.putString(pre + "_U2", U2);

        e.putString(pre + "_H1", H1);
        e.putString(pre + "_H2", H2);

        e.putString(pre + "_O", O);
        e.putString(pre + "_I", I);

        e.putString(pre + "_T0", T0);
        e.putString(pre + "_T1", T1);
        e.putString(pre + "_T2", T2);
        e.putString(pre + "_T3", T3);
        e.putString(pre + "_T4", T4);
        e.putString(pre + "_T5", T5);
        e.putString(pre + "_T6", T6);
        e.putString(pre + "_T7", T7);
        e.putString(pre + "_T8", T8);
        e.putString(pre + "_T9", T9);

        e.putString(pre + "_tL1", tL1);
        e.putString(pre + "_tR1", tR1);
        e.putString(pre + "_tD1", tD1);
        e.putString(pre + "_tU1", tU1);
        e.putString(pre + "_tL2", tL2);
        e.putString(pre + "_tR2", tR2);
        e.putString(pre + "_tD2", tD2);
        e.putString(pre + "_tU2", tU2);

        e.putString(pre + "_tH1", tH1);
        e.putString(pre + "_tH2", tH2);

        e.putString(pre + "_tO", tO);
        e.putString(pre + "_tI", tI);

        e.putString(pre + "_tT", tT);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following load already sees these values.
        e.apply();
    }

    /**
     * Selects preset id without writing its settings or changing the fields; pair it with load(id)
     * to read them.
     */
    public static void savePreset(int id) {

        preset = id;

        SharedPreferences.Editor e = sp.edit();

        e.putInt("preset", preset);

        e.apply();
    }
}
