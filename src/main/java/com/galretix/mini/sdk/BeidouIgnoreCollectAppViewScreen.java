package com.galretix.mini.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义页面忽略 SDK 全局采集 App 页面浏览事件但保留其他页面采集 App 页面浏览事件。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BeidouIgnoreCollectAppViewScreen {
}
