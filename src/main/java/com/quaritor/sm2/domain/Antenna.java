/*
 * Wraps a Bluetooth-connected DAB radio antenna. Commands go out as named text messages through an
 * AntennaCommunicator. Replies come back through onMessageReceived, which parses them and drives
 * the State machine, the played-station fields and the listener callbacks. A single static
 * instance is created by setCurrent, which also loads the native library; that library's firmware
 * update reads and writes raw bytes through readByteArray and sendByteArray. connect moves to
 * INITIALIZING, onConnected then powers on, starts a one-second signal poll and asks for the
 * state, and the antenna's state reply moves out of INITIALIZING, which opens the audio link to
 * the last paired car.
 */
package com.quaritor.sm2.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.quaritor.sm2.communication.BluetoothClient;
import com.quaritor.sm2.communication.UsedByNativeCode;
import com.quaritor.sm2.gui.AbstractActivity;
import com.quaritor.sm2.gui.util.Helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Antenna implements AntennaCommunicatorListener {
	static final String TAG = "SmartAntenna_" + Antenna.class.getSimpleName();

	/**
	 * Lifecycle of the antenna, either reported by its own status messages or set locally by
	 * connect, upgrade, play and close.
	 */
	public enum State {
		IDLE,
		INITIALIZING,
		UPGRADING,
		READY,
		SCANNING,
		SEEKING_STATION,
		NO_STATIONS,
		PLAYING_MUSIC,
		CLOSED;

		/**
		 * True for READY, SCANNING, SEEKING_STATION, NO_STATIONS and PLAYING_MUSIC; false for the
		 * four states before or after a working connection.
		 */
		public boolean isConnectedAndReady(){
			return this != IDLE && this != UPGRADING && this != INITIALIZING && this != CLOSED;
		}
	}

	final public static int MAX_SNR_DB = 255;
	final public static int MAX_ATTENUATION_DB = 255;

	private final static String SIGNAL_STRENGTH_TASK_ID = "SignalStrengthGrabTask";
	/**
	 * Set only by setCurrent, and each call replaces the instance that getCurrent returns.
	 */
	private static Antenna current;
	/**
	 * Signal strength as a 0 to 100 percentage derived from the last error rate; it starts at 0
	 * and changes only when a different value is computed.
	 */
	public int lastSignalStrength;
	/**
	 * Never null: it starts as a no-op adapter and removeListener puts one back, so callbacks can
	 * be invoked without checks.
	 */
	protected AntennaListener listener = new AntennaAdapter();
	/**
	 * Default progress sink, used until upgrade supplies one; the native update reports through
	 * onUpgradeProgress.
	 */
	protected AntennaUpgradeListener upgradeListener = new AntennaUpgradeListener() {
		@Override
		public void onUpgradeProgress(int progressPercentage) {
			Log.d(TAG, "upgrade progress (no handler): "+progressPercentage+"%");
		}
	};
	protected final AppSettings settings;
	private String lastDlsText;
	private TrackInfos lastTrackInfos;
	private Context applicationContext;
	private Station playedStation;
	/**
	 * Ids of the played station, compared by isPlayedStation. A new-component notification can set
	 * them while playedStation stays null until the station label arrives.
	 */
	private Integer playedStationServiceId;
	private Byte playedStationScid;
	/**
	 * Null until the constructor's first setState call, which therefore logs a transition from
	 * null to IDLE.
	 */
	private State state;
	protected final AntennaCommunicator communicator;

	/**
	 * Private, so instances come only from setCurrent; the application context is kept rather than
	 * the one passed in.
	 */
	private Antenna(Context context, BluetoothDevice device) {
		this.applicationContext = context.getApplicationContext();
		this.settings = AppSettings.instance(context);
		communicator = new AntennaCommunicator(context, device, this);
		setState(State.IDLE);
	}

	/**
	 * Runs the native firmware update on the calling thread and returns its result. UPGRADING
	 * makes the signal poll skip its work, and message reception is paused while the native code
	 * exchanges raw bytes. A station scan is requested only on success, but the reconnect always
	 * runs; because the state is still UPGRADING, a later onConnected treats the antenna as not
	 * ready and initializes it again.
	 */
	public boolean upgrade(String firmwareFilePath, AntennaUpgradeListener upgradeListener) {
		this.upgradeListener = upgradeListener;
		setState(State.UPGRADING);
		communicator.setMessageReceptionEnabled(false);
		boolean succeeded = launchAntennaUpdate(firmwareFilePath);
		Log.i(TAG, "upgrade completed: succeeded="+succeeded);
		communicator.setMessageReceptionEnabled(true);
		if(succeeded) startStationsScan();
		communicator.connect();
		return succeeded;
	}
	/**
	 * Repeated states are ignored, so listeners hear only real transitions. Leaving INITIALIZING
	 * for any connected-and-ready state opens the car audio connection first, before the new state
	 * is stored and before listener.onStateChanged runs.
	 */
	private void setState(State state) {
		Log.i(TAG, "Antenna state : "+this.state+" => "+state);
    	State last = this.state;
    	if(last != state) {
    		if(last == State.INITIALIZING && state.isConnectedAndReady()) {
    			connectAntennaAndCar();
    		}
    		this.state = state;
    		listener.onStateChanged(state, last);
		}
	}

	public static Antenna getCurrent(Context context) {
		return current;
	}
	
	/**
	 * Saves the device address only when it differs from the stored one. Loads the native library
	 * before any Antenna exists, since upgrade calls its native method. Then makes the new
	 * instance current.
	 */
	public static Antenna setCurrent(Context context, BluetoothDevice device) {
		if(AppSettings.instance(context).getLastAntennaAddress() == null || !AppSettings.instance(context).getLastAntennaAddress().equals(device.getAddress())) {
			AppSettings.instance(context).setLastAntennaAddress(device.getAddress());
		}
		System.loadLibrary("SmartAntenna");
		
		Log.i(TAG, "create antenna: "+device.getAddress());
		current = new Antenna(context, device);
		return current;
	}
	/**
	 * Only one listener is held, so setting a new one drops the previous one.
	 */
	public synchronized void setListener(AntennaListener listener) {
		Log.d(TAG, "set listener: "+listener);
		this.listener = listener;
	}

	/**
	 * Removes only when the given object is the current listener, so a stale caller cannot detach
	 * a newer one.
	 */
	public synchronized void removeListener(AntennaListener listener) {
		if(this.listener == listener) this.listener = new AntennaAdapter();
	}
	/**
	 * When old is current it is swapped for replacement; a null replacement leaves the no-op
	 * adapter in place, and a non-matching old changes nothing.
	 */
	public synchronized void replaceListener(AntennaListener old, AntennaListener replacement) {
		if(this.listener == old) {
			removeListener(old);
			if(replacement != null) this.listener = replacement;
		}
	}

	public void sendMessage(String txt, Object...parameters) {
		communicator.sendMessage(txt, parameters);
	}
    /**
     * INITIALIZING is set before connecting so that onConnected sees a not-ready state and runs
     * initialize.
     */
    public void connect() {
    	Log.i(TAG, "Connecting...");
    	setState(State.INITIALIZING);
    	communicator.connect();
    }

	@Override
	public void onDisconnected() {
		listener.onDisconnected();
	}

	@Override
	public void onReconnectTimeout() {
		listener.onReconnectTimeout();
	}

	@Override
	public void onConnected(Antenna source) {
		Log.i(TAG, "Connected, restoring antenna state: "+state);
    	if(!isConnectedAndReady()) {
    		initialize();
    	} else {
    		if(state == State.PLAYING_MUSIC || state == State.SEEKING_STATION) {
    			requestPlayedStation();
    		}
    	}
	}
	
    /**
     * Order: power on, start the periodic error-rate poll, then ask for the state; the DAB_STATE
     * reply is what moves the state out of INITIALIZING.
     */
    private void initialize() {
    	Log.i(TAG, "Initializing antenna");
    	powerOn();
    	startSignalStrengthGrabbing();
    	requestAntennaState();
    }
    
	private void powerOn() {
		communicator.sendMessage("DAB_SET_POWER_ON");
	}

	public void requestAntennaState() {
		communicator.sendMessage("DAB_GET_STATE");
	}
	
	public void requestPlayedStation() {
		communicator.sendMessage("DAB_GET_CURRENT_STATION_SELECTED");
	}
	/**
	 * Sends the key of playedStation when one is known, otherwise the key from the message; only a
	 * key is sent.
	 */
	private void requestStationInfos(Long playedStationKey, Integer playedStationServiceId, Byte playedStationScid) {
		if(playedStation == null) {
			communicator.sendMessage("DAB2_GET_STATION_INFO", playedStationKey);
		} else {
			communicator.sendMessage("DAB2_GET_STATION_INFO", playedStation.getKey());
		}
	}

	/**
	 * Clearing lastDlsText makes the next text notify the listener even if it repeats the previous
	 * station's text.
	 */
	private void clearPreviousStationInfos() {
		lastDlsText = null;
		lastTrackInfos = null;
	}
	
	/**
	 * Clears the played station and its ids before seeking, so isPlayedStation stays false until
	 * the antenna reports the new station.
	 */
	public void nextStation() {
		this.setPlayedStation(null);
		communicator.sendMessage("DAB2_SEEK_UP");
	}
	
	public void previousStation() {
		this.setPlayedStation(null);
		communicator.sendMessage("DAB2_SEEK_DOWN");
	}
	/**
	 * Runs every 1000 ms from an immediate start, under a fixed task id that close cancels. The
	 * error-rate request is sent only while PLAYING_MUSIC and is skipped during an upgrade; a send
	 * failure is only logged.
	 */
	private void startSignalStrengthGrabbing() {
		Helper.scheduleAndCancelPreviousIfNewer(SIGNAL_STRENGTH_TASK_ID, 0L, 1000L, new Runnable() {
			
			@Override
			public void run() {
				if(isUpgrading()) return;
				if(isPlayingMusic()) {
					try {
						communicator.sendMessage("DAB_GET_MSC_ERROR");
					} catch(Exception e) {
						Log.v(TAG, "cannot get SNR ! error: "+e.getMessage());
					}
				}
			}
		});
	}
	public void requestVolume() {
		communicator.sendMessage("DAB_GET_VOLUME");
	}

	public AntennaCommunicator.ConnectionState getConnectionState() {
		return communicator.getState();
	}
	public State getState() {
		return state;
	}

	public boolean isUpgrading() {
		return state == State.UPGRADING;
	}
	public boolean isConnectedAndReady() {
		return state.isConnectedAndReady();
	}
	public boolean isScanRunning() {
		return getState() == State.SCANNING;
	}
	/**
	 * Does nothing while already SCANNING; the state turns to SCANNING only when the antenna
	 * answers with a scan-progress message.
	 */
	public void startStationsScan() {
		Log.i(TAG, "Scanning stations");
		if(!isScanRunning()) {
			communicator.sendMessage("DAB_SET_SCAN");
		}
	}
	/**
	 * The state becomes PLAYING_MUSIC at once, without waiting for the antenna's confirmation; the
	 * station is identified by key, service id and scid.
	 */
	public synchronized void play(Station station) {
		Log.i(TAG, "play station: "+station);
		communicator.sendMessage("DAB2_SELECT_STATION", station.getKey(), station.getServiceId(), station.getScid());
		setPlayedStation(station);
		setState(State.PLAYING_MUSIC);
	}
	
	/**
	 * Ignores null and unchanged text. The text is split at each hyphen, so "Artist-Title" becomes
	 * ["Artist", "Title"], and a text without hyphens gives a one-element list.
	 */
	private void onDlsAvailable(String text) {
		if(text != null) {
			Log.i(TAG, "setDlsText: "+text);
			
			if(lastDlsText == null || !lastDlsText.equals(text)) {
				List<String> infos = Arrays.asList(text.split("[-]"));
				lastTrackInfos = new TrackInfos(infos);
				lastDlsText = text;
				listener.onTrackInfosAvailable(lastTrackInfos);
			}
		}
	}
	
	public TrackInfos getLastTrackInfos() {
		return lastTrackInfos;
	}
	public int getLastSignalStrength() {
		return lastSignalStrength;
	}
	/**
	 * Maps the error rate linearly to a percentage clamped at zero: rate 10 gives (50-10)*100/50.0
	 * = 80, rate 25 gives 50, and 50 or more gives 0. A non-numeric string throws
	 * NumberFormatException, and the listener hears only changed values.
	 */
	private void onSignalErrorRateAvailable(String errorRateString) {
		if(errorRateString != null) {
			int errorRateValue = Integer.parseInt(errorRateString);
			int signalStrength = (int) (Math.max(0,  50 - errorRateValue) * 100 / 50.0);
			
			if(lastSignalStrength != signalStrength) {
				lastSignalStrength = signalStrength;
				listener.onSignalStrengthAvailable(signalStrength);
			}
		}
	}
	/**
	 * Cancels the poll before reporting CLOSED, then closes the communicator.
	 */
	public synchronized void close() {
		Helper.cancelTask(SIGNAL_STRENGTH_TASK_ID);
		setState(State.CLOSED);
		communicator.close();
	}
	public boolean isPlayingMusic() {
		return getState() == State.PLAYING_MUSIC;
	}
	/**
	 * CLOSED counts as not initialized, so a closed antenna is treated like a fresh one.
	 */
	public boolean isNotInitialized() {
		return state == State.IDLE || state == State.CLOSED;
	}
	/**
	 * Matches by service id and scid rather than by object, and is false whenever no ids are held.
	 */
	public boolean isPlayedStation(Station station) {
		return playedStationServiceId != null && station.equalsIds(playedStationServiceId, playedStationScid);
	}
	public Station getPlayedStation() {
		return playedStation;
	}
	
	/**
	 * A non-null station is saved as the last selection and announced to the listener before the
	 * fields are updated, so getPlayedStation inside onPlayedStationChanged still returns the
	 * previous station.
	 */
	private void setPlayedStation(Station station) {
		clearPreviousStationInfos();
		if(station == null) {
			playedStation = null;
			playedStationServiceId = null;
			playedStationScid = null;
		} else {
			settings.setLastSelectedStation(station);
			listener.onPlayedStationChanged(station);
			playedStation = station;
			playedStationServiceId = station.getServiceId();
			playedStationScid = station.getScid();
		}
	}
	public String getMacAddress() {
		return communicator.getMacAddress();
	}
	@Override
	public String toString() {
		return "antenna-"+System.identityHashCode(this)+"-"+communicator.getDeviceName()+"@"+getMacAddress();
	}
	/**
	 * Dispatches on the message prefix, and the first matching branch wins, so order matters where
	 * prefixes overlap. Acknowledgements are dropped silently, and error replies are only logged,
	 * with a new exception to record the call stack.
	 */
	@Override
	public void onMessageReceived(String message) {

		if(message.startsWith("DAB_RESPONSE_OK")) {
			return;
		}
		if(message.startsWith("DAB_RESPONSE_ERROR") || message.startsWith("DAB_TIMEOUT_ERROR") ||
				message.startsWith("DAB_UNKNOW_CMD") || message.startsWith("DAB_PARAMETER_ERROR")) {
			Log.e(TAG, "communication error", new Exception());
			return;
		}
		
		Log.v(TAG, "listener: "+listener);
		if (message.startsWith("DAB_LIST_END")) { // end of stationslist
			listener.onStationListEndReached();
		} else if(message.startsWith("DAB_STATION_LABEL")) { // infos of the played station
			try {
			Map<String, String> infos = splitMessageParts(message);
			// A missing or non-numeric field throws inside the try, so a malformed label message
			// is logged and the played station is left unchanged.
			Station station = new Station(
					Integer.parseInt(infos.get("DAB_STATION_KEY")), 
					Integer.parseInt(infos.get("DAB_STATION_SID")), 
					Byte.parseByte(infos.get("DAB_STATION_SCIDS")), 
					infos.get("DAB_STATION_SHORT_LABEL"), 
					infos.get("DAB_STATION_LABEL")
				);
			Log.v(TAG, "station infos received: "+station+ " currentStationIds="+playedStationServiceId+"/"+playedStationScid);
			Log.i(TAG,"played station changed: "+station);
			setPlayedStation(station);
			} catch(Exception e) {
				Log.e(TAG, "cannot read station: "+message, e);
			}
		} else if(message.startsWith("DAB_SCAN_IN_PROGRESS") || message.startsWith("DAB_STATUS_SCANNING")) {
			setState(State.SCANNING);
			listener.onScanStarted();
		} else if(message.startsWith("DAB_FREQUENCY_SCANNED")) { // frequency currently scanned
			// The text after the first "=" is passed on as is.
			listener.onScanFrequency(message.split("=")[1]);
		} else if(message.startsWith("DAB_SCAN_FINISHED")) {
			setState(State.READY);
			listener.onScanFinished();
		} else if(message.startsWith("DAB_STATE")) { // State update
			// The number after the first "=" picks the state: "DAB_STATE=4" gives PLAYING_MUSIC, 1
			// to 3 all give SEEKING_STATION, and any value outside 0 to 5 leaves the state
			// unchanged.
			int statusIndex = Integer.parseInt(message.split("=")[1]);
			State state = null;
			switch(statusIndex) {
			case 0:
				state = State.NO_STATIONS;
				break;
			case 1:
			case 2:
			case 3:
				state = State.SEEKING_STATION;
				break;
			case 4:
				state = State.PLAYING_MUSIC;
				break;
			case 5:
				state = State.SCANNING;
				break;
			}
			if(state != null) {
				setState(state);
			}
		} else if(message.startsWith("DAB_STATUS_NO_SIGNAL") || message.startsWith("DAB_READY")) {
			setState(State.READY);
		} else if(message.startsWith("DAB_STATUS_TUNING") || message.startsWith("DAB_STATUS_SELECTING") || message.startsWith("DAB_STATUS_TUNED")) {
			setState(State.SEEKING_STATION);
		} else if(message.startsWith("DAB_STATUS_SELECTED")) {
			setState(State.PLAYING_MUSIC);
		} else if(message.startsWith("DAB_STATUS_SCANNING")) {
			setState(State.SCANNING);
		} else if(message.startsWith("DAB_STATION_KEY")) { // current station ids, request its infos
			Map<String, String> stationInfos = splitMessageParts(message);
			long stationKey = Long.parseLong(stationInfos.get("DAB_STATION_KEY"));
			int stationServiceId = Integer.parseInt(stationInfos.get("DAB_STATION_SID"));
			byte stationScid = Byte.parseByte(stationInfos.get("DAB_STATION_SCIDS"));
			requestStationInfos(stationKey, stationServiceId, stationScid);
		} else if(message.startsWith("DAB_NOTIFY_DAB_NEW_COMPONENT")) { // new played station key
			// Sets the ids directly instead of through setPlayedStation, so settings and listener
			// learn of the station only later, when a DAB_STATION_LABEL message goes through
			// setPlayedStation.
			Map<String, String> stationInfos = splitMessageParts(message);
			Long playedStationKey = Long.parseLong(stationInfos.get("DAB_NOTIFY_DAB_NEW_COMPONENT"));
			playedStationServiceId = Integer.parseInt(stationInfos.get("DAB_STATION_SID"));
			playedStationScid = Byte.parseByte(stationInfos.get("DAB_STATION_SCIDS"));
			this.playedStation = null; // cleared so the infos are requested with the new key
			requestStationInfos(playedStationKey, playedStationServiceId, playedStationScid);
		} else if(message.startsWith("DAB_NOTIFY_DAB_DLS")) { // new text available
			onDlsAvailable(splitMessageParts(message).get("DAB_NOTIFY_DAB_DLS"));
		} else if(message.startsWith("DAB_STATION_NOT_AVAILABLE")) {
			listener.onRequestedStationUnavailable();
		} else if(message.startsWith("DAB_MSC_ERROR_RATE")) {
			onSignalErrorRateAvailable(splitMessageParts(message).get("DAB_MSC_ERROR_RATE"));
		}  else if(message.startsWith("DAB_NOTIFY_DAB_NEW_VOLUME") || message.startsWith("DAB_VOLUME")) { // Volume changed
			// The value after "=" is stored as an attenuation in dB, not as a percentage.
			settings.setVolumeAttenuationDb(Integer.parseInt(message.split("=")[1]));
			listener.onVolumeChanged();
		} else if(message.startsWith("SYSTEM_SOFTWARE_VERSION")) { // Received firmware version
			String firmwareName = splitMessageParts(message).get("SYSTEM_SOFTWARE_VERSION");
			Log.d(TAG, "firmwareName: "+firmwareName);
			settings.setFirmwareFullName(firmwareName);
		} else if(message.startsWith("BLUEGIGA_NEW_DEVICE_FOUND")) { // Received when performing Bluetooth scan and a new car is found
			// The part after the first "=" holds two lines, passed in order to Car; anything after
			// a second "=" is dropped.
			String carInfos = message.split("[=]")[1];
			Car car = new Car(carInfos.split("\n")[0], carInfos.split("\n")[1]);
			Log.d(TAG, "car found: "+car);
			listener.onCarFound(car);
		} else if(message.startsWith("BLUEGIGA_BT_SCAN_FINISHED")) {
			Log.d(TAG, "cars scan finished");
			listener.onCarsScanFinished();
		} else if(message.startsWith("BLUEGIGA_PAIR_TO_A_DEVICE_OK")) { // Bluetooth pairing succeeded
			Log.d(TAG, "car paired with antenna");
			listener.onCarPairedWithAntenna();
		} else if(message.startsWith("BLUEGIGA_PAIR_TO_A_DEVICE_FAIL")) {
			Log.d(TAG, "car pairing with antenna failed");
			listener.onCarPairingWithAntennaFailed();
		} else if(message.startsWith("BLUEGIGA_AUTH_REQUEST")) { // Received when a pairing request must be accepted
			String macAddress = splitMessageParts(message).get("BLUEGIGA_AUTH_REQUEST");
			Log.d(TAG, "authentication request received from: "+macAddress);
			listener.onCarPairingAuthenticationRequest(macAddress);
		} else if(message.startsWith("MCU_IS_IN_BOOTLOADER_MODE")) {
			Log.d(TAG, "still in bootloader - relaunching update!");
			AbstractActivity current = AbstractActivity.current();
			if(current != null) {
				current.launchFirmwareUpdate();
			} else {
				Log.e(TAG, "failed to restore");
				System.exit(1);
			}
		} else {
			Log.w(TAG, "message not handled: "+message);
		}
	}
	
	/**
	 * Splits on newlines and each line on "=", keeping only lines with exactly one "="; for
	 * example "A=1\nB=x=y\nC" yields {A=1}. A later duplicate key overwrites an earlier one.
	 */
	private Map<String, String> splitMessageParts(String message) {
		String[] partsArray = message.split("\n");
		Map<String, String> parts = new HashMap<String, String>();
		for(String s:partsArray) {
			String[] keyAndValue = s.split("=");
			if(keyAndValue.length == 2) parts.put(keyAndValue[0], keyAndValue[1]);
		}
		return parts;
	}

	/**
	 * Sends and stores 255 minus the helper's decibel value, so a helper result of 200 gives an
	 * attenuation of 55. Nothing is sent when the percentage already matches the stored one.
	 */
	public void setVolumePercentage(int percentage) {
		if(percentage != getVolumePercentage()) {
			int decibels = Helper.percentageToDecibel(percentage, MAX_ATTENUATION_DB);
			int attenuationDecibels = MAX_ATTENUATION_DB - decibels;
			communicator.sendMessage("DAB_SET_VOLUME", attenuationDecibels);
			settings.setVolumeAttenuationDb(attenuationDecibels);
		}
	}
	/** returns the volume percentage stored in the settings */
	public int getVolumePercentage() {
		return settings.getVolumePercentage();
	}

	/**
	 * Called by native code to read bytes from the antenna
	 */
	@UsedByNativeCode
	private int readByteArray(byte[] array) {
		return communicator.read(array);
	}
	
	/**
	 * Called by native code to send bytes to the antenna
	 */
	@UsedByNativeCode
	private void sendByteArray(byte[] array) {
		communicator.write(array);
	}

	private native boolean launchAntennaUpdate(String firmwareFilePath);

	/**
	 * Called from the native update; forwards to the listener that upgrade installed, or to the
	 * logging default.
	 */
	@UsedByNativeCode
	private void onUpgradeProgress(int progress) {
		upgradeListener.onUpgradeProgress(progress);
	}

	/**
	 * launchs a bluetooth scan to discover cars
	 */
	public void startCarsScan() {
		communicator.sendMessage("BLUEGIGA_SCAN_NEW_DEVICE");
	}
	/**
	 * The car address is saved before the audio connection is attempted, because
	 * connectAntennaAndCar reads it back from settings.
	 */
	public void pairWithCar(String macAddress) {
		communicator.sendMessage("BLUEGIGA_PAIR_TO_BT_DEVICE", macAddress);
		settings.setLastCarAddress(macAddress);
		connectAntennaAndCar();
	}
	public void authenticateCarPairing(String macAddress, CharSequence passKey) {
		communicator.sendMessage("BLUEGIGA_AUTH", macAddress, passKey);
		settings.setLastCarAddress(macAddress);
		connectAntennaAndCar();
	}
	/**
	 * Skipped when no car address is stored or the stored one is empty.
	 */
	public void connectAntennaAndCar() {
		if(settings.getLastCarAddress() != null && !settings.getLastCarAddress().equals("")) {
			sendMessage("BLUEGIGA_OPEN_A2DP_CONNECTION", settings.getLastCarAddress());
		}
	}
	public BluetoothClient getBluetoothClient() {
		return communicator.getBluetoothClient();
	}
}
