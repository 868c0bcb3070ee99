/*
 * Wraps the injected MqttClient to subscribe, unsubscribe and publish, defaulting to QoS 2 and
 * non-retained messages. subscribe reconnects a disconnected client before subscribing, while
 * unSubscribe only logs and returns; both return silently on a null client. The publish overloads
 * call the client directly with no null or connection check.
 */
package com.gardelin.pelecanus.mq.mqtt.service;

import javax.inject.Inject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MqttSubscribeService {

	private static final Logger log = LoggerFactory.getLogger(MqttSubscribeService.class);

	@Inject
	MqttClient mqttClient;

	/**
	 * 默认QOS级别
	 */
	private static final int DEFAULT_QOS = 2;

	public void subscribe(final String topic, final int qos) throws MqttException {
		if(mqttClient == null) {
			log.error("MqttClient is null ! ");
			return;
		} else if(!mqttClient.isConnected()) {
			log.info("client.isConnected");
			// A reconnect failure propagates to the caller as MqttException, so the subscribe
			// below is skipped.
			mqttClient.reconnect();
		}
		mqttClient.subscribe(topic,qos);
	}

	public void subscribe(final String topic) throws MqttException {
		subscribe(topic,DEFAULT_QOS);
	}

	public void unSubscribe(final String topic) throws MqttException {
		if(mqttClient == null) {
			log.error("MqttClient is null ! ");
			return;
		} else if(!mqttClient.isConnected()) {
			log.error("MqttClient is not conneted ! ");
			// 未连接时不重连,直接返回
			return;
		}
		mqttClient.unsubscribe(topic);
	}

	public void publish(final String topic, final byte[] payload, final int qos, final boolean retained)
			throws MqttPersistenceException, MqttException {
		mqttClient.publish(topic, payload, qos, retained);
	}

	public void publish(final String topic, final byte[] payload, final int qos)
			throws MqttPersistenceException, MqttException {
		mqttClient.publish(topic, payload, qos, false);
	}

	public void publish(final String topic, final byte[] payload)
			throws MqttPersistenceException, MqttException {
		mqttClient.publish(topic, payload, DEFAULT_QOS, false);
	}

	public void publish(final String topic, final MqttMessage message)
			throws MqttPersistenceException, MqttException {
		// This overload takes QoS and the retained flag from the message itself rather than from
		// the defaults.
		mqttClient.publish(topic, message);
	}

}
