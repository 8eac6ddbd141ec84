/*
 * Receives each message that the messaging module delivers for the group and topic named by the
 * exam.mq.group.id and exam.mq.topic.id properties, and logs its ID and body.
 */
package com.edu.exam;

import com.aliyun.openservices.ons.api.Message;
import com.yh.zq.ons.MQConsumerListener;
import com.yh.zq.ons.MQConsumerService;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The README's example: logs each message of the exam topic.
 */
@Service
@MQConsumerService
public class ExamMessageService {

    private static final Logger log = LoggerFactory.getLogger(ExamMessageService.class);

    @MQConsumerListener(groupId = "${exam.mq.group.id}", topicId = "${exam.mq.topic.id}")
    public void onMessage(Message message) {
        // The body is decoded as UTF-8 whatever charset the sender used.
        log.info("consumed message [{}]: {}", message.getMsgID(), new String(message.getBody(), StandardCharsets.UTF_8));
    }
}
