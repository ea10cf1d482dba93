/*
 * Chat module of a room that sends public and private messages and reads message history by
 * calling native methods, returning their result codes or lists unchanged. Incoming messages reach
 * the app in two hops. Native code is given an SDKListener through nativeCreateListener, and
 * SDKListener wraps each event in an android.os.Message for listenerHandler. That Handler's
 * handleMessage then calls the app's Listener on the Handler's own thread. The constructor calls
 * setListener(null) so the native listener and Handler exist from the start, and later setListener
 * calls only swap the app callback.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.util.Log;

import java.util.List;

/***
 * 聊天模块
 *
 */
public class MChat extends Module
{
	private static final String TAG = "MChat";
	
	/**
	 * Native handle from nativeCreateListener. A value of 0 means none exists, which makes
	 * setListener create one and dispose skip the free.
	 */
	private long nativeListener = 0;
	/**
	 * Callback supplied by the app. It may be null, and handleMessage then drops every event.
	 */
	private Listener listener4cb = null;
	/**
	 * Built once by initHandler_main and not replaced afterwards. SDKListener drops events while
	 * this is still null.
	 */
	private Handler listenerHandler = null;
	/**
	 * Object handed to native code in place of the app's callback. It is created lazily in
	 * initHandler and reused if a native listener is created again after dispose.
	 */
	private SDKListener listener4native = null;
	
    public static MChat getChat(Room room)
    {
        // The cast throws ClassCastException if the room holds another Module class under
        // Type.chat.
        return (MChat)room.getModule(Type.chat);
    }

    protected MChat(Room room)
    {
        super(room, Type.chat, room.nativegetMChat());
        Log.d(TAG, "MChat, nativeChat:"+nativeobj);
        // Registers the native listener at once with no app callback. Events that arrive before
        // the app calls setListener are received, then discarded in handleMessage.
        setListener(null);
    }
    
    protected void dispose()
    {
    	// Frees only a handle that was created. Zeroing it afterwards makes a second dispose skip
    	// the free and lets a later setListener build a fresh native listener.
    	if (0 != this.nativeListener){
    		nativeFreeListener(this.nativeListener);
    	}
    	this.nativeListener = 0;
        this.nativeobj = 0;
    }
    
    /**
     * 消息事件通知接口
     * @param listener 回调对象
     * @return 始终返回true
     */
    public boolean setListener(Listener listener){
    	Log.d(TAG, "setListener, listener:"+listener
    			+",listener4native="+listener4native
    			+",listenerHandler="+listenerHandler);
    	// The callback is swapped on every call, even when the native listener already exists.
    	// handleMessage reads this field per event, so the change applies to messages handled
    	// afterwards.
    	this.listener4cb = listener;
    	// initHandler must run before nativeCreateListener so that listener4native is non-null
    	// when it is passed to native code.
    	if (0 == this.nativeListener){
    		initHandler();
    		this.nativeListener = nativeCreateListener(this.listener4native);
    		Log.d(TAG, "setListener, Create nativelistener:"+this.nativeListener);
    	}
    	Log.v(TAG, "setListener, out:");
    	return true;
    }
    
    /**
     * 发送公共消息
     * @param message 发送公共消息内容
     * @return 执行结果码
     */
    public int sendPublicMessage(String message){
    	Log.d(TAG, "MChat, sendPublicMessage, message:"+message);
    	return nativesendPublicMessage(message);
    }
    
    /**
     * 发送私有消息
     * @param message 私有消息内容
     * @param toId  私有消息接收者id
     * @return 执行结果码
     */
    public int sendPrivateMessage(String message, String toId){
    	Log.d(TAG, "MChat, sendPrivateMessage, message:"+message+",toId:"+toId);
    	return nativesendPrivateMessage(message, toId);
    }
    
    /**
     * 获取公共消息历史记录
     * @param timeorder true表示按时间升序排序，false表示降序(最新的在队头)
     * @param begindex 消息索引起始值 最新的消息索引为0
     * @param count 返回记录个数
     * @return MChat.Message对象数据，不存在消息记录返回null
     */
    public List<Message> getPublicHistoryMessage(boolean timeorder, int begindex, int count){
    	Log.d(TAG, "MChat, getPublicHistoryMessage, begindex:"+begindex+",ncount:"+count);
    	// Arguments pass through unchecked. For example, timeorder=false, begindex=0, count=10
    	// asks for the ten newest messages, newest first.
    	return nativegetPublicHistoryMessage(timeorder, begindex, count);
    }
    
    /**
     * 获取私有消息历史记录
     * @param toId 消息发起者id
     * @param timeorder true表示按时间升序排序，false表示降序(最新的在队头)
     * @param begindex 消息索引起始值 最新的消息索引为0
     * @param count 返回记录个数
     * @return MChat.Message对象数据，不存在消息记录返回null
     */
    public List<Message> getPrivateHistoryMessage(String toId, boolean timeorder, int begindex, int count){
    	Log.d(TAG, "MChat, getPrivateHistoryMessage, begindex:"+begindex+",ncount:"+count);
    	return nativegetPrivateHistoryMessage(toId, timeorder, begindex, count);
    }
    
