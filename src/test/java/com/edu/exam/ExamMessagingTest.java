/*
 * Runs the whole application against the local RocketMQ broker, which is started once before all
 * tests with the test topics and both failing groups' retry topics, and checks what TestListeners
 * records; the properties bind the plain listener to test-topic and set a default of one retry.
 */
package com.edu.exam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ons.OnsStandIn;
import org.apache.rocketmq.broker.BrokerController;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = {"rocketmq.consumer.max.reconsume.times=1", "test.group=GID_test",
        "test.topic=test-topic", "logging.level.RocketmqWaterMark=warn"})
class ExamMessagingTest {

    static BrokerController broker;

    @Autowired
    Producer producer;

    @BeforeAll
    static void startStandIn() throws Exception {
        broker = OnsStandIn.start("test-topic", "failing-topic", "own-retries-topic",
                "%RETRY%GID_failing", "%RETRY%GID_own_retries");
    }

    @Test
    void sentMessageIsConsumedOnceByItsListener() throws Exception {
        String id = producer.send(new Message("test-topic", "tag", "hello".getBytes())).getMessageId();
        // Waits up to 30 s for the delivery, then expects no second one within 3 s, showing it
        // arrived only once.
        assertEquals(id, TestListeners.received.poll(30, TimeUnit.SECONDS).getMsgID());
        assertNull(TestListeners.received.poll(3, TimeUnit.SECONDS));
    }

    @Test
    void failingMessageIsRedeliveredUpToItsRetryCountThenDeadLettered() throws Exception {
        producer.send(new Message("failing-topic", "tag", "boom".getBytes()));
        producer.send(new Message("own-retries-topic", "tag", "boom".getBytes()));
        awaitDeadLetter("GID_failing");
        awaitDeadLetter("GID_own_retries");
        // A default of one retry gives reconsume counts 0 then 1, while the listener's own limit
        // of 2 gives 0, 1, 2; the dead-letter waits above ensure every attempt has been recorded
        // first.
        assertEquals(List.of(0, 1), TestListeners.configuredRetries);
        assertEquals(List.of(0, 1, 2), TestListeners.ownRetries);
    }

    private static void awaitDeadLetter(String group) throws InterruptedException {
        // Polls every 100 ms, up to 600 times (about 60 s), until queue 0 of the group's
        // dead-letter topic holds a message; on timeout it simply returns and the assertions fail.
        for (int i = 0; i < 600 && broker.getMessageStore().getMaxOffsetInQueue("%DLQ%" + group, 0) < 1; i++) {
            Thread.sleep(100);
        }
    }
}
