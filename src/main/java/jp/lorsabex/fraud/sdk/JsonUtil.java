/*
 * Converts device-environment data between a UserEnvEntity and org.json objects, and builds the
 * JSON bodies for user events and money-transfer events. getJsonString and
 * getJSONObject(UserEnvEntity) write every entity field under a fixed key, and getUserEnvEntity
 * reads the same keys back into a fresh entity. All writes go through addToJsonObject, so null
 * values are left out rather than stored as JSON null. String lists cross the boundary through
 * listToJSONArray and jsonArrayToList. The transfer overload of getJSONObject starts from the
 * event overload and adds the account fields on top.
 */
package jp.lorsabex.fraud.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers with no shared mutable state, so calls need no particular order and
 * carry nothing between them.
 */
class JsonUtil {
    /**
     * Log tag passed to every LogUtil call below, so all messages from these helpers can be
     * filtered together.
     */
    private static final String TAG = "JsonUtil";

    /**
     * Keys for the money-transfer fields, used only by the long getJSONObject overload. These
     * strings are the field names in the produced JSON, so changing one changes the output format
     * for whatever reads it.
     */
    private static final String KEY_ACCOUNTBALANCE = "accountBalance";
    private static final String KEY_AMOUNTREMITTANCE = "amountRemittance";
    private static final String KEY_FINANCIALINSTITUTIONCODE = "financialInstitutionCode";
    private static final String KEY_STORENUMBER = "storeNumber";
    private static final String KEY_ACCOUNTTYPE = "accountType";
    private static final String KEY_TRANSFERACCOUNTNO = "transferAccountNo";
    private static final String KEY_SOURCEFINANCIALINSTITUTIONCODE = "sourceFinancialInstitutionCode";
    private static final String KEY_SOURCESTORENUMBER = "sourceStoreNumber";
    private static final String KEY_SOURCEACCOUNTTYPE = "sourceAccountType";
    private static final String KEY_TRANSFERSOURCEACCOUNTNO = "transferSourceAccountNo";
    
    /**
     * Keys for the environment fields, shared by the writer getJSONObject(UserEnvEntity) and the
     * reader getUserEnvEntity. A key must stay identical in both places. If it were renamed in
     * only one place, values written earlier would no longer be read back. The spellings are wire
     * names and must be kept exactly as they stand, even where they look irregular.
     */
    private static final String KEY_SYSTEM_VERSION = "systemVersion";
    private static final String KEY_STORAGE_USED = "storageUsed";
    private static final String KEY_STORAGE_TOTAL = "storageTotal";
	private static final String KEY_ACCELEROMET = "acceleromet";
	private static final String KEY_ADVERTISING_ID = "advertisingId";
	private static final String KEY_ANDROID_ID = "androidId";
	private static final String KEY_APPLICATION_INFO = "applicationInfo";
	private static final String KEY_BAROMETER = "barometer";
	private static final String KEY_BATTERY_LEVEL = "batteryLevel";
	private static final String KEY_BATTERY_STATE = "batteryState";
	private static final String KEY_BLUETOOTH_ENABLE = "bluetoothEnable";
	private static final String KEY_BLUETOOTH_CONNECTION = "bluetoothConnection";
	private static final String KEY_BOARD = "board";
	private static final String KEY_BOOTLOADER = "bootloader";
	private static final String KEY_BRAND = "brand";
	private static final String KEY_BRIGHTNESS_SENSOR = "brightnessSensor";
	private static final String KEY_SCREEN_BRIGHTNESS = "screenBrightness";
	private static final String KEY_CAMERA = "camera";
	private static final String KEY_CARRIER_NAME = "carrierName";
	private static final String KEY_LORSABEX_COOKIE = "lorsabexCookie";
	/**
	 * Has the same string value as KEY_SESSION_ID below. The environment JSON and the event JSON
	 * therefore carry the session under the same field name.
	 */
	private static final String KEY_SESSIONID = "sessionId";
	private static final String KEY_CPU_ABI = "cpuAbi";
	private static final String KEY_CPU_ABI2 = "cpuAbi2";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_DISPLAY = "display";
	private static final String KEY_FINGERPRINT = "fingerprint";
	private static final String KEY_HARDWARE = "hardware";
	private static final String KEY_HOST = "host";
	private static final String KEY_HUMIDITY = "humidity";
	private static final String KEY_IDSITE = "idsite";
	private static final String KEY_ICCID = "iccid";
	private static final String KEY_IMEI = "imei";
	private static final String KEY_IMSI = "imsi";
	private static final String KEY_MEID = "meid";
	private static final String KEY_JAILBREAK = "jailbreak";
	private static final String KEY_KEYBOARD_LIST = "keyboardList";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_ALTITUDE = "altitude";
	private static final String KEY_MAGNETIC_HEADING = "magneticHeading";
	private static final String KEY_MANUFACTURER = "manufacturer";
	private static final String KEY_MANUFACTURER_MODEL = "manufacturerModel";
	private static final String KEY_MODEL = "model";
	private static final String KEY_NUMBER_OF_APPLICATIONS = "numberOfApplications";
	private static final String KEY_ORIENTATION = "orientation";
	private static final String KEY_PASSWORD_LOCK = "passwordLock";
	private static final String KEY_PRODUCT = "product";
	private static final String KEY_PROXIMITY_MONITORING = "proximityMonitoring";
	private static final String KEY_RADIO = "radio";
	private static final String KEY_RES = "res";
	private static final String KEY_SDK_KIND = "sdkKind";
	private static final String KEY_SDK_INFO = "sdkInfo";
	private static final String KEY_SERIAL_NUMBER = "serialNumber";
	private static final String KEY_STEP_COUNTER = "stepCounter";
	private static final String KEY_STREAM_ALARM = "streamAlarm";
	private static final String KEY_STREAM_DTMF = "streamDtmf";
	private static final String KEY_STREAM_MUSIC = "streamMusic";
	private static final String KEY_STREAM_NOTIFICATION = "streamNotification";
	private static final String KEY_STREAM_RING = "streamRing";
	private static final String KEY_STREAM_SYSTEM = "streamSystem";
	private static final String KEY_STREAM_VOICE_CALL = "streamVoiceCall";
	private static final String KEY_SILENT_MODE = "silentMode";
	private static final String KEY_TAGS = "tags";
	private static final String KEY_TEMPERATURE = "temperature";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_TYPE = "type";
	private static final String KEY_UNKNOWN = "unknown";
	private static final String KEY_USER = "user";
	private static final String KEY_VERSION_CODENAME = "versionCodename";
	private static final String KEY_VERSION_INCREMENTAL = "versionIncremental";
	private static final String KEY_VERSION_RELEASE = "versionRelease";
	private static final String KEY_VERSION_SDK = "versionSdk";
	private static final String KEY_VERSION_SDK_INT = "versionSdkInt";
	private static final String KEY_WIFI_ENABLE = "wifiEnable";
	private static final String KEY_WIFI_CONNECTION = "wifiConnection";
	/**
	 * Written by getJSONObject(UserEnvEntity) but not looked up in getUserEnvEntity, so a parsed
	 * entity does not get a time zone from the JSON.
	 */
	private static final String KEY_TIMEZONE = "_tz";
    private static final String KEY_WEB_VIEW_VERSION = "WebViewVersion";
    
