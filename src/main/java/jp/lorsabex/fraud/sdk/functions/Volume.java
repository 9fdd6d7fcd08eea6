/*
 * Samples seven audio stream volumes and the ringer mode into the shared UserEnvEntity and reports
 * completion. Each volume is stored as a 0-255 level relative to that stream's maximum.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.content.Context;
import android.media.AudioManager;

import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

/**
 * 音関係の情報を取得
 */
public class Volume extends Function {

    public static final String FUNCTION_ID = "Volume";
    private Context mContext;
    private OnGetDataListener mListener;

    public Volume(Context context, OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }

    /**
     * Returns the current volume as a fraction of the stream's maximum, from 0 to 1; a maximum of
     * 0 returns 0 so there is no division by zero.
     */
    private static float getRelatedVolume(AudioManager am, int streamType) {
        if (am.getStreamMaxVolume(streamType) == 0) return 0f;
        return (float)am.getStreamVolume(streamType) / am.getStreamMaxVolume(streamType);
    }


    @Override
    public void getData() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager, every value is stored as null.
        if (audioManager == null) {
            setDefault();
            return;
        }
        UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();

        // STREAM_ALARM
        int streamAlarm = (int) Math.ceil(255f*getRelatedVolume(audioManager, AudioManager.STREAM_ALARM));
        envEntity.setStreamAlarm(streamAlarm);
        // STREAM_DTMF
        int streamDtmf = (int) Math.ceil(255f*getRelatedVolume(audioManager, AudioManager.STREAM_DTMF));
        envEntity.setStreamDtmf(streamDtmf);
        // STREAM_MUSIC
        int streamMusic = (int) Math.ceil(255f*getRelatedVolume(audioManager, AudioManager.STREAM_MUSIC));
        envEntity.setStreamMusic(streamMusic);
        // STREAM_NOTIFICATION
        int streamNotification = (int) Math.ceil(255f*getRelatedVolume(audioManager, AudioManager.STREAM_NOTIFICATION));
        envEntity.setStreamNotification(streamNotification);
        // STREAM_RING
        int streamRing = (int) Math.ceil(255f*getRelatedVolume(audioManager, AudioManager.STREAM_RING));
        envEntity.setStreamRing(streamRing);
        // STREAM_SYSTEM
        int streamSystem = (int) Math.ceil(255f*getRelatedVolume(audioManager, AudioManager.STREAM_SYSTEM));
        envEntity.setStreamSystem(streamSystem);
        // STREAM_VOICE_CALL
        int streamVoiceCall = (int) Math.ceil(255f*getRelatedVolume(audioManager, AudioManager.STREAM_VOICE_CALL));
        envEntity.setStreamVoiceCall(streamVoiceCall);


        int ringerMode = audioManager.getRingerMode();
        // Ringer mode values not listed fall through to normal, the same as RINGER_MODE_NORMAL.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                envEntity.setSilentMode("silent");
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                envEntity.setSilentMode("vibrate");
                break;

            case AudioManager.RINGER_MODE_NORMAL:
            default:
                envEntity.setSilentMode("normal");
                break;
        }

        mListener.onGetData(FUNCTION_ID);
    }

    @Override
    public void setDefault() {
        // Null, not 0, marks the values as not collected, distinct from a muted stream.
        UserEnvEntity envEntity = UserEnvEntityManager.getUserEnvEntityInstance();
        // STREAM_ALARM
        envEntity.setStreamAlarm(null);
        // STREAM_DTMF
        envEntity.setStreamDtmf(null);
        // STREAM_MUSIC
        envEntity.setStreamMusic(null);
        // STREAM_NOTIFICATION
        envEntity.setStreamNotification(null);
        // STREAM_RING
        envEntity.setStreamRing(null);
        // STREAM_SYSTEM
        envEntity.setStreamSystem(null);
        // STREAM_VOICE_CALL
        envEntity.setStreamVoiceCall(null);
        // サイレント、バイブレーション、または通常の着信設定
        envEntity.setSilentMode(null);
        mListener.onGetData(FUNCTION_ID);
    }
}
