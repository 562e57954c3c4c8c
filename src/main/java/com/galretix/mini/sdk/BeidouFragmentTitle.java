package com.galretix.mini.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于自定义 SDK 采集 Fragment 页面浏览事件中事件属性 title 的值。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BeidouFragmentTitle {
    /**
     * The default is an empty string when the annotation gives no title.
     */
    String title() default "";
}
