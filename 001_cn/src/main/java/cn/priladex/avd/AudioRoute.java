package cn.priladex.avd;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Switches the audio mode to MODE_IN_COMMUNICATION for this object's lifetime and chooses between
 * Bluetooth, wired headset and speakerphone. resetSourceMode restores the saved mode.
 */
class AudioRoute {
    private static final String TAG = "AudioRoute";

    public AudioRoute()
    {
        // audioManager is already set here, because field initializers run before the constructor
        // body.
        oldmode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void resetSourceMode()
    {
        audioManager.setMode(oldmode);
        // The receiver is unregistered only while auto routing is on, since setAutoRoute(false)
        // has already unregistered it otherwise.
        if(autoRoute)
            AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
    }

    AudioManager audioManager = (AudioManager) AVDEngine.instance().getContext().getSystemService(Context.AUDIO_SERVICE);
    private int oldmode = 0;
    private boolean autoRoute = false;
    private boolean isHandFree = false;
    private boolean isBlueTooth = false;
    HeadsetPlugReceiver headsetPlug = null;

    public boolean isAutoRoute() {
        return autoRoute;
    }

    public void setAutoRoute( boolean isOn)
    {
        // A repeated call with the same value returns early, so the receiver is never registered
        // twice.
        if(autoRoute==isOn)
            return;

        Log.i(TAG, "setAutoRoute, isOn="+isOn);
        AudioManager audioMgr = (AudioManager)AVDEngine.instance().getContext().getSystemService(Context.AUDIO_SERVICE);
        if( isOn )
        {
            headsetPlug = new HeadsetPlugReceiver();
            AVDEngine.instance().getContext().registerReceiver(headsetPlug, new IntentFilter(Intent.ACTION_HEADSET_PLUG) );
        }
        else
        {
            if( null!=headsetPlug )
                AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
        }

        autoRoute = isOn;
        audioAutoRoute();
    }

    public boolean isHandFree() {
        return isHandFree;
    }

    public void setHandFree( boolean isOn)
    {
        if(isHandFree==isOn)
            return;

        Log.i(TAG, "setHandFree, isOn="+isOn);
        // The speakerphone call is skipped when the system already matches the requested state.
        if( isOn != audioManager.isSpeakerphoneOn() )
            audioManager.setSpeakerphoneOn(isOn);

        isHandFree = isOn;
    }

    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra yields 4, which matches neither branch and is only logged.
                int state = intent.getIntExtra("state", 4);
                if( state == 1 )//headset has plugged in
                {
                    setHandFree(false);
                }
                else if( state == 0 ) //headset has plugged out
                {
                    audioAutoRoute();
                }
                Log.d(TAG, "HeadsetPlugReceiver, ACTION_HEADSET_PLUG: state="+state);
            }
            else if( intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED) ||
                     intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
            ) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                if( state == 2 )// so you can check if the headset is connected
                {
                    setHandFree(false);
                    setRouteBluetooth(true);
                }
                else if( state == 3 ) //headset is disconnecting
                {
                    audioAutoRoute();
                }

                Log.d(TAG, "HeadsetPlugReceiver, BluetoothHeadset: state=" + intent.toString());
            }
        }
    }

    private void audioAutoRoute()
    {
        // Bluetooth wins, then the wired headset, then the speakerphone. In each branch the route
        // being left is turned off before the new one is turned on.
        if( audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn())
        {
            Log.d(TAG, "audioAutoRoute,bluetooth");
            setHandFree(false);
            setRouteBluetooth(true);
        }
        else if(audioManager.isWiredHeadsetOn())
        {
            Log.d(TAG, "audioAutoRoute,wiredHeadsetOn,no handfree");
            setRouteBluetooth(false);
            setHandFree(false);
        }
        else
        {
            Log.d(TAG, "audioAutoRoute,handfree");
            setRouteBluetooth(false);
            setHandFree(true);
        }
    }

    private void setRouteBluetooth(final boolean isOn)
    {
        if(isBlueTooth==isOn)
            return;

        // The flag changes now, but the A2DP and SCO settings are applied only after the SCO link
        // reports connected.
        isBlueTooth = isOn;
        final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
            public void onReceive(Context content, Intent intent) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                    audioManager.setBluetoothA2dpOn(isOn);
                    audioManager.setBluetoothScoOn(isOn);
                    // One-shot: the receiver removes itself after the first connected state it
                    // sees.
                    AVDEngine.instance().getContext().unregisterReceiver(this);
                }
            }
        };
        // Stopping first restarts the SCO connection, so scoReceiver can see a new connected
        // state.
        audioManager.stopBluetoothSco();
        audioManager.startBluetoothSco();
        AVDEngine.instance().getContext().registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
    }
}
