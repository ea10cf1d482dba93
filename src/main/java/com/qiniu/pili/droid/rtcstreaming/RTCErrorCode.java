/*
 * Defines the result codes of the RTC streaming library as plain int constants with no behaviour;
 * callers compare a received code against these values. Zero marks success, and every other
 * constant is an error. The values fall into bands. The bands 401 to 508, 601 and 602, 700, and
 * 800 to 804 describe room, license, token and server conditions. The band 1001 to 1028 describes
 * failures of local operations such as initialization, memory, devices and the network. The band
 * 2001 to 2011 covers general, room-join, camera and authentication request errors, as well as
 * URL, JSON and IO errors.
 */
package com.qiniu.pili.droid.rtcstreaming;

/**
 * The codes are ints rather than an enum, so nothing checks that a value passed around is one of
 * them. The numbering has gaps: there is no constant for 1010, 1012, 1013 or 1022 to 1024. A code
 * should therefore be matched by its constant rather than by testing a numeric range. Some values
 * share numbers with HTTP status codes, but each one means what its own comment says; for example,
 * 405 here is an expired license. All values are distinct, so a switch over them has no clashing
 * cases.
 */
public class RTCErrorCode {
    /**
     * 操作成功
     */
    public static final int SUCCESS = 0;

    /**
     * 未授权
     */
    public static final int ERROR_UNAUTHORIZED = 401;

    /**
     *  房间未找到
     */
    public static final int ERROR_ROOM_NOT_FOUND = 404;

    /**
     * license授权已过期
     */
    public static final int ERROR_LICENSE_EXPIRED = 405;

    /**
     * 服务不可用
     */
    public static final int ERROR_SERVICE_UNAVAILABLE = 503;

    /**
     * 服务超时
     */
    public static final int ERROR_SERVER_TIMEOUT = 504;

    /**
     *版本号无法识别
     */
    public static final int ERROR_VERSION_INVALID = 505;

    /**
     * 该server用户数达到上限
     */
    public static final int ERROR_SERVER_OUT_OF_USER = 506;

    /**
     *每个房间里的用户数超限
     */
    public static final int ERROR_ROOM_OUT_OF_USER = 507;

    /**
     *当前license允许的用户数达到上限
     */
    public static final int ERROR_LICENSE_OUT_OF_USER = 508;

    /**
     * 房间号非法
     */
    public static final int ERROR_ROOMID_INVALID = 601;

    /**
     * 服务端认证失败
     */
    public static final int ERROR_SERVER_AUTH_FAILED = 602;

    /**
     * 数据库错误
     */
    public static final int ERROR_DATABASE_ERROR = 700;

    /**
     * 房间内发布视频数超限
     */
    public static final int ERROR_ROOM_OUT_OF_VIDEO = 800;

    /**
     * 房间内发布音频数超限
     */
    public static final int ERROR_ROOM_OUT_OF_AUDIO = 801;

    /**
     * 重复发布
     */
    public static final int ERROR_DUPLICATE_PUBLISH = 802;

    /**
     * 房间token错误
     */
    public static final int ERROR_ROOM_TOKEN = 803;

    /**
     * 用户重复进入房间
     */
    public static final int ERROR_USER_DUPLICATE_JOIN = 804;

    /**
     * 操作失败
     */
    public static final int ERROR_FAILURE = 1001;

    /**
     * 未初始化
     */
    public static final int ERROR_NOT_INITIALIZED = 1002;

    /**
     * 已经初始化
     */
    public static final int ERROR_ALREADY_INITIALIZED = 1003;

    /**
     * 未实现
     */
    public static final int ERROR_NOT_IMPLEMENTED = 1004;

    /**
     * 空指针
     */
    public static final int ERROR_NULL_POINTER = 1005;

    /**
     * 意外错误
     */
    public static final int ERROR_UNEXPECTED = 1006;

    /**
     * 内存不足
     */
    public static final int ERROR_OUT_OF_MEMORY = 1007;

    /**
     * 无效的算法
     */
    public static final int ERROR_INVALID_ALG = 1008;

    /**
     * 不可用
     */
    public static final int ERROR_NOT_AVAILABLE = 1009;

    /**
     * 未找到
     */
    public static final int ERROR_NOT_FOUND = 1011;

    /**
     * 超时
     */
    public static final int ERROR_TIMEOUT = 1014;

    /**
     * 状态错误
     */
    public static final int ERROR_WRONG_STATUS = 1015;

    /**
     * 网络错误
     */
    public static final int ERROR_NETWORK_FAILURE = 1016;

    /**
     * 没有token
     */
    public static final int ERROR_NO_TOKEN = 1017;

    /**
     * 图像转换失败
     */
    public static final int ERROR_IMAGE_CONVERT_FAILED = 1018;

    /**
     * 需要更多缓冲区
     */
    public static final int ERROR_MORE_BUFFER_NEEDED = 1019;

    /**
     * 设备被占用
     */
    public static final int ERROR_DEVICE_OCCUPIED = 1020;

    /**
     * 操作已经完成
     */
    public static final int ERROR_OPERATION_COMPLETED = 1021;

    /**
     * 未经授权的功能操作
     */
    public static final int ERROR_FUNCTION_UNAUTHORIZED = 1025;

    /**
     * cluster地址无效
     */
    public static final int ERROR_CLUSTER_INVALID = 1026;

    /**
     * 连接mcu失败
     */
    public static final int ERROR_MCU_CONNECTION_FAILED = 1027;

    /**
     * 分辨率不支持
     */
    public static final int ERROR_RESOLUTION_NOT_SUPPORTED = 1028;

    /**
     * 未知错误
     */
    public static final int ERROR_UNKNOWN = 2001;

    /**
     * 未加入房间
     */
    public static final int ERROR_NOT_JOIN_ROOM = 2002;

    /**
     * 相机未准备好
     */
    public static final int ERROR_CAMERA_NOT_READY = 2003;

    /**
     * 鉴权时dns解析失败
     */
    public static final int ERROR_AUTH_DNSLOOKUP_FAILED = 2004;

    /**
     * 连接auth服务器失败
     */
    public static final int ERROR_AUTH_CONNECT_FAILED = 2005;

    /**
     * 鉴权请求参数错误
     */
    public static final int ERROR_AUTH_HTTP_BAD_REQUEST = 2006;

    /**
     * 鉴权未授权
     */
    public static final int ERROR_AUTH_HTTP_UNAUTHORIZED = 2007;

    /**
     * 鉴权资源未找到
     */
    public static final int ERROR_AUTH_HTTP_NOT_FOUND = 2008;

    /**
     * url格式错误
     */
    public static final int ERROR_MALFORMEDURL_EXCEPTION = 2009;

    /**
     * json解析出错
     */
    public static final int ERROR_JSON_EXCEPTION = 2010;

    /**
     * IO错误
     */
    public static final int ERROR_IO_EXCEPTION = 2011;
}
