/*
 * Contract for topic-based handlers: watchTopics names the wanted topics, and doHandler receives
 * each message whose topic matches one of them.
 */
package com.gardelin.pelecanus.mq.mqtt.handler;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface MqttMsgHandler {
	/**
	 * 关注的topic,其中 * 表示任意topic
	 * @return 关注的topic列表
	 */
	List<String> watchTopics();

	void doHandler(final String topic, final MqttMessage message);
}
