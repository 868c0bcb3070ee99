/*
 * Builds the single Paho MQTT client bean from the bound MqttProperties, gives it the listener as
 * its callback and, only when enabled, connects it with the configured session, timeout,
 * credentials and, for mutual authentication, an SSL socket factory. The socket factory comes from
 * an in-memory key store. That store first holds only the CA certificate for the trust managers
 * and then gains the client key and certificate for the key managers, so the order of those steps
 * decides what is trusted. Files are read as an X.509 certificate and an encrypted PKCS#8 PEM key,
 * which Bouncy Castle decrypts.
 */
package com.gardelin.pelecanus.mq.mqtt.config;

import com.gardelin.pelecanus.mq.mqtt.listener.MqttMessageListener;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqttConfig {

	/**
	 * The listener looks this client up by the bean name "mqttClient". It is connected only when
	 * enabled, so the application also starts without a broker.
	 */
	@Bean
	public MqttClient mqttClient(final MqttProperties properties) throws Exception {
		// Memory persistence keeps in-flight QoS 1 and 2 state only for the life of the process.
		final MqttClient mqttClient = new MqttClient(properties.getBroker(), properties.getMqttClientId(),
				new MemoryPersistence());
		// The callback is set before any connect, so messages and connection loss right after
		// connecting already reach the listener.
		mqttClient.setCallback(new MqttMessageListener());
		if(properties.isEnabled()) {
			final MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(properties.isCleanSession());
			options.setAutomaticReconnect(properties.isAutomaticReconnect());
			options.setConnectionTimeout(properties.getConnectionTimeout());
			options.setKeepAliveInterval(properties.getKeepAliveInterval());
			options.setUserName(properties.getMqttUser());
			// The password must be set whenever the client is enabled, since it is turned into a
			// char array here.
			options.setPassword(properties.getMqttPassword().toCharArray());
			if(properties.isMutualAuthentication()) {
				options.setSocketFactory(sslSocketFactory(properties));
			}
			// The connect blocks; if it fails, the exception leaves this bean method and
			// application startup fails.
			mqttClient.connect(options);
		}
		return mqttClient;
	}

	/**
	 * Trusts the CA certificate at ca-path and presents the client certificate at crt-path with
	 * its private key at key-path, an encrypted PKCS#8 PEM key whose password is ca-password.
	 */
	private SSLSocketFactory sslSocketFactory(final MqttProperties properties) throws Exception {
		final char[] password = properties.getCaPassword().toCharArray();
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null initialises an empty key store, which must happen before any entry is
		// set.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", certificate(properties.getCaPath()));
		// The trust managers take the CA alone: they are made before the key entry is added.
		final TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		keyStore.setKeyEntry("client", privateKey(properties.getKeyPath(), password), password,
				new Certificate[] {certificate(properties.getCrtPath())});
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key entry was stored under ca-password too, so the same array unlocks it here.
		keyManagerFactory.init(keyStore, password);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}

	private Certificate certificate(final String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private PrivateKey privateKey(final String path, final char[] password) throws Exception {
		try (PEMParser parser = new PEMParser(new FileReader(path))) {
			// The cast requires the PEM file's first object to be an encrypted PKCS#8 key; an
			// unencrypted key or any other PEM object ends in a ClassCastException here.
			final PKCS8EncryptedPrivateKeyInfo info = (PKCS8EncryptedPrivateKeyInfo) parser.readObject();
			// openssl encrypts with ciphers such as 3DES whose parameters the JDK cannot read
			return new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
							.build(password)));
		}
	}
}
