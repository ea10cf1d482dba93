package cn.priladex.avd;

import android.util.Log;

/**
 * 角色.权限操作类
 *
 */
public class RolePrivilege {
	/**
	 * Privilege bits are grouped by byte: chat 0–1, audio 4–5, video 8–11, screen 16, room 24–31.
	 * Because 1<<31 is the int sign bit, privilege_room_grantprivilege is negative, so test flags
	 * with hasFlag rather than numeric comparison.
	 */
	private static final String TAG = "RolePrivilege";

	/************************************************************************/
	/* 权限枚举                                                               */
	/************************************************************************/

	/** 发布公聊消息 */
	public static final int privilege_chat_publicsmessage = 1<<0;
	/** 发布私聊消息 */
	public static final int privilege_chat_privatemessage = 1<<1;

	/** 打开本地麦克风 */
	public static final int privilege_audio_openmicrophone =1<<4;
	/** 打开远程麦克风 */
	public static final int privilege_audio_openremotemicrophone= 1<<5;	 

	/** 浏览远程摄像头 */
	public static final int privilege_video_subscriblecamera= 1<<8;
	/** 打开本地摄像头 */
	public static final int privilege_video_publishcamera = 1<<9;
	/** 打开远程摄像头 */
	public static final int privilege_video_publishremotecamera = 1<<10;
	/** 调整摄像头的采集.发布模式 */
	public static final int privilege_video_setpublishcapbility = 1<<11;

	/** 发布屏幕	 */
	public static final int privilege_screen_publishscreen = 1<<16;

	/** 更新房间应用数据 */
	public static final int privilege_room_updateappdata = 1<<24;
	/** 关闭房间 */
	public static final int privilege_room_closeroom = 1<<25;
	/** 修改房间状态值 */
	public static final int privilege_room_updateroomstatus = 1<<26;
	/** 踢人 */
	public static final int privilege_room_kickoutuser = 1<<27;
	/** 分配角色 */
	public static final int privilege_room_grantrole = 1<<28;
	/** 修改角色权限 */
	public static final int privilege_room_updateroleprivilege = 1<<29;
	/** 指定权限。（保留。不适合应用设置）*/
	public static final int privilege_room_grantprivilege =1<<31;
	
	/************************************************************************/
	/* 权限相关                                                                     */
	/************************************************************************/
	/**
	 * 获取设置给定权限（编码后）
	 * @param privilege 权限（或其他值）
	 * @param value 要设置的对应值（bool时为1.0的意思）
	 * @return 设置后的值
	 */
	public static int setFlag(int privilege, int value){
		// This is a plain OR, so the argument order does not matter. For example, setFlag(1<<0,
		// 1<<1) returns 3.
		return value | privilege;
	}

	/**
	 * 清除给定权限位（编码后）
	 * @param privilege 权限（或其他值）
	 * @param value 要清除的对应位（bool时可不管此值）
	 * @return 清除后的值
	 */
	public static int clearFlag(int privilege, int value){
		// Unlike setFlag, order matters here: the bits of value are removed from privilege. For
		// example, clearFlag(3, 1) returns 2.
		return privilege & (~value);
	}
	
	/**
	 * 判断权限是否存在（编码后）.
	 * @param privilege 权限值（或其他值）
	 * @param value 大到小顺序依次判断时，当前要判断的对应位（bool时可不管此值）
	 * @return true, have permission,  false, no permission
	 */
	public static boolean hasFlag(int privilege, int value){
		// Returns true if any bit of value is set. For example, hasFlag(1, 3) is true, so test a
		// combined mask bit by bit.
		return 0 != (privilege & value);
	}
	
	
	private String role;
	
	/**
	 * 设置创建房间时默认用户拥有的角色
	 * @param  role 设置默认角色
	 * @return  等于ErrorCodeOK 成功
	 */
	public int setDefaultRole(String role){
		Log.i(TAG,"setDefaultRole,role:"+role);
		return nativesetDefaultRole(role);
	}
	
	/**
	 * 获取创建房间时默认用户拥有的角色
	 * @return  默认创建房间时用户拥有的角色
	 */
	public String getDefaultRole(){
		return nativegetDefaultRole();
	}
	
	/**
	 * 创建或者更新指定角色的权限
	 * @param role 角色
	 * @param privileges　采用权限按位运算结果
	 * @return  等于ErrorCodeOK 成功
	 */
	public int updateRolePrivileges(String role, int privileges){
		Log.i(TAG,"updateRolePrivileges,role:"+role+",privileges:"+privileges);
		// privileges is a bitwise OR of the constants above.
		return nativesetRolePrivilege(role,privileges);
	}
	
	/**
	 * 获取指定角色的权限
	 * @param role　角色
	 * @return  指定角色的权限，为本类权限位的组合
	 */
	public int getRolePrivileges(String role){
		return nativegetRolePrivilege(role);
	}
	
	/**
	 * 创建或者更新指定用户的角色。
	 * @param  userId 用户id
	 * @param  role 　角色
	 * @return  等于ErrorCodeOK 成功
	 */
	public int updateUserRole(String userId, String role){
		Log.i(TAG,"updateUserRole,userId:"+userId+",role:"+role);
		return nativeupdateUserRole(userId,role);
		
	}
	
	/**
	 * 创建或者更新用户完全权限。
	 * @param  userId 用户id
	 * @param  privileges 　权限
	 * @return  等于ErrorCodeOK 成功
	 */
	public int updateUserPrivileges(String userId, int privileges){
		Log.i(TAG,"updateUserRole,userId:"+userId+",privileges:"+privileges);
		return nativeupdateUserPrivileges(userId,privileges);
		
	}
	
	/**
	 * 判断角色类型。
	 * @param  role 判断的角色
	 * @return  true 为该角色, false 不是
	 */
	public boolean isRole(String role){
		// Null-safe equality: two nulls count as the same role.
		return null == this.role ? null == role : this.role.equals(role);
	}

	/**
	 * 判断是否拥有指定权限。
	 * @return  true 有权限, false 无权限
	 */
	public boolean hasPrivilege(int privilege){
		// This tests the privileges field of this object.
		return hasFlag(privileges,privilege);
	}

	/**
	 * 角色或权限变化的回调接口。
	 *
	 */
	public interface Listener {
		/**
		 * 用户拥有的角色通知事件
		 * @param userId 用户id
		 * @param role 通知用户新角色
		 * @return
		 */
		void onUserRoleNotify(final String userId, final String role);
		
		/**
		 * 用户拥有的特殊权限通知事件
		 * @param userId 用户id
		 * @param privileges 通知用户新权限
		 * @return
		 */
		void onUserPrivilegesNotify(final String userId, final int privileges);
		
		/**
		 * 角色拥有的权限通知事件
		 * @param role 角色
		 * @param privileges 通知角色新权限
		 * @return
		 */
		void onRolePrivilegesNotify(final String role, final int privileges);
	}

	private int privileges;
	
	private native int nativesetDefaultRole(String role);	
	private native String nativegetDefaultRole();
	private native int nativesetRolePrivilege(String role, int privileges);

	private native int nativegetRolePrivilege(String role);
	private native int nativeupdateUserRole(String userId, String role);
	private native int nativeupdateUserPrivileges(String userId, int privileges);
}
