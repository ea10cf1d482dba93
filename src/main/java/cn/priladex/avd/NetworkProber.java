/*
 * Tracks the device's connectivity through a lazily created singleton and passes changes on to
 * registered listeners. init stores the context, creates the listener list, registers a
 * ConnectivityChangeReceiver for connectivity broadcasts and records the starting status, while
 * unInit unregisters it and empties the list. On each broadcast getNetworkStatus reduces the
 * active network to Wi-Fi, mobile or disconnected, and the receiver notifies listeners only when
 * that status changes or the Wi-Fi network name changes. enable switches between these two states,
 * reusing the context that init saved.
 */
package cn.priladex.avd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * 网络状态变化的监听管理
 *
 */
class NetworkProber {
	private static final String TAG = "NetworkProber";
	
	private static NetworkProber _networkProber = null;
	
	/**
	 * 网络状态类型。
	 */
    public enum Status{
    	/** WiFi可用*/
    	Network_Wifi_Actived,
    	/**MOBILE可用*/
    	Network_Mobile_Actived,
    	/**断网（没有网络或者OTHER网络类型）*/
    	Network_Diconnected,
    }
    
    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static NetworkProber instance(){
    	if(null==_networkProber){
    		_networkProber = new NetworkProber();
    	}
    	return _networkProber;
    }
    private boolean isEnable = true;
    public boolean isEnable(){
    	return isEnable;
    }
    /**
     * 设置是否开启网络监听。初始化时进行设置
     * @param enable
     */
    public void enable(boolean enable){
    	// Returning early on an unchanged value keeps repeated calls from registering or
    	// unregistering the receiver a second time.
    	if(isEnable==enable)
    		return;
    	isEnable = enable;
    	if(isEnable){
    		// This reuses the context saved by an earlier init; if init never ran, _context is
    		// null and init returns false without registering anything.
    		init(_context);
    	}else{
    		unInit();
    	}
    }

	/**
	 * 初始化网络监听实例。该方法必须被调用，调用后，可通过instance获取。
	 *
	 * @param context APP上下文
	 * @return true 成功 ，false 失败
	 */
	public boolean init(Context context){
		// Initialization happens once until unInit. A second call while the receiver is registered,
		// or a null context, returns false and leaves the state unchanged.
		if(null != _receiver || null==context){
			Log.w(TAG, "init, invalid arg or context has init. this.context="
					+_context+",context="+context);
			return false;
		}
		Log.i(TAG, "init, context="+context+",_listeners="+(null==_listeners ? 0 : _listeners.size()));
		_context = context;
		// When disabled, only the context is stored: no list and no receiver are created, so
		// registerReceiver returns false until enable(true) runs init again.
		if(!isEnable)
			return true;
		if(null==_listeners)
			_listeners = new LinkedList<Listener>();
	    _receiver = new ConnectivityChangeReceiver();
	    // The status read right after registering becomes the baseline, so a broadcast that
	    // reports the state already known is suppressed by onReceive.
	    _intent = _context.registerReceiver(_receiver, FILTER);
	    _netStatus = getNetworkStatus(_context);
		return true;
	}

    /**
     * 关闭网络监听
     * @return
     */
	public boolean unInit(){
		Log.i(TAG, "unInit, _context="+_context+",_receiver="+_receiver);
		// The list is cleared but kept, so registerReceiver still succeeds after unInit, and
		// _context is kept for a later enable(true).
		if(null!=_context && null!=_receiver)
			_context.unregisterReceiver(_receiver);
		if(null!=_listeners){
			synchronized(_listeners){
				_listeners.clear();
			}
		}
		_intent = null;
		_receiver = null;
		return true;
    }
    
    /**
     * 注册接收者
     * @param receiver
     * @return
     */
	public boolean registerReceiver(Listener receiver){
		Log.v(TAG,"registerReceiver, receiver="+receiver);
		// The list exists only after an init made while enabled, so registrations made before that
		// are refused.
		if(null==_listeners)
			return false;
		synchronized(_listeners){
			_listeners.add(receiver);
		}
		return true;
	}
	
	/**
	 * 反注册接收者
	 * @param receiver
	 * @return
	 */
	public boolean unregisterReceiver(Listener receiver){
		Log.v(TAG,"unregisterReceiver, receiver="+receiver);
		if(null==_listeners)
			return false;
		synchronized(_listeners){
			_listeners.remove(receiver);
		}

		return true;
	}
	
	/**
	 * 网络状态通知用的接口。
	 *
	 */
	public interface Listener {
		/**
		 * 网络变化时发出
		 *
		 * @param netStatus 网络状态
		 */
		void onNetworkChanged(final Status netStatus );
	}
	
	Status _netStatus; 
	Context _context; 
	ConnectivityChangeReceiver _receiver; 
	Intent _intent;
	List<Listener> _listeners;
	private Status getNetworkStatus(Context context){
		if(null==context)
			return Status.Network_Diconnected;
		// The flag is reset on every read, so it reflects only the comparison made in this call.
		_wifiNameChanged = false;
	    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    if(null==manager){
	    	Log.e(TAG, "getNetworkStatus, getSystemService failed.");
	   	 	return Status.Network_Diconnected;
	    }
	    NetworkInfo info = manager.getActiveNetworkInfo();
		if(null==info )
   	 		return Status.Network_Diconnected;
	    	
	    if( !info.isConnected())
	    	return Status.Network_Diconnected;
	    
	    if (ConnectivityManager.TYPE_WIFI == info.getType()) {
	    	// The first Wi-Fi network seen has no earlier name, so it never counts as a name
	    	// change; the name is kept while on mobile or disconnected and compared when Wi-Fi
	    	// returns.
	    	if(null!=_wificurName){
				_wifiNameChanged = !_wificurName.equalsIgnoreCase(info.getExtraInfo());
	    	}
	    	_wificurName = info.getExtraInfo();
	    	return Status.Network_Wifi_Actived;
	    }else if (ConnectivityManager.TYPE_MOBILE == info.getType()) {
	    	return Status.Network_Mobile_Actived;
	    }
	    Log.w(TAG, "getNetworkStatus, type="+info.toString());
	    return Status.Network_Diconnected;
	}
	
	boolean _wifiNameChanged = false; //切换WiFi的名字也要通知
	String _wificurName;
    private static final IntentFilter FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    public class ConnectivityChangeReceiver extends BroadcastReceiver {
    	
        @Override
        public final void onReceive(Context context, Intent intent) {
        	Status curStatus = getNetworkStatus(context);
        	// For example, moving from Wi-Fi "A" to Wi-Fi "B" keeps the status but sets the name
        	// flag, so listeners are told, whereas mobile to mobile is skipped.
        	if(_netStatus==curStatus //网络类型未改变
        			&& !(Status.Network_Wifi_Actived==_netStatus && _wifiNameChanged)  //wifi名字未改变
        			){ 
        		return;
        	}
        	_netStatus=curStatus;
        	
       		// Callbacks run while holding the list lock, over a copy of the list, so a listener may
       		// register or unregister from inside onNetworkChanged.
       		synchronized(_listeners){
	        	for(Listener receiver : new LinkedList<Listener>(_listeners))
	        		receiver.onNetworkChanged(_netStatus);
       		}
        }
    }

}
