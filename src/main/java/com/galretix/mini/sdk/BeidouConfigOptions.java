/*
 * Holds the SDK's start-up settings. The server URL is fixed in the constructor, and each setter
 * returns the same object so calls chain.
 */
package com.galretix.mini.sdk;

/**
 * SDK 初始化配置
 */
public class BeidouConfigOptions {

    // 数据接收地址
    String mServerUrl;
    // 两次上报的最大时间间隔（毫秒）
    int mPushDataIntervalTime = 15 * 1000;
    // 缓存达到该条数时立即上报
    int mPushQueueSize = 100;
    // 是否打印日志
    boolean mLogEnabled = false;

    /**
     * Only the URL is required; the interval (15000 ms), the queue size (100) and logging (off)
     * keep their defaults unless a setter changes them.
     */
    public BeidouConfigOptions(String serverUrl) {
        this.mServerUrl = serverUrl;
    }

    public BeidouConfigOptions setPushDataIntervalTime(int pushDataIntervalTime) {
        this.mPushDataIntervalTime = pushDataIntervalTime;
        return this;
    }

    public BeidouConfigOptions setPushQueueSize(int pushQueueSize) {
        this.mPushQueueSize = pushQueueSize;
        return this;
    }

    public BeidouConfigOptions enableLog(boolean enableLog) {
        this.mLogEnabled = enableLog;
        return this;
    }
}
