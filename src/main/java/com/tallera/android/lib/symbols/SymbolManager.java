package com.tallera.android.lib.symbols;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.tallera.android.lib.TalleraApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * Class to manage symbols.
 * 
 */
public class SymbolManager {

    //static keys for intents
    public static final String INTENT_EXTRA_LOGOUT                          = "logout";

    //static keys for symbols
    public static final String SYMBOL_KEY_CREDENTIALS_ID                    = "__TALLERA_CREDENTIAL_ID";
    public static final String SYMBOL_KEY_LOGOUT                            = "TALLERA:LOGOUT";
    public static final String SYMBOL_KEY_LOGOUT_SYMBOL                     = "__TALLERA_LOGOUT_SYMBOL";
    public static final String SYMBOL_KEY_CURRENCY                          = "CURRENCY";

    private static final String SHARED_PREFERENCES_KEY_LAST_SYMBOLS_UPDATE  = "__##$$lastSymbolsUpdate$$##__";

    //preferences names
    private static final String SHARED_PREFERENCES_NAME_SYMBOLS						= "symbols";

    /**
     * types of optional command values
     */
    public enum LogoutType {
        /**
         * Clears the given symbols
         */
        CLEAR,
        /**
         * Logout the user and clear the given symbols
         */
        LOGOUT
    }

    /**
     * the broadcast action if the symbols has changed.
     */
    public static final String INTENT_ACTION_SYMBOLS_CHANGED =
            TalleraApplication.getInstance().getPackageName()+"_symbolschanged_intentaction";

    //singleton reference
    private static  SymbolManager                       instance                    = null;

    //storage for symbols
    private Map<String, String>                         symbols                     = new HashMap<String, String>();

    /**
     * gets singleton reference
     * @return the singleton instance
     */
    public static SymbolManager getInstance() {
        // Lazily created and not synchronized; two threads calling this at once before the first
        // call completes could each build an instance, each loading the stored symbols.
        if (instance==null)
            instance = new SymbolManager();
        return instance;
    }

    private SymbolManager() {
        // Restores symbols that were saved with persistent=true, so they are visible right after
        // startup; the timestamp entry in the same preferences file is skipped.
        loadPersistentSymbols(symbols);
    }

    /**
     * Returns the symbol from given key.
     * @param key symbol key
     * @return the symbol value or null
     */
    public String getSymbol(String key) {
        if (key == null)
            return null;
        return symbols.get(key);
    }

    /**
     * Set a symbol value.
     * @param key Symbol key. If null, nothing will happen.
     * @param value Symbol value. If null, nothing will happen.
     * @param persistent if true, persists the symbol in the apps private space.
     * @param sendBroadcast if true, sends a broadcast after update
     * @return true, if the symbols have changed, otherwise false.
     */
    public boolean setSymbol(String key, String value, boolean persistent, boolean sendBroadcast) {
        boolean changed = false;
        if (key == null || value == null)
            return false;

        // A value for this key is a command, not a stored symbol. Format is "TYPE;key1,key2", e.g.
        // "logout;token,user" removes token and user and then logs out.
        if (key.equals(SYMBOL_KEY_LOGOUT)) {
            String components[] = value.split(";");
            // The type name is upper-cased before valueOf, so "clear" and "Clear" both work; an
            // unknown name throws IllegalArgumentException.
            LogoutType logoutType = LogoutType.valueOf(components[0].toUpperCase(Locale.getDefault()));
            if (components.length > 1) {
                changed = false;

                String symbolKeys = components[1];
                String toLogout[] = symbolKeys.split(",");

                for (String s : toLogout) {
                    // Each removal runs without its own broadcast; at most one broadcast goes out
                    // below, after all keys are handled.
                    if (removeSymbol(s, false))
                        changed = true;
                }
            }

            // Removed on every logout command, whether or not keys were listed, and does not count
            // toward the return value.
            removeSymbol(SYMBOL_KEY_LOGOUT_SYMBOL, false);

            // CLEAR broadcasts a plain change notice; LOGOUT saves the time silently and sends its
            // own broadcast carrying the logout extra, so receivers get exactly one of them.
            if (logoutType == LogoutType.CLEAR) {
                if (changed)
                    saveLastSymbolsUpdateTime(true);
            }
            else if (logoutType == LogoutType.LOGOUT) {
                if (changed) {
                    saveLastSymbolsUpdateTime(false);
                    Intent logoutIntent = new Intent(INTENT_ACTION_SYMBOLS_CHANGED);
                    logoutIntent.putExtra(INTENT_EXTRA_LOGOUT, true);
                    TalleraApplication.getInstance().sendBroadcast(logoutIntent);
                }
            }

            // Returns false when only the type is given or none of the listed keys existed, and
            // then no timestamp is saved and nothing is broadcast.
            return changed;
        }

        String oldValue = symbols.put(key, value);
        // Setting the same value again counts as no change, so no timestamp update or broadcast
        // happens.
        if (! value.equals(oldValue))
            changed = true;
        if (changed)
            saveLastSymbolsUpdateTime(sendBroadcast);


        // save it in shared preferences
        if (persistent) {
            // Written even when the in-memory value is unchanged. A non-persistent set does not
            // remove an earlier persisted value, which comes back on the next load.
            SharedPreferences sp = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_SYMBOLS, 0);
            sp.edit().putString(key, value).commit();
        }

