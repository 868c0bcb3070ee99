/*
 * Holds MQTT connection settings that Spring Boot binds from keys under the pelecans.mqtt prefix,
 * and each field keeps its initializer as the default when its key is absent. The binder calls the
 * setters, and whatever code builds the client reads the getters. The class does no validation, so
 * empty paths or an empty broker pass through unchanged.
 */
package com.gardelin.pelecanus.mq.mqtt.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = MqttProperties.PREFIX)
public class MqttProperties {
	/**
	 * Binding prefix; with relaxed binding a key such as pelecans.mqtt.keep-alive-interval maps to
	 * keepAliveInterval.
	 */
	public static final String PREFIX = "pelecans.mqtt";

	/**
	 * Client identifier; it stays "default" unless configured, so two instances without this key
	 * would share the same id.
	 */
	private String mqttClientId = "default";

	/**
	 * Flag exposed through isEnabled; nothing in this class acts on it.
	 */
	private boolean enabled = true;

	/**
	 * 是否启用双向验证
	 */
	private boolean mutualAuthentication = false;

	/**
	 * 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
	 */
	private boolean cleanSession = true;

	private boolean automaticReconnect = true;

	/**
	 * 设置连接超时
	 */
	private int connectionTimeout = 10;
	/**
	 * 设置会话心跳时间
	 */
	private int keepAliveInterval = 20;

	/**
	 * Certificate file locations and the CA password are empty by default, and nothing here checks
	 * that they are set when mutualAuthentication is true.
	 */
	private String caPath = "";

	private String crtPath = "";

	private String keyPath = "";

	private String caPassword = "";

	/**
	 * Broker address, empty by default, with no fallback address in this class.
	 */
	private String broker = "";

	/**
	 * User name and password used whenever configuration does not override them.
	 */
	private String mqttUser = "admin";

	private String mqttPassword = "public";

	public void setMqttClientId(final String mqttClientId) {
		this.mqttClientId = mqttClientId;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public void setMutualAuthentication(final boolean mutualAuthentication) {
		this.mutualAuthentication = mutualAuthentication;
	}

	public void setCleanSession(final boolean cleanSession) {
		this.cleanSession = cleanSession;
	}

	public void setAutomaticReconnect(final boolean automaticReconnect) {
		this.automaticReconnect = automaticReconnect;
	}

	public void setConnectionTimeout(final int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setKeepAliveInterval(final int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public void setCaPath(final String caPath) {
		this.caPath = caPath;
	}

	public void setCrtPath(final String crtPath) {
		this.crtPath = crtPath;
	}

	public void setKeyPath(final String keyPath) {
		this.keyPath = keyPath;
	}

	public void setCaPassword(final String caPassword) {
		this.caPassword = caPassword;
	}

	public void setBroker(final String broker) {
		this.broker = broker;
	}

	public void setMqttUser(final String mqttUser) {
		this.mqttUser = mqttUser;
	}

	public void setMqttPassword(final String mqttPassword) {
		this.mqttPassword = mqttPassword;
	}

	public String getMqttClientId() {
		return mqttClientId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMutualAuthentication() {
		return mutualAuthentication;
	}

	public boolean isCleanSession() {
		return cleanSession;
	}

	public boolean isAutomaticReconnect() {
		return automaticReconnect;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public String getCaPath() {
		return caPath;
	}

	public String getCrtPath() {
		return crtPath;
	}

	public String getKeyPath() {
		return keyPath;
	}

	public String getCaPassword() {
		return caPassword;
	}

	public String getBroker() {
		return broker;
	}

	public String getMqttUser() {
		return mqttUser;
	}

	public String getMqttPassword() {
		return mqttPassword;
	}
}