    /**
     * Keys for the event JSON built by the getJSONObject(String...) overloads. The transfer
     * overload reuses them through its call to the shorter overload.
     */
    private static final String KEY_SITEID = "siteId";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_USERHASH = "userHash";
    private static final String KEY_REGISTEREDUSER = "registeredUser";
    private static final String KEY_SCREENID = "screenId";
    private static final String KEY_LABEL = "label";

    /**
     * Single write path for every field. A null value returns before put, so the key is simply
     * absent from the output. Primitive arguments arrive autoboxed and are never null, so those
     * keys are always written. If put throws, for example on a non-finite double such as NaN from
     * a sensor reading, the error is logged and only that key is dropped; the rest of the object
     * is still built.
     */
    private static void addToJsonObject(JSONObject jsonObj, String key, Object value) {
        if (null == value) {
            return;
        }
        try {
            jsonObj.put(key, value);
        } catch (JSONException e) {
            LogUtil.e(TAG, "addToJsonObject() error : " + e.toString());
        }
    }

    /**
     * Copies each environment field into a new JSONObject under its key. The order of calls does
     * not matter because every key is distinct and JSONObject keeps no guaranteed order. The
     * entity must not be null; getJsonString is the caller that checks for that. Camera and
     * keyboard lists are converted first by listToJSONArray. That method never returns null, so
     * both keys are always present, as an empty array when the entity's list is null.
     */
    static JSONObject getJSONObject(UserEnvEntity userEnvEntity) {
        LogUtil.d(TAG, "getJSONObject() start");
        JSONObject jsonObj = new JSONObject();
        addToJsonObject(jsonObj, KEY_ACCELEROMET, userEnvEntity.isDeviceAccelerometerEnabled());
        addToJsonObject(jsonObj, KEY_ADVERTISING_ID, userEnvEntity.getAdvertisingId());
        addToJsonObject(jsonObj, KEY_ANDROID_ID, userEnvEntity.getAndroidId());
        addToJsonObject(jsonObj, KEY_APPLICATION_INFO, userEnvEntity.getApplicationInfo());
        addToJsonObject(jsonObj, KEY_BAROMETER, userEnvEntity.getBarometer());
        addToJsonObject(jsonObj, KEY_BATTERY_LEVEL, userEnvEntity.getBatteryLevel());
        addToJsonObject(jsonObj, KEY_BATTERY_STATE, userEnvEntity.getBatteryState());
        addToJsonObject(jsonObj, KEY_BLUETOOTH_ENABLE, userEnvEntity.getBluetoothEnable());
        addToJsonObject(jsonObj, KEY_BLUETOOTH_CONNECTION, userEnvEntity.getBluetoothConnection());
        addToJsonObject(jsonObj, KEY_BOARD, userEnvEntity.getBoard());
        addToJsonObject(jsonObj, KEY_BOOTLOADER, userEnvEntity.getBootloader());
        addToJsonObject(jsonObj, KEY_BRAND, userEnvEntity.getBrand());
        addToJsonObject(jsonObj, KEY_BRIGHTNESS_SENSOR, userEnvEntity.getBrightnessSensor());
        addToJsonObject(jsonObj, KEY_SCREEN_BRIGHTNESS, userEnvEntity.getScreenBrightness());
        // A null camera list still produces "camera": [] here, and getUserEnvEntity reads that
        // back as an empty list rather than null.
        addToJsonObject(jsonObj, KEY_CAMERA, listToJSONArray(userEnvEntity.getCamera()));
        addToJsonObject(jsonObj, KEY_CARRIER_NAME, userEnvEntity.getCarrierName());
        addToJsonObject(jsonObj, KEY_LORSABEX_COOKIE, userEnvEntity.getLorsabexCookie());
        addToJsonObject(jsonObj, KEY_SESSIONID, userEnvEntity.getSessionId());
        addToJsonObject(jsonObj, KEY_CPU_ABI, userEnvEntity.getCpuAbi());
        addToJsonObject(jsonObj, KEY_CPU_ABI2, userEnvEntity.getCpuAbi2());

        addToJsonObject(jsonObj, KEY_DEVICE, userEnvEntity.getDevice());
        addToJsonObject(jsonObj, KEY_DISPLAY, userEnvEntity.getDisplay());
        addToJsonObject(jsonObj, KEY_FINGERPRINT, userEnvEntity.getFingerprint());
        addToJsonObject(jsonObj, KEY_HARDWARE, userEnvEntity.getHardware());
        addToJsonObject(jsonObj, KEY_HOST, userEnvEntity.getHost());
        addToJsonObject(jsonObj, KEY_HUMIDITY, userEnvEntity.getHumidity());
        addToJsonObject(jsonObj, KEY_IDSITE, userEnvEntity.getIdsite());
        addToJsonObject(jsonObj, KEY_ICCID, userEnvEntity.getIccid());
        addToJsonObject(jsonObj, KEY_IMEI, userEnvEntity.getImei());
        addToJsonObject(jsonObj, KEY_IMSI, userEnvEntity.getImsi());
        addToJsonObject(jsonObj, KEY_MEID, userEnvEntity.getMeid());
        addToJsonObject(jsonObj, KEY_JAILBREAK, userEnvEntity.getJailbreak());
        addToJsonObject(jsonObj, KEY_KEYBOARD_LIST, listToJSONArray(userEnvEntity.getKeyboardList()));
        addToJsonObject(jsonObj, KEY_LANGUAGE, userEnvEntity.getLanguage());
        addToJsonObject(jsonObj, KEY_LATITUDE, userEnvEntity.getLatitude());
        addToJsonObject(jsonObj, KEY_LONGITUDE, userEnvEntity.getLongitude());
        addToJsonObject(jsonObj, KEY_ALTITUDE, userEnvEntity.getAltitude());
        addToJsonObject(jsonObj, KEY_MAGNETIC_HEADING, userEnvEntity.getMagneticHeading());
        addToJsonObject(jsonObj, KEY_MANUFACTURER, userEnvEntity.getManufacturer());
        addToJsonObject(jsonObj, KEY_MANUFACTURER_MODEL, userEnvEntity.getManufacturerModel());
        addToJsonObject(jsonObj, KEY_MODEL, userEnvEntity.getModel());
        addToJsonObject(jsonObj, KEY_NUMBER_OF_APPLICATIONS, userEnvEntity.getNumberOfApplications());
        addToJsonObject(jsonObj, KEY_ORIENTATION, userEnvEntity.getOrientation());
        addToJsonObject(jsonObj, KEY_PASSWORD_LOCK, userEnvEntity.isDeviceSecuredWithPasswordEtc());
        addToJsonObject(jsonObj, KEY_PRODUCT, userEnvEntity.getProduct());
        addToJsonObject(jsonObj, KEY_PROXIMITY_MONITORING, userEnvEntity.getProximityMonitoring());
        addToJsonObject(jsonObj, KEY_RADIO, userEnvEntity.getRadio());
        addToJsonObject(jsonObj, KEY_RES, userEnvEntity.getRes());
        addToJsonObject(jsonObj, KEY_SDK_KIND, userEnvEntity.getSdkKind());
        addToJsonObject(jsonObj, KEY_SDK_INFO, userEnvEntity.getSdkInfo());
        addToJsonObject(jsonObj, KEY_SERIAL_NUMBER, userEnvEntity.getSerialNumber());
        addToJsonObject(jsonObj, KEY_STEP_COUNTER, userEnvEntity.getStepCounter());
        addToJsonObject(jsonObj, KEY_STORAGE_TOTAL, userEnvEntity.getStorageTotal());
        addToJsonObject(jsonObj, KEY_STORAGE_USED, userEnvEntity.getStorageUsed());
        addToJsonObject(jsonObj, KEY_STREAM_ALARM, userEnvEntity.getStreamAlarm());
        addToJsonObject(jsonObj, KEY_STREAM_DTMF, userEnvEntity.getStreamDtmf());
        addToJsonObject(jsonObj, KEY_STREAM_MUSIC, userEnvEntity.getStreamMusic());
        addToJsonObject(jsonObj, KEY_STREAM_NOTIFICATION, userEnvEntity.getStreamNotification());
        addToJsonObject(jsonObj, KEY_STREAM_RING, userEnvEntity.getStreamRing());
        addToJsonObject(jsonObj, KEY_STREAM_SYSTEM, userEnvEntity.getStreamSystem());
        addToJsonObject(jsonObj, KEY_STREAM_VOICE_CALL, userEnvEntity.getStreamVoiceCall());
        addToJsonObject(jsonObj, KEY_SILENT_MODE, userEnvEntity.getSilentMode());
        addToJsonObject(jsonObj, KEY_TAGS, userEnvEntity.getTags());
        addToJsonObject(jsonObj, KEY_TEMPERATURE, userEnvEntity.getTemperature());
        addToJsonObject(jsonObj, KEY_TIMESTAMP, userEnvEntity.getTimestamp());
        addToJsonObject(jsonObj, KEY_TYPE, userEnvEntity.getType());
        addToJsonObject(jsonObj, KEY_UNKNOWN, userEnvEntity.getUnknown());
        addToJsonObject(jsonObj, KEY_USER, userEnvEntity.getUser());
        addToJsonObject(jsonObj, KEY_VERSION_CODENAME, userEnvEntity.getVersionCodename());
        addToJsonObject(jsonObj, KEY_VERSION_INCREMENTAL, userEnvEntity.getVersionIncremental());
        addToJsonObject(jsonObj, KEY_VERSION_RELEASE, userEnvEntity.getVersionRelease());
        addToJsonObject(jsonObj, KEY_VERSION_SDK, userEnvEntity.getVersionSdk());
        addToJsonObject(jsonObj, KEY_VERSION_SDK_INT, userEnvEntity.getVersionSdkInt());
        addToJsonObject(jsonObj, KEY_WIFI_ENABLE, userEnvEntity.getWifiEnable());
        addToJsonObject(jsonObj, KEY_WIFI_CONNECTION, userEnvEntity.getWifiConnection());
        // The time zone goes out under the short key "_tz", not a camel-case name like the others.
        addToJsonObject(jsonObj, KEY_TIMEZONE, userEnvEntity.getTimeZone());
        addToJsonObject(jsonObj, KEY_SYSTEM_VERSION, userEnvEntity.getSystemVersion());
        addToJsonObject(jsonObj, KEY_WEB_VIEW_VERSION, userEnvEntity.getWebViewVersion());

        LogUtil.d(TAG, "getJSONObject() end");

        return jsonObj;
    }

