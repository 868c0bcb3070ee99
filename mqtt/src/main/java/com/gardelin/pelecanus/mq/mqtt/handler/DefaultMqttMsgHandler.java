/*
 * Fallback handler registered as a Spring component; it watches only the topic "default" and logs
 * each message at debug level without further processing.
 */
package com.gardelin.pelecanus.mq.mqtt.handler;

import com.google.common.collect.Lists;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultMqttMsgHandler implements MqttMsgHandler {

	private static final Logger log = LoggerFactory.getLogger(DefaultMqttMsgHandler.class);

	@Override
	public List<String> watchTopics() {
		// The listener also tests entries as regular expressions, so this matches only the literal
		// topic default, ignoring case.
		return Lists.newArrayList("default");
	}

	@Override
	public void doHandler(final String topic, final MqttMessage message) {
		log.debug("recived msg from topic :{} , massage : {}", topic, message.toString());
	}
}
