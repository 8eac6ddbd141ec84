package com.yh.zq.ons;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表示此方法用于消费阿里云MQ的消息
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface MQConsumerListener {

    /**
     * 消费组id。【必须】
     */
    String groupId();

    /**
     * 订阅topic
     */
    String topicId();

    /**
     * 重消费次数。优先取注解上的值
     */
    String reconsumeTimes() default "";

    /**
     * 消息模式：集群模式和广播模式，默认为集群模式
     */
    MessageModel messageModel() default MessageModel.CLUSTERING;

}