    /**
     * Serialises the entity to a JSON string. A null entity yields the empty string, not "{}", so
     * callers can test the result for emptiness. A non-null entity always gives at least the two
     * array keys, even when every other field is null.
     */
    static String getJsonString(UserEnvEntity userEnvEntity) {
        if (null == userEnvEntity) {
            return "";
        }
        
        LogUtil.d(TAG, "getJsonString() start");
        JSONObject jsonObj = getJSONObject(userEnvEntity);
        LogUtil.d(TAG, "getJsonString() end");

        return jsonObj.toString();
    }

	/**
	 * Rebuilds an entity from a string produced by getJsonString. Each field is set only when its
	 * key is present and not JSON null. Otherwise the entity keeps whatever default its
	 * constructor gives it. Keys in the JSON that have no branch here are ignored. A null input
	 * returns null before any parsing. Any JSONException returns null for the whole entity, even
	 * if earlier fields were already set.
	 */
	static UserEnvEntity getUserEnvEntity(String jsonString){
    	LogUtil.d(TAG, "getUserEnvEntity() start");
    	if (null == jsonString){
    		return null;
    	}

    	UserEnvEntity userEnvEntity = new UserEnvEntity();
    	try {
			// Throws JSONException on malformed text, including the empty string that
			// getJsonString returns for a null entity. That exception reaches the catch below, so
			// such input yields null.
			JSONObject jsonObj = new JSONObject(jsonString);
			// isNull is true both for a missing key and for an explicit JSON null, so neither case
			// calls the setter. A present value of the wrong type, such as a non-boolean string
			// here, makes the typed getter throw and aborts the whole parse.
			if (!jsonObj.isNull(KEY_ACCELEROMET)){
				userEnvEntity.setDeviceAccelerometerIsEnabled(jsonObj.getBoolean(KEY_ACCELEROMET));
			}
			if (!jsonObj.isNull(KEY_ADVERTISING_ID)){
				userEnvEntity.setAdvertisingId(jsonObj.getString(KEY_ADVERTISING_ID));
			}
			if (!jsonObj.isNull(KEY_ANDROID_ID)){
				userEnvEntity.setAndroidId(jsonObj.getString(KEY_ANDROID_ID));
			}
			if (!jsonObj.isNull(KEY_APPLICATION_INFO)){
				userEnvEntity.setApplicationInfo(jsonObj.getString(KEY_APPLICATION_INFO));
			}
			if (!jsonObj.isNull(KEY_BAROMETER)){
				// getDouble accepts any JSON number, so an integer like 1013 written by the writer
				// reads back as 1013.0.
				userEnvEntity.setBarometer(jsonObj.getDouble(KEY_BAROMETER));
			}
			if (!jsonObj.isNull(KEY_BATTERY_LEVEL)){
				// getInt converts numeric values by truncation. A stored 57.9 would come back as
				// 57, while a stored "abc" would throw and make the method return null.
				userEnvEntity.setBatteryLevel(jsonObj.getInt(KEY_BATTERY_LEVEL));
			}
			if (!jsonObj.isNull(KEY_BATTERY_STATE)){
				userEnvEntity.setBatteryState(jsonObj.getString(KEY_BATTERY_STATE));
			}
			if (!jsonObj.isNull(KEY_BLUETOOTH_ENABLE)){
				userEnvEntity.setBluetoothEnable(jsonObj.getBoolean(KEY_BLUETOOTH_ENABLE));
			}
			if (!jsonObj.isNull(KEY_BLUETOOTH_CONNECTION)){
				userEnvEntity.setBluetoothConnection(jsonObj.getBoolean(KEY_BLUETOOTH_CONNECTION));
			}
			if (!jsonObj.isNull(KEY_BOARD)){
				userEnvEntity.setBoard(jsonObj.getString(KEY_BOARD));
			}
			if (!jsonObj.isNull(KEY_BOOTLOADER)){
				userEnvEntity.setBootloader(jsonObj.getString(KEY_BOOTLOADER));
			}
			if (!jsonObj.isNull(KEY_BRAND)){
				userEnvEntity.setBrand(jsonObj.getString(KEY_BRAND));
			}
			if (!jsonObj.isNull(KEY_BRIGHTNESS_SENSOR)){
				userEnvEntity.setBrightnessSensor(jsonObj.getInt(KEY_BRIGHTNESS_SENSOR));
			}
			if (!jsonObj.isNull(KEY_SCREEN_BRIGHTNESS)){
				userEnvEntity.setScreenBrightness(jsonObj.getInt(KEY_SCREEN_BRIGHTNESS));
			}
			if (!jsonObj.isNull(KEY_CAMERA)){
				// jsonArrayToList returns null if an element cannot be read as a string, and that
				// null is passed straight to setCamera instead of failing the whole parse.
				userEnvEntity.setCamera(jsonArrayToList(jsonObj.getJSONArray(KEY_CAMERA)));
			}
			if (!jsonObj.isNull(KEY_CARRIER_NAME)){
				userEnvEntity.setCarrierName(jsonObj.getString(KEY_CARRIER_NAME));
			}
			if (!jsonObj.isNull(KEY_LORSABEX_COOKIE)){
				userEnvEntity.setLorsabexCookie(jsonObj.getString(KEY_LORSABEX_COOKIE));
			}
			if (!jsonObj.isNull(KEY_SESSIONID)){
				userEnvEntity.setSessionId(jsonObj.getString(KEY_SESSIONID));
			}
			if (!jsonObj.isNull(KEY_CPU_ABI)){
				userEnvEntity.setCpuAbi(jsonObj.getString(KEY_CPU_ABI));
			}
			if (!jsonObj.isNull(KEY_CPU_ABI2)){
				userEnvEntity.setCpuAbi2(jsonObj.getString(KEY_CPU_ABI2));
			}
			if (!jsonObj.isNull(KEY_DEVICE)){
				userEnvEntity.setDevice(jsonObj.getString(KEY_DEVICE));
			}
			if (!jsonObj.isNull(KEY_DISPLAY)){
				userEnvEntity.setDisplay(jsonObj.getString(KEY_DISPLAY));
			}
			if (!jsonObj.isNull(KEY_FINGERPRINT)){
				userEnvEntity.setFingerprint(jsonObj.getString(KEY_FINGERPRINT));
			}
			if (!jsonObj.isNull(KEY_HARDWARE)){
				userEnvEntity.setHardware(jsonObj.getString(KEY_HARDWARE));
			}
			if (!jsonObj.isNull(KEY_HOST)){
				userEnvEntity.setHost(jsonObj.getString(KEY_HOST));
			}
			if (!jsonObj.isNull(KEY_HUMIDITY)){
				// Humidity is read as an int, so any fractional part written by the writer is cut
				// off on the way back.
				userEnvEntity.setHumidity(jsonObj.getInt(KEY_HUMIDITY));
			}
			if (!jsonObj.isNull(KEY_IDSITE)){
				userEnvEntity.setIdsite(jsonObj.getString(KEY_IDSITE));
			}
			if (!jsonObj.isNull(KEY_ICCID)){
				userEnvEntity.setICCID(jsonObj.getString(KEY_ICCID));
			}
			if (!jsonObj.isNull(KEY_IMEI)){
				userEnvEntity.setIMEI(jsonObj.getString(KEY_IMEI));
			}
			if (!jsonObj.isNull(KEY_IMSI)){
				userEnvEntity.setIMSI(jsonObj.getString(KEY_IMSI));
			}
			if (!jsonObj.isNull(KEY_MEID)){
				userEnvEntity.setMEID(jsonObj.getString(KEY_MEID));
			}
			if (!jsonObj.isNull(KEY_JAILBREAK)){
				userEnvEntity.setJailbreak(jsonObj.getBoolean(KEY_JAILBREAK));
			}
			if (!jsonObj.isNull(KEY_KEYBOARD_LIST)){
				userEnvEntity.setKeyboardList(jsonArrayToList(jsonObj.getJSONArray(KEY_KEYBOARD_LIST)));
			}
			if (!jsonObj.isNull(KEY_LANGUAGE)){
				userEnvEntity.setLanguage(jsonObj.getString(KEY_LANGUAGE));
			}
			if (!jsonObj.isNull(KEY_LATITUDE)){
				userEnvEntity.setLatitude(jsonObj.getDouble(KEY_LATITUDE));
			}
			if (!jsonObj.isNull(KEY_LONGITUDE)){
				userEnvEntity.setLongitude(jsonObj.getDouble(KEY_LONGITUDE));
			}
			if (!jsonObj.isNull(KEY_ALTITUDE)){
				userEnvEntity.setAltitude(jsonObj.getDouble(KEY_ALTITUDE));
			}
			if (!jsonObj.isNull(KEY_MAGNETIC_HEADING)){
				userEnvEntity.setMagneticHeading(jsonObj.getDouble(KEY_MAGNETIC_HEADING));
			}
			if (!jsonObj.isNull(KEY_MANUFACTURER)){
				userEnvEntity.setManufacturer(jsonObj.getString(KEY_MANUFACTURER));
			}
			if (!jsonObj.isNull(KEY_MANUFACTURER_MODEL)){
				userEnvEntity.setManufacturerModel(jsonObj.getString(KEY_MANUFACTURER_MODEL));
			}
			if (!jsonObj.isNull(KEY_MODEL)){
				userEnvEntity.setModel(jsonObj.getString(KEY_MODEL));
			}
			if (!jsonObj.isNull(KEY_NUMBER_OF_APPLICATIONS)){
				userEnvEntity.setNumberOfApplications(jsonObj.getInt(KEY_NUMBER_OF_APPLICATIONS));
			}
			if (!jsonObj.isNull(KEY_ORIENTATION)){
				userEnvEntity.setOrientation(jsonObj.getString(KEY_ORIENTATION));
			}
			if (!jsonObj.isNull(KEY_PASSWORD_LOCK)){
				userEnvEntity.setDeviceSecuredWithPasswordEtc(jsonObj.getBoolean(KEY_PASSWORD_LOCK));
			}
			if (!jsonObj.isNull(KEY_PRODUCT)){
				userEnvEntity.setProduct(jsonObj.getString(KEY_PRODUCT));
			}
			if (!jsonObj.isNull(KEY_PROXIMITY_MONITORING)){
				userEnvEntity.setProximityMonitoring(jsonObj.getBoolean(KEY_PROXIMITY_MONITORING));
			}
			if (!jsonObj.isNull(KEY_RADIO)){
				userEnvEntity.setRadio(jsonObj.getString(KEY_RADIO));
			}
			if (!jsonObj.isNull(KEY_RES)){
				userEnvEntity.setRes(jsonObj.getString(KEY_RES));
			}
			if (!jsonObj.isNull(KEY_SDK_KIND)){
				userEnvEntity.setSdkKind(jsonObj.getString(KEY_SDK_KIND));
			}
			if (!jsonObj.isNull(KEY_SDK_INFO)){
				userEnvEntity.setSdkInfo(jsonObj.getString(KEY_SDK_INFO));
			}
			if (!jsonObj.isNull(KEY_SERIAL_NUMBER)){
				userEnvEntity.setSerialNumber(jsonObj.getString(KEY_SERIAL_NUMBER));
			}
			if (!jsonObj.isNull(KEY_STEP_COUNTER)){
				userEnvEntity.setStepCounter(jsonObj.getBoolean(KEY_STEP_COUNTER));
			}
			if (!jsonObj.isNull(KEY_STORAGE_TOTAL)){
				// Storage sizes are read with getLong, so byte counts above the int range, such as
				// 64 GB, survive the round trip.
				userEnvEntity.setStorageTotal(jsonObj.getLong(KEY_STORAGE_TOTAL));
			}
			if (!jsonObj.isNull(KEY_STORAGE_USED)){
				userEnvEntity.setStorageUsed(jsonObj.getLong(KEY_STORAGE_USED));
			}
			if (!jsonObj.isNull(KEY_STREAM_ALARM)){
				userEnvEntity.setStreamAlarm(jsonObj.getInt(KEY_STREAM_ALARM));
			}
			if (!jsonObj.isNull(KEY_STREAM_DTMF)){
				userEnvEntity.setStreamDtmf(jsonObj.getInt(KEY_STREAM_DTMF));
			}
			if (!jsonObj.isNull(KEY_STREAM_MUSIC)){
				userEnvEntity.setStreamMusic(jsonObj.getInt(KEY_STREAM_MUSIC));
			}
			if (!jsonObj.isNull(KEY_STREAM_NOTIFICATION)){
				userEnvEntity.setStreamNotification(jsonObj.getInt(KEY_STREAM_NOTIFICATION));
			}
			if (!jsonObj.isNull(KEY_STREAM_RING)){
				userEnvEntity.setStreamRing(jsonObj.getInt(KEY_STREAM_RING));
			}
			if (!jsonObj.isNull(KEY_STREAM_SYSTEM)){
				userEnvEntity.setStreamSystem(jsonObj.getInt(KEY_STREAM_SYSTEM));
			}
			if (!jsonObj.isNull(KEY_STREAM_VOICE_CALL)){
				userEnvEntity.setStreamVoiceCall(jsonObj.getInt(KEY_STREAM_VOICE_CALL));
			}
			if (!jsonObj.isNull(KEY_SILENT_MODE)){
				userEnvEntity.setSilentMode(jsonObj.getString(KEY_SILENT_MODE));
			}
			if (!jsonObj.isNull(KEY_TAGS)){
				userEnvEntity.setTags(jsonObj.getString(KEY_TAGS));
			}
			if (!jsonObj.isNull(KEY_TEMPERATURE)){
				userEnvEntity.setTemperature(jsonObj.getInt(KEY_TEMPERATURE));
			}
			if (!jsonObj.isNull(KEY_TIMESTAMP)){
				// Read as a long, which is wide enough for millisecond epoch values that would
				// overflow an int.
				userEnvEntity.setTimestamp(jsonObj.getLong(KEY_TIMESTAMP));
			}
			if (!jsonObj.isNull(KEY_TYPE)){
				userEnvEntity.setType(jsonObj.getString(KEY_TYPE));
			}
			if (!jsonObj.isNull(KEY_UNKNOWN)){
				userEnvEntity.setUnknown(jsonObj.getString(KEY_UNKNOWN));
			}
			if (!jsonObj.isNull(KEY_USER)){
				userEnvEntity.setUser(jsonObj.getString(KEY_USER));
			}
			if (!jsonObj.isNull(KEY_VERSION_CODENAME)){
				userEnvEntity.setVersionCodename(jsonObj.getString(KEY_VERSION_CODENAME));
			}
			if (!jsonObj.isNull(KEY_VERSION_INCREMENTAL)){
				userEnvEntity.setVersionIncremental(jsonObj.getString(KEY_VERSION_INCREMENTAL));
			}
			if (!jsonObj.isNull(KEY_VERSION_RELEASE)){
				userEnvEntity.setVersionRelease(jsonObj.getString(KEY_VERSION_RELEASE));
			}
			if (!jsonObj.isNull(KEY_VERSION_SDK)){
				userEnvEntity.setVersionSdk(jsonObj.getString(KEY_VERSION_SDK));
			}
			if (!jsonObj.isNull(KEY_VERSION_SDK_INT)){
				userEnvEntity.setVersionSdkInt(jsonObj.getInt(KEY_VERSION_SDK_INT));
			}
			if (!jsonObj.isNull(KEY_WIFI_ENABLE)){
				userEnvEntity.setWifiEnable(jsonObj.getBoolean(KEY_WIFI_ENABLE));
			}
			if (!jsonObj.isNull(KEY_WIFI_CONNECTION)){
				userEnvEntity.setWifiConnection(jsonObj.getBoolean(KEY_WIFI_CONNECTION));
			}
			if (!jsonObj.isNull(KEY_SYSTEM_VERSION)){
				userEnvEntity.setSystemVersion(jsonObj.getString(KEY_SYSTEM_VERSION));
			}
			if (!jsonObj.isNull(KEY_WEB_VIEW_VERSION)){
				userEnvEntity.setWebViewVersion(jsonObj.getString(KEY_WEB_VIEW_VERSION));
			}
			
		} catch (JSONException e) {
			LogUtil.e(TAG, "getUserEnvEntity() error : " + e.toString());
			// The partly filled entity is discarded, so callers see either a complete parse or
			// null, never a mix.
			return null;
		}
    	LogUtil.d(TAG, "getUserEnvEntity() end");
    	return userEnvEntity;
    }