    /**
     * 聊天消息类
     */
    static public class Message{
    	/**
    	 * Values are stored as given with no checks, so any field may be null.
    	 */
    	protected Message(int timestamp, String fromId, String fromName,
    			String message) {
    		this.timestamp = timestamp;
    		this.fromId = fromId;
    		this.fromName = fromName;
    		this.message = message;
    	}

    	/**
    	 * 获取消息时间戳
    	 * @return 时间戳
    	 */
    	public int getTimeStamp(){
    		return timestamp;
    	}
    	
    	/**
    	 * 获取消息来源Id
    	 * @return 来源Id
    	 */
    	public String getFromId(){
    		return fromId;
    	}
    	
    	/**
    	 * 获取消息来源名称
    	 * @return 来源名称
    	 */
    	public String getFromName(){
    		return fromName;
    	}
    	
    	/**
    	 * 获取消息内容
    	 * @return 消息内容
    	 */
    	public String getMessage(){
    		return message;
    	}
    	
    	/**
    	 * The only mutator. The same instance travels through msg.obj to the app listener, so text
    	 * replaced there is seen by every holder of the object.
    	 */
    	public void setMessage(String message){
    		this.message = message;
    	}
    	
    	/**
    	 * 获取消息描述
    	 * @return 消息描述
    	 */
    	@Override public String toString(){
    		// Leaves out fromName and shows only timestamp, sender id and text.
    		return "Message: ts="+timestamp+",from="+fromId+",msg="+message;
    	}
    	
    	private int timestamp;
    	private String fromId, fromName;
    	private String message;
    }
    
    /**
     * 聊天监听器接口
     */
    public static interface Listener{
    	/**
    	 * 接收到广播消息回调通知
    	 * @param message 消息数据
    	 * @return None
    	 */
    	void onPublicMessage(Message message);
    	
    	/**
    	 * 及时消息回调通知
    	 * @param message 消息数据
    	 * @return None
    	 */
    	void onPrivateMessage(Message message);
    }
    
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listener);
    private native int nativesendPublicMessage(String message);
    private native int nativesendPrivateMessage(String message, String toId);
    private native List<Message> nativegetPublicHistoryMessage(boolean timeorder, int begindex, int count);
    private native List<Message> nativegetPrivateHistoryMessage(String toId, boolean timeorder, int begindex, int count);

    /**
     * Ensures listener4native exists, then builds listenerHandler only if it is missing. The early
     * return keeps a second call from replacing the Handler. Always returns true.
     */
    private boolean initHandler(){
    	if (null == this.listener4native){
    		this.listener4native = new SDKListener();
    	}
    	if (null != this.listenerHandler){
    		return true;
    	}
    	// A no-argument Handler binds to the Looper of the thread that constructs it. Construction
    	// is therefore run through the engine's loop thread, and app callbacks execute on
    	// whichever thread runs it.
    	AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override public void run() {
				MChat.this.initHandler_main();
			}
		});
    	return true;
    }
    
    private boolean initHandler_main(){
		// new Handler() throws if the current thread has no Looper, so this must run only on a
		// thread that has one.
		this.listenerHandler = new Handler(){
			@Override public void handleMessage(android.os.Message msg) {
				Log.v(TAG, "handleMessage, msg:"+msg.toString());
				
				// With no app callback the event is discarded, though super.handleMessage still
				// runs.
				if (null == MChat.this.listener4cb){
					super.handleMessage(msg);
					return;
				}
				
    			// The what codes are the ones set in SDKListener, and obj carries the chat Message
    			// object unchanged. Unknown codes fall to default and are ignored.
    			switch (msg.what) {
				case MChat.msg_onPublicMessage:
		    			MChat.this.listener4cb.onPublicMessage((Message)msg.obj);
	    			break;
				case MChat.msg_onPrivateMessage:
		    			MChat.this.listener4cb.onPrivateMessage((Message)msg.obj);
	    			break;
				default:
					break;
    			}
				super.handleMessage(msg);
			}
		};
		return true;
    }
    
    /**
     * Re-posts each native event onto listenerHandler's thread instead of calling the app
     * directly. An event that arrives before the Handler exists is silently lost.
     */
    private class SDKListener implements MChat.Listener{
    	@Override public void onPublicMessage(Message message) {
    		if (null == MChat.this.listenerHandler){
    			return;
    		}
    		// Message.obtain takes a pooled Message whose target is the Handler and whose obj is
    		// the chat message. sendMessage queues it for handleMessage.
    		android.os.Message msg = android.os.Message.obtain(
    				MChat.this.listenerHandler, MChat.msg_onPublicMessage, message);
    		MChat.this.listenerHandler.sendMessage(msg);
		}

		@Override public void onPrivateMessage(Message message) {
			if (null == MChat.this.listenerHandler){
    			return;
    		}
    		android.os.Message msg = android.os.Message.obtain(
    				MChat.this.listenerHandler, MChat.msg_onPrivateMessage, message);
    		MChat.this.listenerHandler.sendMessage(msg);
		}
    }
    
    /**
     * Codes shared by SDKListener and handleMessage. They must stay distinct within this class.
     */
    private static final int msg_onPublicMessage = 1;
    private static final int msg_onPrivateMessage = 2;
}
