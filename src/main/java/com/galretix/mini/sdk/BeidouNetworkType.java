/*
 * Network types as distinct bit flags that can be combined; TYPE_ALL (0xFF) sets all eight low
 * bits, covering each flag.
 */
package com.galretix.mini.sdk;

/**
 * 网络类型
 */

public interface BeidouNetworkType {

    int TYPE_NONE = 0;
    int TYPE_2G = 1;
    int TYPE_3G = 1 << 1;
    int TYPE_4G = 1 << 2;
    int TYPE_WIFI = 1 << 3;
    int TYPE_5G = 1 << 4;
    int TYPE_ALL = 0xFF;

}