    /**
     * Copies each element, in order, as a string into a new ArrayList. An empty array gives an
     * empty list, not null. If getString throws for an element, the partial list is dropped and
     * null is returned, so callers must be ready for a null result. The array must not be null;
     * both callers pass the result of getJSONArray, which throws rather than returning null.
     */
    private static List<String> jsonArrayToList(JSONArray jsonArray){
    	LogUtil.d(TAG, "jsonArrayToList() start");
    	List<String> list = new ArrayList<String>();
    	try {
			for (int i = 0; i < jsonArray.length(); i++){
				list.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, "jsonArrayToList(): " + e.toString());
			return null;
		}
    	LogUtil.d(TAG, "jsonArrayToList() end");
    	return list;
    }

    /**
     * Copies the strings into a new JSONArray in list order. A null list gives an empty array,
     * which is why callers of this method never hand null to addToJsonObject. Null elements inside
     * the list are put as they are.
     */
    private static JSONArray listToJSONArray(List<String> list){
    	LogUtil.d(TAG, "listToJSONArray() start");
    	JSONArray jsonArray = new JSONArray();
    	if (null != list){
	    	for(String str: list){
	    		jsonArray.put(str);
	    	}
    	}
    	LogUtil.d(TAG, "listToJSONArray() end");
    	return jsonArray;
    }

