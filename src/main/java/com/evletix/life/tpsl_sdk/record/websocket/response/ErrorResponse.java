/*
 * An immutable value that WebSocketManager.send hands to SimpleListener.onSendDataError, carrying
 * the unsent text back with a reason code.
 */
package com.evletix.life.tpsl_sdk.record.websocket.response;

/**
 * 发送失败的描述：失败的数据、原因码和说明。
 */
public class ErrorResponse {

    /** 连接未建立或已断开 */
    public static final int ERROR_NO_CONNECT = 1;
    /** 底层发送被拒绝（队列已满或正在关闭） */
    public static final int ERROR_SEND_REJECTED = 2;

    private final int errorCode;
    private final String description;
    private final String requestData;

    public ErrorResponse(int errorCode, String description, String requestData) {
        this.errorCode = errorCode;
        this.description = description;
        this.requestData = requestData;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    public String getRequestData() {
        return requestData;
    }

    @Override
    public String toString() {
        // requestData is left out, so logging this object does not print the message body.
        return "ErrorResponse{errorCode=" + errorCode + ", description='" + description + "'}";
    }
}
