/*
 * Marks a class for the startup scan as holding message-consuming methods annotated with
 * MQConsumerListener.
 */
package com.yh.zq.ons;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解含义：声明此service中包含处理来自MQ消息的方法
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
public @interface MQConsumerService {

    // The scan checks only that the annotation is present; this value is not read there.
    String value() default "";
}
