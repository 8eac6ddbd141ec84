/*
 * Builds the message clients for the application: one started producer bean for sending and, once
 * the bean is initialised, one started consumer for each listener method. Connection settings come
 * from configuration properties injected into the fields, and each consumer merges them with the
 * values on its method's MQConsumerListener annotation. At startup the scan finds classes marked
 * MQConsumerService and picks their methods marked MQConsumerListener. It hands each method, with
 * its Spring bean, to consumerActive, which subscribes it to its topic and shuts the consumer down
 * when the context closes.
 */
package com.yh.zq.ons;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.env.Environment;

@Configuration
@RefreshScope
public class MQConsumerConfig {

    private static final Logger log = LoggerFactory.getLogger(MQConsumerConfig.class);
    @Value("${rocketmq.console.access.key}")
    private String accessKey;
    @Value("${rocketmq.console.secret.key}")
    private String secretKey;
    @Value("${rocketmq.console.name.srv.address}")
    private String nameSrvAddress;
    /**
     * Kept as strings because they go straight into the client Properties; the defaults are 3
     * reconsume attempts, 5 consumer threads and a timeout of 3.
     */
    @Value("${rocketmq.consumer.max.reconsume.times:3}")
    private String maxReconsumeTimes;
    @Value("${rocketmq.consumer.consume.thread.nums:5}")
    private String consumeThreadNums;
    @Value("${rocketmq.consumer.consume.timeout:3}")
    private String consumeTimeout;
    @Autowired
    private Environment environment;

    @Autowired
    private ApplicationContext applicationContext;
    
    /**
     * The bean is returned already started, with a send timeout of 3000 milliseconds, so callers
     * can send at once.
     */
    @Bean("ExamBusinessProducer")
    public Producer producer() {
        Properties properties = new Properties();
        properties.put("AccessKey", accessKey);
        properties.put("SecretKey", secretKey);
        properties.setProperty("SendMsgTimeoutMillis", "3000");
        properties.put("NAMESRV_ADDR", nameSrvAddress);
        Producer producer = ONSFactory.createProducer(properties);
        // 在发送消息前，必须调用start方法来启动Producer，只需调用一次即可。
        producer.start();
        return producer;
    }

    /**
     * Runs after field injection, so credentials and the context are set before any consumer is
     * built. The lookup by class needs each annotated class to be a Spring bean, and scanning
     * covers only the com.edu.exam package tree.
     */
    @PostConstruct
    private void scan (){
        // 扫描MQ哪些service定义了消费消息的方法（使用注解@MQConsumerService）
        Reflections reflections = new Reflections("com.edu.exam");
        Set<Class<?>> classes = reflections.getTypesAnnotatedWith(MQConsumerService.class);

        // The peek calls do the work, and they run only because the terminal collect drives each
        // stream; removing either collect would register no consumers.
        classes.stream().peek(c -> {
            Method[] methods = c.getDeclaredMethods();

            Arrays.stream(methods)
                    // 如果消息消息的方法进行了消费消息的注解标注，则将它注册到mq服务中
                    .filter(m -> m.isAnnotationPresent(MQConsumerListener.class))
                    .peek(m -> consumerActive(m, applicationContext.getBean(c)))
                    .collect(Collectors.toList());
        }).collect(Collectors.toList());
    }


    /**
     * 把service中的【消费消息的方法】激活
     * @param method 标注了消费消息的方法
     * @param obj 方法对应的service
     */
    private void consumerActive (Method method, Object obj){
        // Properties are filled, a listener that calls the method by reflection is subscribed, the
        // consumer is started, and a close hook shuts it down.
        MQConsumerListener annotation = method.getAnnotation(MQConsumerListener.class);
        Properties properties = new Properties();
        // 加载订阅关系
        String groupId = environment.resolvePlaceholders(annotation.groupId());
        properties.put("GROUP_ID", groupId);

        properties.put("AccessKey", accessKey);
        properties.put("SecretKey", secretKey);
        properties.put("NAMESRV_ADDR", nameSrvAddress);
        // 最大消费次数:超过了就入死信队列
        properties.put("maxReconsumeTimes", maxReconsumeTimes);
        // 消费者线程数
        properties.put("ConsumeThreadNums", consumeThreadNums);
        // 超时时间，默认3
        properties.put("consumeTimeout", consumeTimeout);

        // 集群模式，广播模式默认集群模式
        if (annotation.messageModel() != null) {
            properties.put("MessageModel", annotation.messageModel());
        }
        // 重消费次数。优先取注解上的值
        if (!annotation.reconsumeTimes().isEmpty()) {
            // Overwrites the configured value put earlier: with the default of 3 and
            // reconsumeTimes "5" the consumer gets 5, while the empty default keeps 3.
            properties.put("maxReconsumeTimes", annotation.reconsumeTimes());
        }
        
        String topicId = environment.resolvePlaceholders(annotation.topicId());

        Consumer consumer = ONSFactory.createConsumer(properties);
        // 订阅topic 和 tag
        consumer.subscribe(topicId, "*", (message, consumeContext) -> {
            // The method is invoked with the message as its single argument, so listener methods
            // must take exactly one parameter that accepts the message; its return value is
            // ignored.
            try {
                method.invoke(obj, message);
            } catch (IllegalAccessException e) {
                log.error("message [{}] has IllegalAccessException, reconsume times [{}]", message.getMsgID(), message.getReconsumeTimes());
                return Action.ReconsumeLater;
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever the listener method itself threw;
                // ReconsumeLater asks the broker to redeliver up to the reconsume limit.
                log.error("message [{}] has InvocationTargetException, reconsume times [{}]", message.getMsgID(), message.getReconsumeTimes());
                return Action.ReconsumeLater;
            } catch (Exception e) {
                log.error("message [{}] has Exception, reconsume times [{}]", message.getMsgID(), message.getReconsumeTimes(), e);
                return Action.ReconsumeLater;
            }
            // Only a normal return from the method commits the message.
            return Action.CommitMessage;
        });
        // 启动消费者实例
        consumer.start();
        // Shut the consumer down when the application closes.
        ((ConfigurableApplicationContext) applicationContext).addApplicationListener(event -> {
            // The cast requires a ConfigurableApplicationContext; the listener receives every
            // application event, so the type check limits shutdown to context close.
            if (event instanceof ContextClosedEvent) {
                consumer.shutdown();
            }
        });
    }
}
