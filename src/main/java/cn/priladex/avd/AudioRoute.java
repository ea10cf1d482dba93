/*
 * Sets up the phone's audio for a call: switches the audio mode to in-communication and picks an
 * output among a Bluetooth headset, a wired headset and the built-in speaker or earpiece. One
 * shared object is created on first use. init turns on hands-free and auto-route. Auto-route
 * registers a receiver for wired-headset and Bluetooth-headset broadcasts, and each event runs
 * audioAutoRoute again. A Bluetooth route starts an SCO link and waits for its state broadcast,
 * retrying every 3 s before falling back to a wired or built-in route. uninit puts the saved mode
 * back and removes the receivers.
 */
package cn.priladex.avd;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Handler;

class AudioRoute {
	private static final String TAG = "AudioRoute";
	
	/**
	 * The holder class is loaded on the first call, so the constructor runs then, and so does its
	 * mode switch.
	 */
	public static AudioRoute instance() {
		return SingletonHolder.INSTANCE;
	}
	private static class SingletonHolder {
		static final AudioRoute INSTANCE = new AudioRoute();
	}

	
	/**
	 * Field initializers run before this body, so audioManager is already set. The mode is
	 * captured once per object, so the singleton's uninit always restores the mode seen at first
	 * use. The mode is MODE_IN_COMMUNICATION for this object's lifetime; resetSourceMode restores
	 * the saved one.
	 */
	public AudioRoute() {
		oldmode = audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/**
	 * Puts back the mode and unregisters the plug receiver when auto-route is on, but leaves the
	 * flags, the Bluetooth route and any pending SCO receiver as they are, unlike uninit.
	 */
	public void resetSourceMode()
	{
		audioManager.setMode(oldmode);
		if(autoRoute)
			AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
	}

	/**
	 * The mode is set again because an earlier uninit may have restored the old one. Hands-free is
	 * set before auto-route because setAutoRoute runs audioAutoRoute, whose built-in branch reads
	 * isHandFree. Calling init twice registers nothing new, because both setters return early when
	 * the value is unchanged.
	 */
	public void init() {
		Tlog.i(TAG, "init, change to MODE_IN_COMMUNICATION, handfree, autoroute, oldmode:" + oldmode);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		setHandFree(true);
		setAutoRoute(true);
	}
	
	public void uninit() {
		Tlog.i(TAG, "uninit, change to oldmode:" + oldmode);
		audioManager.setMode(oldmode);
		if (autoRoute && null != headsetPlug) {
			AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
			// A Bluetooth route stops its SCO link and any receiver still waiting for it.
			setRouteBluetooth(false);
			// Clearing these flags lets the setters in a later init pass their equality checks, so
			// the receiver is registered again.
			autoRoute = false;
			isHandFree = false;
			isBlueTooth = false;
		}
	}
	
	
	
	//////////////// audio route start ////////////////
    
    AudioManager audioManager =  (AudioManager) AVDEngine.instance().getContext().getSystemService(Context.AUDIO_SERVICE);
    /**
     * The mode the device had when this object was built; uninit and resetSourceMode restore it.
     */
    private int oldmode = 0;
    private boolean autoRoute = false;
	private boolean isHandFree = false;
    /**
     * Set as soon as a Bluetooth route is requested, before the SCO link reports it is connected.
     */
    private boolean isBlueTooth = false;
    HeadsetPlugReceiver headsetPlug = null;
    
    /**
	 * 音频自动路由
	 */
    public boolean isAutoRoute() {
		return autoRoute;
	}
    /**
     * One receiver object is registered under two filters, so a single unregister call removes
     * both.
     */
    public void setAutoRoute(boolean autoRoute) {
    	if (this.autoRoute == autoRoute) {
    		return;
    	}
    	Tlog.i(TAG, "setAutoRoute, isOn=" + autoRoute);
    	if(autoRoute){
    		if(null == headsetPlug){
    			headsetPlug = new HeadsetPlugReceiver();
    		}
    		AVDEngine.instance().getContext().registerReceiver(headsetPlug, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    		AVDEngine.instance().getContext().registerReceiver(headsetPlug, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    	}else if(null != headsetPlug){
    		AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
    	}
    	// The flag must be stored before the call, because audioAutoRoute returns at once while
    	// isAutoRoute() is false; when auto-route is turned off, the call does nothing.
    	this.autoRoute = autoRoute;
    	audioAutoRoute(true);
    }
    
    /**
	 * 音频免提
	 */
    public boolean isHandFree() {
		return isHandFree;
	}
    /**
     * Turns the speakerphone on or off right away, whatever the current route; the built-in branch
     * of audioAutoRoute reads this flag again later.
     */
    public void setHandFree(boolean isHandFree) {
    	if (this.isHandFree == isHandFree) {
    		return;
    	}
    	Tlog.i(TAG, "setHandFree, isOn=" + isHandFree);
    	this.isHandFree = isHandFree;
    	setSpeakerOn(isHandFree);
    }
    private void setSpeakerOn(boolean isOn) {
    	Tlog.i(TAG, "setSpeakerOn, isOn=" + isOn);
        audioManager.setSpeakerphoneOn(isOn);
    }
   
    /**
	 * 扬声器音量
	 */
    public int getSpeakerVolume(){
    	return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }
    public void setSpeakerVolume(int volume){
    	// Flags 0 changes the voice-call stream volume without asking AudioManager to show the
    	// volume panel or play a sound.
    	audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
    }
   
    /**
     * 选择合适的基础设备进行传输音频
     * @param checkBluetooth
     */
    private void audioAutoRoute(boolean checkBluetooth){
    	// Order of choice: Bluetooth if SCO or A2DP reports on, then a wired headset, then the
    	// built-in mic with the speaker set by hands-free. Passing false skips the Bluetooth
    	// check.
    	if(!isAutoRoute()){
    		return;
    	}
    	if(checkBluetooth && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn())){
    		Tlog.i(TAG, "audioAutoRoute," + "isBluetoothScoOn:" + audioManager.isBluetoothScoOn() + " isBluetoothA2dpOn:" + audioManager.isBluetoothA2dpOn());
    		setSpeakerOn(false);
    		// Reset so each new Bluetooth attempt gets the full number of retries.
    		sco_try = 0;
    		setRouteBluetooth(true);
    	}else if(audioManager.isWiredHeadsetOn()){
    		Tlog.i(TAG, "audioAutoRoute,isWiredHeadsetOn nobt=" + checkBluetooth);
    		setRouteBluetooth(false);
    		setSpeakerOn(false);
    	}else{
    		Tlog.i(TAG, "audioAutoRoute,phone internal mic and spk nobt=" + checkBluetooth);
    		setRouteBluetooth(false);
    		setSpeakerOn(isHandFree());
    	}
    }
    
	/**
	 * The link is always stopped first, so turning it on restarts it from a stopped state. A
	 * NullPointerException from AudioManager is logged and swallowed.
	 */
	private void startBluetoothSco(boolean isOn){
		try{
			audioManager.setBluetoothScoOn(false); 
			audioManager.stopBluetoothSco();
			
			if (!isOn) {
				return;
			}
			
			audioManager.startBluetoothSco();		
		}catch(NullPointerException e){
			Tlog.e(TAG, "startBluetoothSco, isOn=" + isOn + " NullPointerException", e);
		}
	}

	private void setRouteBluetooth(boolean isOn){
		if (isBlueTooth == isOn) {
			return;
		}
		
		Tlog.d(TAG, "setRouteBluetooth, isOn=" + isOn);
		this.isBlueTooth = isOn;
		// A receiver still waiting from an earlier attempt is dropped first.
		if (null != receiver) {
			AVDEngine.instance().getContext().unregisterReceiver(receiver);
			receiver = null;
		}
		startBluetoothSco(isOn);
		if (!isOn) {
			return;
		}
		// Waits for SCO audio to connect, then applies setBluetoothScoOn(isOn) and unregisters
		// itself. Any other state triggers a retry 3 s later, unless the route has changed by then.
		receiver =  new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {				
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if(AudioManager.SCO_AUDIO_STATE_CONNECTED==state){
					Tlog.i(TAG,"Bluetooth receiver,SCO_AUDIO_STATE_CONNECTED, do use bt. isOn=" + isOn);
					audioManager.setBluetoothScoOn(isOn);
					AVDEngine.instance().getContext().unregisterReceiver(this);
					receiver = null;
				}else{
					Tlog.i(TAG,"Bluetooth receiver,state=" + state + ",sco_try=" + sco_try);
					// If each attempt brings one non-connected update, six delayed retries run
					// (sco_try goes from 0 to 6), and the seventh such update gives up.
					if(sco_try > 5){
						Tlog.i(TAG,"Bluetooth receiver, autoroute, too much sco_try=" + sco_try);
						AVDEngine.instance().getContext().unregisterReceiver(this);
						receiver = null;
						// false keeps audioAutoRoute from choosing Bluetooth again while SCO or
						// A2DP still reports on.
						audioAutoRoute(false);
						return;
					}
					final BroadcastReceiver self = this;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (receiver != self) {
								return;
							}
							audioManager.startBluetoothSco();
							sco_try++;
							AVDEngine.instance().getContext().registerReceiver(receiver,new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
						}
					}, 3000);
				}
			}
			
		};
		AVDEngine.instance().getContext().registerReceiver(receiver,new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}
	/**
	 * The SCO receiver still waiting for a connection, or null when there is none.
	 */
	BroadcastReceiver receiver;
	int sco_try = 0;
    /**
     * Runs routing again on wired-headset plug and unplug, and on Bluetooth-headset connection
     * changes, while auto-route is on.
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver{  
    	  
        @Override  
        public void onReceive(Context context, Intent intent) {    
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) { // 侦听耳机插拔事件
				// Default 4 means an intent without the extra matches neither 1 nor 0 and is
				// ignored.
				int state = intent.getIntExtra("state", 4);
				Tlog.i(TAG, "HeadsetPlugReceiver, ACTION_HEADSET_PLUG: state=" + state);
				if (state == 1 || state == 0) {
					audioAutoRoute(true);
				}
			} else if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {// 侦听蓝牙设备插拔事件
    			
    			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
    			Tlog.i(TAG, "HeadsetPlugReceiver, BluetoothHeadset ACTION_CONNECTION_STATE_CHANGED: state=" + state);
    			// A newly connected headset is routed to directly, without waiting for SCO or A2DP
    			// to report on.
    			if (state == BluetoothHeadset.STATE_CONNECTED) {    		
    				setSpeakerOn(false);
    				sco_try = 0;
    				setRouteBluetooth(true);
    			} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
    				// false skips Bluetooth, so the route falls to a wired headset or the built-in
    				// mic and speaker.
    				audioAutoRoute(false);
    			}
    			
    		} else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {// 侦听蓝牙SCO开关事件
    			Tlog.d(TAG, "ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset intent=" + intent.toString());
    		}//end if(intent.getAction()	
        }//end onReceive
    }//end HeadsetPlugReceiver
    
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";  
    /**
     * Only logs the result of a USB accessory permission request. When permission is granted but
     * no accessory extra is present, nothing is logged.
     */
    private class UsbAccessoryPlugReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if (ACTION_USB_PERMISSION.equals(action)) {  
                synchronized (this) {  
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);  
    
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {  
                        if(accessory != null){  
                           Tlog.i(TAG, "UsbAccessoryPlugReceiver, accessory=" + accessory.toString()); 
                        }
                    }   
                    else {  
                        // permission denied for accessory  
                        Tlog.d(TAG, "UsbAccessoryPlugReceiver, permission denied for accessory " + accessory);  
                    }                     
                }
            }//end if(ACTION_USB_PERMISSION  
        }//end onReceive  
    }//end UsbAccessoryPlugReceiver 
    //////////////// audio route end ////////////////
}//end AudioRoute
