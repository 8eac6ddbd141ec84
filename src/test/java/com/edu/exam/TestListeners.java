/*
 * Holds three listeners for ExamMessagingTest, found by the messaging module's scan: one queues
 * each message it is given, and two always throw, so their messages are redelivered and finally
 * dead-lettered. Thread-safe static collections hold the results, since consumer threads write
 * them while the test thread reads.
 */
package com.edu.exam;

import com.aliyun.openservices.ons.api.Message;
import com.yh.zq.ons.MQConsumerListener;
import com.yh.zq.ons.MQConsumerService;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Service;

/**
 * Listeners of ExamMessagingTest; they record what they are given.
 */
@Service
@MQConsumerService
public class TestListeners {

    static final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    static final List<Integer> configuredRetries = new CopyOnWriteArrayList<>();
    static final List<Integer> ownRetries = new CopyOnWriteArrayList<>();

    @MQConsumerListener(groupId = "${test.group}", topicId = "${test.topic}")
    public void consume(Message message) {
        received.add(message);
    }

    @MQConsumerListener(groupId = "GID_failing", topicId = "failing-topic")
    public void failWithConfiguredRetries(Message message) {
        configuredRetries.add(message.getReconsumeTimes());
        throw new IllegalStateException("always fails");
    }

    /**
     * The reconsumeTimes given here overrides the default of one retry set in the test properties,
     * so three attempts are expected.
     */
    @MQConsumerListener(groupId = "GID_own_retries", topicId = "own-retries-topic", reconsumeTimes = "2")
    public void failWithOwnRetries(Message message) {
        ownRetries.add(message.getReconsumeTimes());
        throw new IllegalStateException("always fails");
    }
}