    /**
     * Builds the base event JSON. Null siteId, sessionId or userHash are left out by
     * addToJsonObject, but empty strings are kept. registeredUser is a primitive, so it is always
     * written. label and screenId are also dropped when empty. For example, ("s1", null, "",
     * false, "", "home") gives siteId "s1", userHash "", registeredUser false and screenId "home",
     * with no sessionId and no label.
     */
    static JSONObject getJSONObject(String siteId,
    							    String sessionId,
									String userHash,
									boolean registeredUser,
                                    String label,
                                    String screenId){
    	LogUtil.d(TAG, "getJSONObject() start");
    	JSONObject jsonObj = new JSONObject();
		addToJsonObject(jsonObj, KEY_SITEID, siteId);
		addToJsonObject(jsonObj, KEY_SESSION_ID, sessionId);
		addToJsonObject(jsonObj, KEY_USERHASH, userHash);
		addToJsonObject(jsonObj, KEY_REGISTEREDUSER, registeredUser);
		// The extra empty-string check applies only to label and screenId, so "" is treated as
		// "not given" for these two fields alone.
		if (null != label && !"".equals(label)){
            addToJsonObject(jsonObj, KEY_LABEL, label);
		}
		if (null != screenId && !"".equals(screenId)) {
            addToJsonObject(jsonObj, KEY_SCREENID, screenId);
		}
    	LogUtil.d(TAG, "getJSONObject() end");
    	return jsonObj;
    }
    
