/*
 * Keeps a user id, display name and user data fixed at construction; RoomManager joins a room with
 * one built from the user id as both id and name and with empty data.
 */
package cn.priladex.avd;

/**
 * A participant: user id, display name and the user's own data.
 */
public class User {
	private String userId;
	private String userName;
	private String userData;

	public User(String userId, String userName, String userData) {
		this.userId = userId;
		this.userName = userName;
		this.userData = userData;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserData() {
		return userData;
	}

	public String toString() {
		return "User:id=" + userId + ",name=" + userName + ",data=" + userData;
	}
}
