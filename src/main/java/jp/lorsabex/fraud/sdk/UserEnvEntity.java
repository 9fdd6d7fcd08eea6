/*
 * Mutable record of device and environment readings that other SDK code fills through setters and
 * reads back through getters. Every field uses a boxed or reference type, so a value never set
 * stays null. The exception is mSdkInfo, which starts with a fixed SDK label. getTimeZone is the
 * only value computed on request: it formats the device's current default zone offset each time it
 * is called instead of reading a field.
 */
package jp.lorsabex.fraud.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserEnvEntity {
    /**
     * Unlike the other fields, this field and the next have no m prefix. They are read through
     * isDevice… accessors instead of get….
     */
    private Boolean accelerometerEnabled;
    private Boolean deviceSecuredWithPasswordEtc;

    private String mAdvertisingId;
    private Double mAltitude;
    private String mAndroidId;
    private String mApplicationInfo;
    private Double mBarometer;
    private Integer mBatteryLevel;
    private String mBatteryState;
    private Boolean mBluetoothConnection;
    private Boolean mBluetoothEnable;
    private String mBoard;
    private String mBootloader;
    private String mBrand;
    private Integer mBrightnessSensor;
    /**
     * List fields are stored and returned by reference, so a caller that changes the list after
     * setCamera or getCamera changes this record too.
     */
    private List<String> mCamera;
    private String mCarrierName;
    private String mLorsabexCookie;
    private String mCpuAbi;
    private String mCpuAbi2;
    private String mDevice;
    private String mDisplay;
    private String mFingerprint;
    private String mHardware;
    private String mHost;
    private Integer mHumidity;
    private String mICCID;
    private String mIMEI;
    private String mIMSI;
    private String mIdsite;
    private Boolean mJailbreak;
    /**
     * Held by reference in the same way as mCamera.
     */
    private List<String> mKeyboardList;
    private String mLanguage;
    private Double mLatitude;
    private Double mLongitude;
    private Double mMagneticHeading;
    private String mManufacturer;
    private String mManufacturerModel;
    private String mMEID;
    private String mModel;
    private Integer mNumberOfApplications;
    private String mOrientation;
    private String mProduct;
    private Boolean mProximityMonitoring;
    private String mRadio;
    private String mScreenResolution;
    private Integer mScreenBrightness;
    /**
     * The only field with an initial value. setSdkInfo replaces it, and passing null there makes
     * getSdkInfo return null.
     */
    private String mSdkInfo = "1.7.10/fraud-sdk-android";
    private String mSdkKind;
    private String mSerialNumber;
    private String mSessionId;
    private String mSilentMode;
    private Boolean mStepCounter;
    private Long mStorageTotal;
    private Long mStorageUsed;
    private Integer mStreamAlarm;
    private Integer mStreamDtmf;
    private Integer mStreamMusic;
    private Integer mStreamNotification;
    private Integer mStreamRing;
    private Integer mStreamSystem;
    private Integer mStreamVoiceCall;
    private String mSystemVersion;
    private String mTags;
    private Integer mTemperature;
    private Long mTimestamp;
    private String mType;
    private String mUnknown;
    private String mUser;
    private String mVersionCodename;
    private String mVersionIncremental;
    private String mVersionRelease;
    private String mVersionSdk;
    private Integer mVersionSdkInt;
    private String mWebViewVersion;
    private Boolean mWifiConnection;
    private Boolean mWifiEnable;

    public String getAdvertisingId() {
        // Like every getter here, returns null when the value was never set. Assigning a Boolean,
        // Integer, Double or Long result to a primitive then throws NullPointerException on
        // unboxing.
        return mAdvertisingId;
    }

    public Double getAltitude() {
        return mAltitude;
    }

    public String getAndroidId() {
        return mAndroidId;
    }

    public String getApplicationInfo() {
        return mApplicationInfo;
    }

    public Double getBarometer() {
        return mBarometer;
    }

    public Integer getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getBatteryState() {
        return mBatteryState;
    }

    public Boolean getBluetoothConnection() {
        return mBluetoothConnection;
    }

    public Boolean getBluetoothEnable() {
        return mBluetoothEnable;
    }

    public String getBoard() {
        return mBoard;
    }

    public String getBootloader() {
        return mBootloader;
    }

    public String getBrand() {
        return mBrand;
    }

    public Integer getBrightnessSensor() {
        return mBrightnessSensor;
    }

    public List<String> getCamera() {
        // Returns the stored list itself, so changes made through it affect this record.
        return mCamera;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public String getLorsabexCookie() {
        return mLorsabexCookie;
    }

    public String getCpuAbi() {
        return mCpuAbi;
    }

    public String getCpuAbi2() {
        return mCpuAbi2;
    }

    public String getDevice() {
        return mDevice;
    }

    public String getDisplay() {
        return mDisplay;
    }

    /**
     * Paired with setDeviceAccelerometerIsEnabled, whose name does not follow the get/set pattern
     * used elsewhere.
     */
    public Boolean isDeviceAccelerometerEnabled() {
        return this.accelerometerEnabled;
    }

    public Boolean isDeviceSecuredWithPasswordEtc() {
        return deviceSecuredWithPasswordEtc;
    }

    public String getFingerprint() {
        return mFingerprint;
    }

    public String getHardware() {
        return mHardware;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getHumidity() {
        return mHumidity;
    }

    public String getIccid() {
        // Paired with setICCID. The getter/setter capitalization differs here, as it does for
        // Imei/IMEI, Imsi/IMSI and Meid/MEID.
        return mICCID;
    }

    public String getIdsite() {
        return mIdsite;
    }

    public String getImei() {
        return mIMEI;
    }

    public String getImsi() {
        return mIMSI;
    }

    public Boolean getJailbreak() {
        return mJailbreak;
    }

    public List<String> getKeyboardList() {
        // Same by-reference behavior as getCamera.
        return mKeyboardList;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public Double getMagneticHeading() {
        return mMagneticHeading;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getManufacturerModel() {
        return mManufacturerModel;
    }

    public String getMeid() {
        return mMEID;
    }

    public String getModel() {
        return mModel;
    }

    public Integer getNumberOfApplications() {
        return mNumberOfApplications;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public String getProduct() {
        return mProduct;
    }

    public Boolean getProximityMonitoring() {
        return mProximityMonitoring;
    }

    public String getRadio() {
        return mRadio;
    }

    public String getRes() {
        // Backed by mScreenResolution. The getter/setter pair is named getRes/setRes rather than
        // after the field.
        return mScreenResolution;
    }

    public Integer getScreenBrightness() {
        return mScreenBrightness;
    }

    public String getSdkInfo() {
        // Returns the initial label until setSdkInfo replaces it.
        return mSdkInfo;
    }

    public String getSdkKind() {
        return mSdkKind;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getSilentMode() {
        return mSilentMode;
    }

    public Boolean getStepCounter() {
        return mStepCounter;
    }

    public Long getStorageTotal() {
        return mStorageTotal;
    }

    public Long getStorageUsed() {
        return mStorageUsed;
    }

    public Integer getStreamAlarm() {
        return mStreamAlarm;
    }

    public Integer getStreamDtmf() {
        return mStreamDtmf;
    }

    public Integer getStreamMusic() {
        return mStreamMusic;
    }

    public Integer getStreamNotification() {
        return mStreamNotification;
    }

    public Integer getStreamRing() {
        return mStreamRing;
    }

    public Integer getStreamSystem() {
        return mStreamSystem;
    }

    public Integer getStreamVoiceCall() {
        return mStreamVoiceCall;
    }

    public String getSystemVersion() {
        return mSystemVersion;
    }

    public String getTags() {
        return mTags;
    }

    public Integer getTemperature() {
        return mTemperature;
    }

    public String getTimeZone() {
        // 日本時間の場合、 +0900 → +9　になる。
        String timeZoneStr = new SimpleDateFormat("Z").format(new Date());
        // Keeps the sign character, then parses only the two hour digits so the leading zero
        // disappears. The minute digits are discarded, so "+0530" becomes "+5", "-0330" becomes
        // "-3" and "+0000" becomes "+0". The result follows the device's current default time zone
        // at call time, including any daylight-saving offset.
        return "" + timeZoneStr.charAt(0) + Integer.parseInt(timeZoneStr.substring(1,3));
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public String getType() {
        return mType;
    }

    public String getUnknown() {
        return mUnknown;
    }

    public String getUser() {
        return mUser;
    }

    public String getVersionCodename() {
        return mVersionCodename;
    }

    public String getVersionIncremental() {
        return mVersionIncremental;
    }

    public String getVersionRelease() {
        return mVersionRelease;
    }

    public String getVersionSdk() {
        return mVersionSdk;
    }

    public Integer getVersionSdkInt() {
        return mVersionSdkInt;
    }

    public String getWebViewVersion() {
        return mWebViewVersion;
    }

    public Boolean getWifiConnection() {
        return mWifiConnection;
    }

    public Boolean getWifiEnable() {
        return mWifiEnable;
    }

    // 以下setter
    public void setAdvertisingId(String mAdvertisingId) {
        // Setters store the argument as given, with no validation, so null clears a value.
        this.mAdvertisingId = mAdvertisingId;
    }

    public void setAltitude(Double mAltitude) {
        this.mAltitude = mAltitude;
    }

    public void setAndroidId(String mAndroidId) {
        this.mAndroidId = mAndroidId;
    }

    public void setApplicationInfo(String mApplicationInfo) {
        this.mApplicationInfo = mApplicationInfo;
    }

    public void setBarometer(Double mBarometer) {
        this.mBarometer = mBarometer;
    }

    public void setBatteryLevel(Integer mBatteryLevel) {
        this.mBatteryLevel = mBatteryLevel;
    }

    public void setBatteryState(String mBatteryState) {
        this.mBatteryState = mBatteryState;
    }

    public void setBluetoothConnection(Boolean mBluetoothConnection) {
        this.mBluetoothConnection = mBluetoothConnection;
    }

    public void setBluetoothEnable(Boolean mBluetoothEnable) {
        this.mBluetoothEnable = mBluetoothEnable;
    }

    public void setBoard(String mBoard) {
        this.mBoard = mBoard;
    }

    public void setBootloader(String mBootloader) {
        this.mBootloader = mBootloader;
    }

    public void setBrand(String mBrand) {
        this.mBrand = mBrand;
    }

    public void setBrightnessSensor(Integer mBrightnessSensor) {
        this.mBrightnessSensor = mBrightnessSensor;
    }

    public void setCamera(List<String> mCamera) {
        // Keeps the caller's list instance rather than a copy.
        this.mCamera = mCamera;
    }

    public void setCarrierName(String mCarrierName) {
        this.mCarrierName = mCarrierName;
    }

    public void setLorsabexCookie(String mLorsabexCookie) {
        this.mLorsabexCookie = mLorsabexCookie;
    }

    public void setCpuAbi(String mCpuAbi) {
        this.mCpuAbi = mCpuAbi;
    }

    public void setCpuAbi2(String mCpuAbi2) {
        this.mCpuAbi2 = mCpuAbi2;
    }

    public void setDevice(String mDevice) {
        this.mDevice = mDevice;
    }

    public void setDeviceAccelerometerIsEnabled(Boolean accelerometerEnabled) {
        // Writes accelerometerEnabled, which isDeviceAccelerometerEnabled reads.
        this.accelerometerEnabled = accelerometerEnabled;
    }

    public void setDeviceSecuredWithPasswordEtc(Boolean deviceSecuredWithPasswordEtc) {
        this.deviceSecuredWithPasswordEtc = deviceSecuredWithPasswordEtc;
    }

    public void setDisplay(String mDisplay) {
        this.mDisplay = mDisplay;
    }

    public void setFingerprint(String mFingerprint) {
        this.mFingerprint = mFingerprint;
    }

    public void setHardware(String mHardware) {
        this.mHardware = mHardware;
    }

    public void setHost(String mHost) {
        this.mHost = mHost;
    }

    public void setHumidity(Integer mHumidity) {
        this.mHumidity = mHumidity;
    }

    public void setICCID(String mICCID) {
        this.mICCID = mICCID;
    }

    public void setIMEI(String mIMEI) {
        this.mIMEI = mIMEI;
    }

    public void setIMSI(String mIMSI) {
        this.mIMSI = mIMSI;
    }

    public void setIdsite(String mIdsite) {
        this.mIdsite = mIdsite;
    }

    public void setJailbreak(Boolean mJailbreak) {
        this.mJailbreak = mJailbreak;
    }

    public void setKeyboardList(List<String> mKeyboardList) {
        // Keeps the caller's list instance, like setCamera.
        this.mKeyboardList = mKeyboardList;
    }

    public void setLanguage(String mLanguage) {
        this.mLanguage = mLanguage;
    }

    public void setLatitude(Double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLongitude(Double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setMEID(String mMEID) {
        this.mMEID = mMEID;
    }

    public void setMagneticHeading(Double mMagneticHeading) {
        this.mMagneticHeading = mMagneticHeading;
    }

    public void setManufacturer(String mManufacturer) {
        this.mManufacturer = mManufacturer;
    }

    public void setManufacturerModel(String mManufacturerModel) {
        this.mManufacturerModel = mManufacturerModel;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    public void setNumberOfApplications(Integer mNumberOfApplications) {
        this.mNumberOfApplications = mNumberOfApplications;
    }

    public void setOrientation(String mOrientation) {
        this.mOrientation = mOrientation;
    }

    public void setProduct(String mProduct) {
        this.mProduct = mProduct;
    }

    public void setProximityMonitoring(Boolean mProximityMonitoring) {
        this.mProximityMonitoring = mProximityMonitoring;
    }

    public void setRadio(String mRadio) {
        this.mRadio = mRadio;
    }

    public void setRes(String mScreenResolution) {
        // Writes mScreenResolution, which getRes reads.
        this.mScreenResolution = mScreenResolution;
    }

    public void setScreenBrightness(Integer mScreenBrightness) {
        this.mScreenBrightness = mScreenBrightness;
    }

    public void setSdkInfo(String mSdkInfo) {
        // Overwrites the initial SDK label that getSdkInfo otherwise returns.
        this.mSdkInfo = mSdkInfo;
    }

    public void setSdkKind(String mSdkKind) {
        this.mSdkKind = mSdkKind;
    }

    public void setSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    public void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public void setSilentMode(String mSilentMode) {
        this.mSilentMode = mSilentMode;
    }

    public void setStepCounter(Boolean mStepCounter) {
        this.mStepCounter = mStepCounter;
    }

    public void setStorageTotal(Long mStorageTotal) {
        this.mStorageTotal = mStorageTotal;
    }

    public void setStorageUsed(Long mStorageUsed) {
        this.mStorageUsed = mStorageUsed;
    }

    public void setStreamAlarm(Integer mStreamAlarm) {
        this.mStreamAlarm = mStreamAlarm;
    }

    public void setStreamDtmf(Integer mStreamDtmf) {
        this.mStreamDtmf = mStreamDtmf;
    }

    public void setStreamMusic(Integer mStreamMusic) {
        this.mStreamMusic = mStreamMusic;
    }

    public void setStreamNotification(Integer mStreamNotification) {
        this.mStreamNotification = mStreamNotification;
    }

    public void setStreamRing(Integer mStreamRing) {
        this.mStreamRing = mStreamRing;
    }

    public void setStreamSystem(Integer mStreamSystem) {
        this.mStreamSystem = mStreamSystem;
    }

    public void setStreamVoiceCall(Integer mStreamVoiceCall) {
        this.mStreamVoiceCall = mStreamVoiceCall;
    }

    public void setSystemVersion(String mSystemVersion) {
        this.mSystemVersion = mSystemVersion;
    }

    public void setTags(String mTags) {
        this.mTags = mTags;
    }

    public void setTemperature(Integer mTemperature) {
        this.mTemperature = mTemperature;
    }

    public void setTimestamp(Long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public void setUnknown(String mUnknown) {
        this.mUnknown = mUnknown;
    }

    public void setUser(String mUser) {
        this.mUser = mUser;
    }

    public void setVersionCodename(String mVersionCodename) {
        this.mVersionCodename = mVersionCodename;
    }

    public void setVersionIncremental(String mVersionIncremental) {
        this.mVersionIncremental = mVersionIncremental;
    }

    public void setVersionRelease(String mVersionRelease) {
        this.mVersionRelease = mVersionRelease;
    }

    public void setVersionSdk(String mVersionSdk) {
        this.mVersionSdk = mVersionSdk;
    }

    public void setVersionSdkInt(Integer mVersionSdkInt) {
        this.mVersionSdkInt = mVersionSdkInt;
    }

    public void setWebViewVersion(String mWebViewVersion) {
        this.mWebViewVersion = mWebViewVersion;
    }

    public void setWifiConnection(Boolean mWifiConnection) {
        this.mWifiConnection = mWifiConnection;
    }

    public void setWifiEnable(Boolean mWifiEnable) {
        this.mWifiEnable = mWifiEnable;
    }
}