    /**
     * Builds a transfer event by starting from the base event JSON, so label and screenId follow
     * the same empty-skipping rule, and then adds the account fields. The two amounts are
     * primitive longs and are always written, including 0. The string account fields are omitted
     * only when null; an empty string is sent as "".
     */
    static JSONObject getJSONObject(String siteId,
									String sessionId,
									String userHash,
									boolean registeredUser,
                                    long accountBalance,
                                    long amountRemittance,
                                    String financialInstitutionCode,
                                    String storeNumber,
                                    String accountType,
                                    String transferAccountNo,
                                    String sourceFinancialInstitutionCode,
                                    String sourceStoreNumber,
                                    String sourceAccountType,
                                    String transferSourceAccountNo,
                                    String label,
                                    String screenId){
    	LogUtil.d(TAG, "getJSONObject() start");
    	// Delegating keeps the shared keys and their null and empty handling in one place, and
    	// none of the transfer keys collide with them, so nothing written here is overwritten
    	// later.
    	JSONObject jsonObj = getJSONObject(siteId, sessionId, userHash, registeredUser, label, screenId);
    	// Autoboxed to Long, so this never hits the null early return and is always present, even
    	// for a balance of 0.
    	addToJsonObject(jsonObj, KEY_ACCOUNTBALANCE, accountBalance);
    	addToJsonObject(jsonObj, KEY_AMOUNTREMITTANCE,amountRemittance);
    	// Institution code, store number, account type and account number are taken as Strings
    	// rather than numbers, so any leading zeros reach the JSON unchanged.
    	addToJsonObject(jsonObj, KEY_FINANCIALINSTITUTIONCODE,financialInstitutionCode);
    	addToJsonObject(jsonObj, KEY_STORENUMBER,storeNumber);
    	addToJsonObject(jsonObj, KEY_ACCOUNTTYPE, accountType);
    	addToJsonObject(jsonObj, KEY_TRANSFERACCOUNTNO,transferAccountNo);
    	addToJsonObject(jsonObj, KEY_SOURCEFINANCIALINSTITUTIONCODE,sourceFinancialInstitutionCode);
    	addToJsonObject(jsonObj, KEY_SOURCESTORENUMBER,sourceStoreNumber);
    	addToJsonObject(jsonObj, KEY_SOURCEACCOUNTTYPE,sourceAccountType);
    	addToJsonObject(jsonObj, KEY_TRANSFERSOURCEACCOUNTNO,transferSourceAccountNo);
    	LogUtil.d(TAG, "getJSONObject() end");
    	return jsonObj;
    }
}
