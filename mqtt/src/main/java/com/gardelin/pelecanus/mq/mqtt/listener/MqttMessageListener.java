/*
 * Paho callback that sends each incoming message to every MqttMsgHandler bean in the Spring
 * context whose watched topics match, running each matching handler asynchronously. When no
 * handler matches, it runs the defaultMqttMsgHandler bean synchronously instead. On connection
 * loss it looks up the mqttClient bean and reconnects; delivery and connect events are only
 * logged.
 */
package com.gardelin.pelecanus.mq.mqtt.listener;

import com.gardelin.pelecanus.common.utils.SpringContextHolder;
import com.gardelin.pelecanus.mq.mqtt.handler.MqttMsgHandler;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMessageListener implements MqttCallbackExtended {

	private static final Logger log = LoggerFactory.getLogger(MqttMessageListener.class);

	/**
	 * Returns true if any entry matches, and a null or empty list never matches; the "*" test runs
	 * first, so that entry is never compiled as a regex, where it would be invalid.
	 */
	private boolean watchTopic(final List<String> watchedTopics, final String topic) {
		// Each watched entry is used as the regex and the arriving topic as the input; "*" matches
		// any topic, and equality ignores case.
		if(CollectionUtils.isNotEmpty(watchedTopics) && watchedTopics.stream().filter(e -> e.equals("*")
				|| Pattern.matches(e, topic)
				|| topic.equalsIgnoreCase(e)).count() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * 当接收到消息时触发,分发给关注该topic的处理器
	 */
	@Override
	public void messageArrived(final String topic, final MqttMessage message) throws Exception {
		// Handlers are fetched on every message, and the default handler is one of them, so a
		// message on topic default runs it asynchronously here and leaves usedDefault false.
		Collection<MqttMsgHandler> handlers = SpringContextHolder.getApplicationContext()
				.getBeansOfType(MqttMsgHandler.class).values();
		boolean usedDefault = true;
		if(CollectionUtils.isNotEmpty(handlers)) {
			for (final MqttMsgHandler mqttMsgHandler : handlers) {
				if (watchTopic(mqttMsgHandler.watchTopics(), topic)) {
					usedDefault = false;
					// runAsync uses the common ForkJoin pool, so matching handlers run
					// concurrently in no fixed order, and their exceptions do not reach Paho.
					CompletableFuture.runAsync(() -> mqttMsgHandler.doHandler(topic, message));
				}
			}
		}
		if(usedDefault) {
			MqttMsgHandler handler = (MqttMsgHandler) SpringContextHolder.getBean("defaultMqttMsgHandler");
			log.info("used defaultMqttMsgHandler!");
			handler.doHandler(topic,message);
		}
	}

	/**
	 * 失去连接时调用
	 */
	@Override
	public void connectionLost(final Throwable cause) {
		log.error("connectionLost:", cause);
		try {
			final MqttClient mqttClient = (MqttClient) SpringContextHolder.getBean("mqttClient");
			if (mqttClient != null) {
				mqttClient.reconnect();
			}
		} catch (MqttException e) {
			log.error("reconnect !", e);
		}
	}

	/**
	 * 消息送达时触发
	 */
	@Override
	public void deliveryComplete(final IMqttDeliveryToken token) {
		if(log.isDebugEnabled()) {
			log.debug("token : {}", token.isComplete());
		}
	}

	@Override
	public void connectComplete(final boolean reconnect, final String serverURI) {
		log.info("reconnect: {} serverURI : {}", reconnect, serverURI);
	}
}
