/*
 * Defines the integer result codes shared by the SDK classes. 0 means success. Client-side codes
 * are offsets from a base of 1000, and server-side codes are offsets from zero, so they equal
 * their bare numbers. Callers such as FakeVideoCapturer return these values directly from their
 * input methods.
 */
package cn.priladex.avd;

public class ErrorCode {
    public static final int AVD_OK = 0;

    /**
     * Client codes are Err_Base plus a small offset, e.g. Err_Not_Found is 1000 + 11 = 1011. The
     * offsets are not contiguous, so read a code from its constant rather than counting lines.
     */
    public static final int Err_Base = 1000;

    //Global
    public static final int Err_Failure = Err_Base + 1;
    public static final int Err_Not_Initialized = Err_Base + 2;
    public static final int Err_Already_Initialized = Err_Base + 3;
    public static final int Err_Not_Implemented = Err_Base + 4;
    public static final int Err_Null_Pointer = Err_Base + 5;
    public static final int Err_UnExpected = Err_Base + 6;
    public static final int Err_Out_Of_Memory = Err_Base + 7;
    public static final int Err_Invalid_Arg = Err_Base + 8;
    /**
     * FakeVideoCapturer returns this value, 1009, when a frame is fed through the path that does
     * not match its format: raw frames for an H264 capturer, or encoded frames for any other
     * format.
     */
    public static final int Err_Not_Available = Err_Base + 9;
    public static final int Err_Not_Found = Err_Base + 11;
    public static final int Err_TimeOut = Err_Base + 14;
    public static final int Err_Wrong_Status = Err_Base + 15;
    public static final int Err_Network_Failure = Err_Base + 16;
    public static final int Err_No_Token = Err_Base + 17;
    public static final int Err_ImageConvert_Failed = Err_Base + 18;
    public static final int Err_Morebuff_Needed = Err_Base + 19;
    public static final int Err_DeviceOccupied = Err_Base + 20;
    public static final int Err_Operation_Completed = Err_Base + 21;
    public static final int Err_Function_Unauthorized = Err_Base + 25;
    public static final int Err_Cluster_Invalid = Err_Base + 26;
    public static final int Err_McuConnection_Failure = Err_Base + 27;

    public static final int Err_Video_NotSupportResolution = Err_Base + 28;

    //Server
    public static final int Err_Base_Srv = 0;
    /**
     * With Err_Base_Srv at 0, each server code is its literal number, from 401 to 804. That range
     * stays below the client range of 1001 to 1028, so the two groups cannot collide.
     */
    public static final int Err_Unauthorized = Err_Base_Srv + 401;// 缺少 Authorization request header
    public static final int Err_Room_None = Err_Base_Srv + 404;// 房间不存在
    public static final int Err_License_Expired = Err_Base_Srv + 405;// License已过期
    public static final int Err_Service_Unavailable = Err_Base_Srv + 503;// 服务繁忙，请稍后重试
    public static final int Err_Server_TimeOut = Err_Base_Srv + 504; //server service timeout
    public static final int Err_Version_Invalid = Err_Base_Srv + 505;
    public static final int Err_Server_OutofUser = Err_Base_Srv + 506;
    public static final int Err_Room_OutofUser = Err_Base_Srv + 507;
    public static final int Err_License_OutofUser = Err_Base_Srv + 508;
    public static final int Err_RoomId_Invalid = Err_Base_Srv + 601;

    public static final int Err_Auth_Failed = Err_Base_Srv + 602;
    public static final int Err_Database_Error = Err_Base_Srv + 700;

    public static final int Err_Room_OutofVideo = Err_Base_Srv + 800;
    public static final int Err_Room_OutofAudio = Err_Base_Srv + 801;
    public static final int Err_Duplicate_Publish = Err_Base_Srv + 802;
    public static final int Err_Room_ErrToken = Err_Base_Srv + 803;
    public static final int Err_User_DuplicateJoin = Err_Base_Srv + 804;
}
