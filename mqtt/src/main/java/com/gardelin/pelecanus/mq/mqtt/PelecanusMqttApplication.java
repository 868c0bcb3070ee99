/*
 * Starts Spring Boot with the shared web application class, not this class, as the configuration
 * source that is run.
 */
package com.gardelin.pelecanus.mq.mqtt;

import com.gardelin.pelecanus.common.web.PelecanusWebApplication;

import org.springframework.boot.SpringApplication;
import org.springframework.stereotype.Component;

@Component
public class PelecanusMqttApplication {
	/**
	 * 默认的应用启动类
	 * @param args 参数
	 */
	public static void main(String[] args) {
		SpringApplication.run(PelecanusWebApplication.class, args);
	}
}
