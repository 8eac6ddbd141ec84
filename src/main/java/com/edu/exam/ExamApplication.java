package com.edu.exam;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the back end; the scan takes in the messaging module com.yh.zq.ons.
 */
@SpringBootApplication(scanBasePackages = {"com.edu.exam", "com.yh.zq.ons"})
public class ExamApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExamApplication.class, args);
    }
}
