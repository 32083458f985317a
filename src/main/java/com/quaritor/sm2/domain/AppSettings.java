/*
 * Stores the app's settings and remembered data in one private SharedPreferences file, reached
 * through a shared instance created on first use. Simple values such as firmware names, the last
 * check date, volume attenuation, permission flags and Bluetooth addresses are read directly with
 * defaults and written through setValues. Lists such as the antenna address history, liked tracks
 * and favorite stations are flattened into strings, with records ended by four semicolons and
 * fields joined by four colons, and parsed back on read. Liked tracks, favorites and the last
 * station are cached in fields after the first read, so callers share one list object and every
 * change rewrites the whole stored string.
 */
package com.quaritor.sm2.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quaritor.sm2.gui.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AppSettings {

    public static final String ROOT_PACKAGE = "com.quaritor.sm2";
    private static final String SETTINGS_PREFERENCES_NAME = "com.quaritor.sm2.SmartAntenna";

    private static final String KEY_ANTENNA_ADDRESS = "LastAntennaAddress";
    private static final String KEY_CAR_ADDRESS = "LastCarAddress";
    private static final String KEY_ANTENNA_ADDRESSES_HISTORY = "AntennaAddressesHistory";
    private static final String KEY_VOLUME_ATTENUATION_DB = "VolumeAttenuationDecibels";
    private static final String KEY_GPS_TRACKING_ALLOWED = "KEY_GPS_TRACKING_ALLOWED";
    private static final String KEY_VOICE_CONTROL_ALLOWED = "KEY_VOICE_CONTROL_ALLOWED";
    private static final String KEY_LOGOS_DOWNLOAD_ALLOWED = "KEY_LOGOS_DOWNLOAD_ALLOWED";
    
    private static final String KEY_LAST_FIRMWARE_FULLNAME = "KEY_LAST_FIRMWARE_FULLNAME";
    private static final String KEY_FIRMWARE_FULL_NAME = "KEY_FIRMWARE_FULL_NAME";
    private static final String KEY_LAST_FIRMWARE_CHECK_DATE = "KEY_LAST_FIRMWARE_CHEK_DATE";
    private static final String KEY_LAST_STATION = "LastSelectedStation";
    private static final String KEY_FAVORITES_STATIONS = "FavoritesStations";
    private static final String KEY_LIKED_TRACKS = "LikedTracks";
    private static final String KEY_BLUETOOTH_DISCOVERABILITY_REQUESTED = "BluetoothDiscoverabilityRequested";

    private static final String TAG = "SmartAntenna_AppSettings";

    /**
     * Created by the first instance(Context) call; later calls return it and ignore the context
     * they pass.
     */
    private static AppSettings appSettings;

    /**
     * Public, so other code can write these preferences directly; such writes do not reach the
     * cached station and lists below.
     */
    public SharedPreferences backingPreferences;
    private PackageManager packageManager;
    private ApplicationInfo applicationInfo;
    /**
     * Decoded cache; it stays null while nothing is stored, so each getter call reads preferences
     * again.
     */
    private Station lastSelectedStation;
    /**
     * The same list object is handed to callers, replaced on set and mutated in place by add and
     * remove.
     */
    private List<TrackInfos> likedTracks;
    private List<Station> favoritesStations;

    /**
     * Only the first call's context supplies the preferences, application info and package manager
     * kept for the process.
     */
    public static AppSettings instance(Context context) {
        if(appSettings == null) {
            SharedPreferences prefs = context.getSharedPreferences(AppSettings.SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE);
            appSettings = new AppSettings(prefs, context.getApplicationInfo(), context.getPackageManager());
        }
        
        return appSettings;
    }

    private AppSettings(SharedPreferences backingPreferences, ApplicationInfo applicationInfo, PackageManager packageManager) {
        this.backingPreferences = backingPreferences;
        this.applicationInfo = applicationInfo;
        this.packageManager = packageManager;
    }
    
    /**
     * Builds "v" + versionName + "-b" + versionCode of ROOT_PACKAGE, so versionName "2.1" with
     * versionCode 14 gives "v2.1-b14"; if the package is not found, the exception is swallowed and
     * "" is returned.
     */
    public String getVersionLabel() {
        String versionLabel = "";

        try {
            PackageInfo infos = packageManager.getPackageInfo(ROOT_PACKAGE, 0);
            versionLabel = "v" + infos.versionName;
            versionLabel += "-b" + infos.versionCode;
            
        } catch (PackageManager.NameNotFoundException e) {}
        
        return versionLabel;
    }

    
    public boolean isDebugMode() {
        // True only when the FLAG_DEBUGGABLE bit is set in the application flags.
        return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isDebugWithNoAntenna() {
        return false;
    }
    
    public boolean isFirmwareUpgradeEnabled() {
        return true;
    }

    
    // =============================================================================================
    // Firmware
    // =============================================================================================
    public String getFirmwareFullName() {
        return backingPreferences.getString(KEY_FIRMWARE_FULL_NAME, null);
    }

    public void setFirmwareFullName(String fullName) {
        setValues(KEY_FIRMWARE_FULL_NAME, fullName);
    }

    public Date getLastFirmwareUpdateCheckDate() {
        long lastCheckTimestamp = backingPreferences.getLong(KEY_LAST_FIRMWARE_CHECK_DATE, -1);
        // -1 marks an absent value: a missing key, or one removed by passing null to the setter,
        // reads back as null instead of a Date.
        return lastCheckTimestamp == -1 ? null : new Date(lastCheckTimestamp);
    }

    public void setLastFirmwareUpdateCheckDate(Date lastCheckTimestamp) {
        // A null date passes null to setValues, which removes the key; otherwise the epoch
        // milliseconds are stored as a Long.
        setValues(KEY_LAST_FIRMWARE_CHECK_DATE, lastCheckTimestamp == null ? null : lastCheckTimestamp.getTime());
    }

    public String getLastFirmwareFullName() {
        return backingPreferences.getString(KEY_LAST_FIRMWARE_FULLNAME, null);
    }

    public void setLastFirmwareFullName(String lastFirmwareVersionName) {
        setValues(KEY_LAST_FIRMWARE_FULLNAME, lastFirmwareVersionName);
    }

    
    // =============================================================================================
    // Settings
    // =============================================================================================
    public int getVolumePercentage() {
        // Passes the level left below the maximum, MAX_ATTENUATION_DB minus the stored
        // attenuation, to Helper; an attenuation of 0 passes the full maximum, and one equal to
        // the maximum passes 0.
        return Helper.decibelToPercentage(Antenna.MAX_ATTENUATION_DB - getVolumeAttenuationDb(), Antenna.MAX_ATTENUATION_DB);
    }

    public int getVolumeAttenuationDb() {
        // Returns 100 when no attenuation has been saved.
        return backingPreferences.getInt(KEY_VOLUME_ATTENUATION_DB, 100);
    }

    public void setVolumeAttenuationDb(int volumeAttenuationDb) {
        setValues(KEY_VOLUME_ATTENUATION_DB, volumeAttenuationDb);
    }
    
    public boolean isGpsTrackingAllowed() {
        // GPS tracking, voice control and logo download all default to allowed, while the
        // discoverability request below defaults to false.
        return backingPreferences.getBoolean(KEY_GPS_TRACKING_ALLOWED, true);
    }
    
    public void setGpsTrackingAllowed(boolean trackingAllowed) {
        setValues(KEY_GPS_TRACKING_ALLOWED, trackingAllowed);
    }
    
    public boolean isVoiceControlAllowed() {
        return backingPreferences.getBoolean(KEY_VOICE_CONTROL_ALLOWED, true);
    }
    
    public void setVoiceControlAllowed(boolean voiceControlAllowed) {
        setValues(KEY_VOICE_CONTROL_ALLOWED, voiceControlAllowed);
    }
    
    public boolean isLogosDownloadAllowed() {
        return backingPreferences.getBoolean(KEY_LOGOS_DOWNLOAD_ALLOWED, true);
    }
    
    public void setLogosDownloadAllowed(boolean logoDownloadAllowed) {
        setValues(KEY_LOGOS_DOWNLOAD_ALLOWED, logoDownloadAllowed);
    }
    
    public boolean isBluetoothDiscoverabilityRequested() {
        return backingPreferences.getBoolean(KEY_BLUETOOTH_DISCOVERABILITY_REQUESTED, false);
    }
    
    public void setBluetoothDiscoverabilityRequested(boolean requested) {
        setValues(KEY_BLUETOOTH_DISCOVERABILITY_REQUESTED, requested);
    }
    
    // =============================================================================================
    // LastAntennaAddress
    // =============================================================================================
    public String getLastAntennaAddress() {
        return backingPreferences.getString(KEY_ANTENNA_ADDRESS, null);
    }

    public void setLastAntennaAddress(String lastAntennaAddress) {
        // The previous address moves to the history only when one exists and differs: with "A"
        // stored, setting "B" appends "A" to the history and stores "B", while setting "A" again
        // changes nothing.
        String previousAddress = getLastAntennaAddress();
        // if already set
        if (previousAddress != null && !previousAddress.equals(lastAntennaAddress)) {
            // add previous in the 'historic' list
            List<String> addresses = getAntennaAddressesHistory();
            // Nothing checks for duplicates, so an address left twice appears twice;
            // hasAlreadyBeenConnectedTo only tests membership, so its result is the same.
            addresses.add(previousAddress);
            serializeAddressesHistory(addresses);
        }

        // A null address removes the key, after any previous address has gone into the history.
        setValues(KEY_ANTENNA_ADDRESS, lastAntennaAddress);
    }

    public String getLastCarAddress() {
        return backingPreferences.getString(KEY_CAR_ADDRESS, null);
    }

    public void setLastCarAddress(String lastCarAddress) {
        setValues(KEY_CAR_ADDRESS, lastCarAddress);
    }

    /**
     * True when the address equals the current one or any history entry; a null argument gives
     * false, because blank entries are never kept in the history.
     */
    public boolean hasAlreadyBeenConnectedTo(String antennaMacAddress) {
        return (getLastAntennaAddress() != null && getLastAntennaAddress().equals(antennaMacAddress))
                || getAntennaAddressesHistory().contains(antennaMacAddress);
    }

    private List<String> getAntennaAddressesHistory() {
        // A fresh list is parsed on every call, so changes to it reach storage only through
        // serializeAddressesHistory; for example "AA;;;;BB;;;;" gives [AA, BB].
        String addressesHistory = backingPreferences.getString(KEY_ANTENNA_ADDRESSES_HISTORY, null);

        List<String> addressesHistoryList = new LinkedList<>();
        if (addressesHistory != null) {
            // The regex matches a run of exactly four semicolons.
            String[] unSerializedAddresses = addressesHistory.split("[;]{4}");

            for (String address : unSerializedAddresses) {
                if (address != null && !address.trim().equals("")) {
                    addressesHistoryList.add(address);
                }
            }
        }
        return addressesHistoryList;
    }

    private void serializeAddressesHistory(List<String> addresses) {
        StringBuilder addressesHistoryBld = new StringBuilder();

        // An empty list writes nothing and so leaves the stored history as it was; each entry is
        // followed by ";;;;", including the last.
        if (addresses.size() > 0) {
            for (String address : addresses) {
                addressesHistoryBld.append(address);
                addressesHistoryBld.append(";;;;");
            }
            setValues(KEY_ANTENNA_ADDRESSES_HISTORY, addressesHistoryBld.toString());
        }
    }

    
    // =============================================================================================
    // Last selected station
    // =============================================================================================
    public Station getLastSelectedStation() {
        // Returns the cached station when present; if nothing is stored, the decoded null leaves
        // the cache empty.
        if (this.lastSelectedStation != null)
            return this.lastSelectedStation;
        
        String station = backingPreferences.getString(KEY_LAST_STATION, null);
        this.lastSelectedStation = decodeStation(station);
        return this.lastSelectedStation;
    }

    public void setLastSelectedStation(Station station) {
        // The station must be non-null, since encodeStation calls its getters; the cache is
        // updated before the value is stored.
        this.lastSelectedStation = station;
        setValues(KEY_LAST_STATION, encodeStation(station));
    }
    
    
    // =============================================================================================
    // Liked tracks
    // =============================================================================================
    public synchronized List<TrackInfos> getLikedTracks() {
        if (this.likedTracks != null)
            return this.likedTracks;
        
        // backing preferences returns anytime a new instance of tracks (with same content)
        // -- cache it to return this cached object
        this.likedTracks = readSerializedTracks(KEY_LIKED_TRACKS);
        return this.likedTracks;
    }

    public synchronized void setLikedTracks(List<TrackInfos> trackInfos) {
        // Keeps the caller's list object itself as the cache, then rewrites the whole stored
        // string.
        likedTracks = trackInfos;
        serializeTracks(KEY_LIKED_TRACKS, trackInfos);
    }

    public synchronized void addLikedTrack(TrackInfos track) {
        Log.i(TAG, "liking " + track);
        // Add and remove change the cached list in place, then store it through setLikedTracks;
        // they are synchronized with the getter, so each read-modify-write happens as one step on
        // this instance.
        List<TrackInfos> likedTracks = getLikedTracks();
        likedTracks.add(track);
        setLikedTracks(likedTracks);
    }
    
    public synchronized void removeLikedTrack(TrackInfos track) {
        Log.i(TAG, "unliking " + track);
        List<TrackInfos> likedTracks = getLikedTracks();
        // Removes only the first element equal to the track by TrackInfos.equals; a track that is
        // absent leaves the list unchanged, but storage is still rewritten.
        likedTracks.remove(track);
        setLikedTracks(likedTracks);
    }
    
    private List<TrackInfos> readSerializedTracks(String key) {
        // The default "" splits into one empty piece, which decodeTrack rejects, so the result is
        // an empty list rather than null.
        String tracksSerializedString = backingPreferences.getString(key, "");
        Log.v(TAG, "serialized tracks: " + tracksSerializedString + " - key: " + key);

        String[] tracks = tracksSerializedString.split("[;]{4}");

        List<TrackInfos> unSerializedTracks = new ArrayList<>(tracks.length);
        for (String trackStringified : tracks) {
            TrackInfos trackInfos = decodeTrack(trackStringified);
            if (trackInfos != null)
                unSerializedTracks.add(trackInfos);
        }
        Log.v(TAG, "unserialized tracks: " + unSerializedTracks + " - key: " + key);
        return unSerializedTracks;
    }
    
    private TrackInfos decodeTrack(String trackStringified) {
        if (trackStringified == null || trackStringified.trim().equals(""))
            return null;

        // The default split limit drops trailing empty fields, so "A::::B::::" gives [A, B];
        // TrackInfos receives whatever field count results.
        String[] fields = trackStringified.split("[\\:]{4}");
        return new TrackInfos(Arrays.asList(fields));
    }
    
    private void serializeTracks(String key, Collection<TrackInfos> tracks) {
        StringBuilder tracksBld = new StringBuilder();

        if (tracks != null) {
            for (TrackInfos trackInfos : tracks) {
                // Field values must not contain four colons or four semicolons in a row, or
                // reading splits them into other fields or records.
                tracksBld.append(trackInfos.getInfosAsString("::::"));
                tracksBld.append(";;;;");
            }
        }

        // A null collection stores "", which reads back as an empty list.
        setValues(key, tracksBld.toString());
    }
    
    
    // =============================================================================================
    // Favorites stations
    // =============================================================================================
    public synchronized List<Station> getFavoritesStations() {
        if (this.favoritesStations != null)
            return this.favoritesStations;
        
        // Uses the same caching as the liked tracks: the list returned on the first read is the
        // one every later caller shares.
        this.favoritesStations = readSerializedStations(KEY_FAVORITES_STATIONS);
        return this.favoritesStations;
    }

    public synchronized void setFavoritesStations(List<Station> favorites) {
        favoritesStations = favorites;
        serializeStations(KEY_FAVORITES_STATIONS, favorites);
    }

    public synchronized void addFavoriteStation(Station station) {
        Log.i(TAG, "Adding " + station + " to favorites");
        List<Station> favorites = getFavoritesStations();
        // Duplicates are allowed, so adding a favorite twice stores two copies, and one remove
        // drops only the first of them.
        favorites.add(station);
        setFavoritesStations(favorites);
    }
    
    public synchronized void removeFavoriteStation(Station station) {
        Log.i(TAG, "Removing " + station + " from favorites");
        List<Station> favorites = getFavoritesStations();
        favorites.remove(station);
        setFavoritesStations(favorites);
    }

    public synchronized boolean isFavoriteStation(Station station) {
        // Null returns false without loading the list; otherwise membership follows
        // Station.equals.
        if (station == null)
            return false;
        
        return getFavoritesStations().contains(station);
    }

    private List<Station> readSerializedStations(String key) {
        String stationsStringified = backingPreferences.getString(key, "");
        Log.v(TAG, "serialized stations: " + stationsStringified + " - key: " + key);

        // An empty stored string yields one blank piece, which decodeStation turns into null, so
        // the result is an empty list.
        String[] stations = stationsStringified.split("[;]{4}");

        List<Station> unSerializedStations = new ArrayList<>(stations.length);
        for (String stationStringified : stations) {
            Station station = decodeStation(stationStringified);
            if (station != null)
                unSerializedStations.add(station);
        }
        Log.v(TAG, "unserialized stations: " + unSerializedStations + " - key: " + key);
        return unSerializedStations;
    }

    private Station decodeStation(String stationStringified) {
        if (stationStringified == null || stationStringified.trim().equals(""))
            return null;

        Station station = null;
        // The limit of -1 keeps trailing empty fields, so "1::::2::::3::::A::::" still splits into
        // five fields with an empty long name.
        String[] stationFields = stationStringified.split("[\\:]{4}", -1);
        // Only records with exactly five fields, empty ones included, are decoded; others return
        // null and callers drop them. Non-numeric numeric fields throw NumberFormatException, and
        // the third field must fit a byte (-128..127).
        if (stationFields.length == 5) {
            station = new Station(Integer.parseInt(stationFields[0]), Integer.parseInt(stationFields[1]), Byte.parseByte(stationFields[2]),
                    stationFields[3], stationFields[4]);
        }
        return station;
    }

    private void serializeStations(String key, Collection<Station> stations) {
        StringBuilder stationsBld = new StringBuilder();

        if (stations != null) {
            for (Station station : stations) {
                stationsBld.append(encodeStation(station));
                stationsBld.append(";;;;");
            }
        }

        setValues(key, stationsBld.toString());
    }

    private String encodeStation(Station station) {
        // For example, key 3, service id 4660, scid 0 and names "ABC" and "ABC Radio" encode as
        // "3::::4660::::0::::ABC::::ABC Radio"; String.format writes a null name as the text
        // "null", which reads back as that text.
        return String.format("%d::::%d::::%d::::%s::::%s", station.getKey(), station.getServiceId(), station.getScid(),
                station.getShortName(), station.getLongName());
    }

    // =============================================================================================
    // Stuff
    // =============================================================================================
    private void setValues(String key, Object value) {
        // Null removes the key, and String, Integer, Long, Float and Boolean map to the matching
        // put; a value of any other type writes nothing, though it is still logged.
        SharedPreferences.Editor editor = backingPreferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        Log.d(TAG, "Saving " + key + ": " + value);
        editor.apply();
        editor.commit();
    }

    @Override
    public String toString() {
        StringBuilder bld = new StringBuilder();
        // Lists only the current antenna address and its history, not the other settings.
        bld.append("- LastAntennaAddress: " + getLastAntennaAddress() + " \n");
        bld.append("- AntennaAddressesHistory: " + getAntennaAddressesHistory() + " \n");

        return bld.toString();
    }

}