        return changed;
    }

    /**
     * Removes a symbol.
     * @param key symbol key.
     * @param sendBroadcast If true, sends a broadcast after successful deletion.
     * @return true, if the symbol existed, otherwise false.
     */
    public boolean removeSymbol(String key, boolean sendBroadcast) {
        if (key==null)
            return false;

        boolean symbolFound = symbols.remove(key) != null;
        if (symbolFound)
            saveLastSymbolsUpdateTime(sendBroadcast);

        // remove a persistent symbol with same key if any
        SharedPreferences sp = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_SYMBOLS, 0);
        // Done even if the key was not in memory, so a persisted-only entry is also cleared.
        sp.edit().remove(key).commit();

        return symbolFound;
    }

    /**
     * Removes all symbols at one go(clean up).
     * @param sendBroadcast If true, sends a broadcast after successful deletion.
     * @return true, if there were any symbols, otherwise false.
     */
    public boolean removeAllSymbols(boolean sendBroadcast) {
        boolean symbolsFound = ! symbols.isEmpty();
        symbols.clear();

        if (symbolsFound)
            saveLastSymbolsUpdateTime(sendBroadcast);

        // remove persistent symbols
        SharedPreferences sp = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_SYMBOLS, 0);
        // Clears the whole preferences file, including the last update time just written above, so
        // getLastSymbolsUpdateTime returns 0 afterwards.
        sp.edit().clear().commit();
        return symbolsFound;
    }

    /**
     * Loads all persistent symbols.
     * @param map target map for the symbols
     */
    private void loadPersistentSymbols(Map<String, String> map) {
        SharedPreferences sp = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_SYMBOLS, 0);
        Map<String, ?> pMap = sp.getAll();
        for (String s : pMap.keySet()) {
            if (! s.equals(SHARED_PREFERENCES_KEY_LAST_SYMBOLS_UPDATE)) {
                // Cast assumes every stored entry other than the timestamp is a String, which
                // holds as long as only setSymbol writes this file.
                map.put(s, (String)pMap.get(s));
            }
        }
    }

    /**
     * Gives the last symbols update time.
     * @return The last symbols update time in millis.
     */
    public static long getLastSymbolsUpdateTime() {
        SharedPreferences sp = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_SYMBOLS, 0);
        // Returns 0 if no change has been recorded.
        return sp.getLong(SHARED_PREFERENCES_KEY_LAST_SYMBOLS_UPDATE, 0);
    }

    /**
     * Saves the current update time in sharedpreferences.
     * @param sendBroadcast If true a broadcast is sended after the save operation.
     */
    private void saveLastSymbolsUpdateTime(boolean sendBroadcast) {
        SharedPreferences sp = TalleraApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_SYMBOLS, 0);
        // elapsedRealtime counts from device boot, so the value only compares within one boot;
        // after a reboot it can be smaller than a stored earlier value.
        sp.edit().putLong(SHARED_PREFERENCES_KEY_LAST_SYMBOLS_UPDATE, SystemClock.elapsedRealtime()).commit();

        // send broadcast INTENT_ACTION_SYMBOLS_CHANGED
        if (sendBroadcast) {
            Intent i = new Intent(INTENT_ACTION_SYMBOLS_CHANGED);
            TalleraApplication.getInstance().sendBroadcast(i);
        }
    }

    /**
     * Get all symbols.
     * @return the symbol map
     */
    public Map<String, String> getSymbols() {
        // Returns the live map, not a copy; changes made through it skip persistence, the
        // timestamp and broadcasts.
        return symbols;
    }

}
