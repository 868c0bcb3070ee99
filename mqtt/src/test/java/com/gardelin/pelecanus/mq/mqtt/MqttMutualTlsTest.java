/*
 * Starts the application against a TLS broker with a client certificate and checks that one
 * message makes the round trip through the service.
 */
package com.gardelin.pelecanus.mq.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardelin.pelecanus.common.utils.SpringContextHolder;
import com.gardelin.pelecanus.mq.mqtt.service.MqttSubscribeService;

import org.junit.jupiter.api.Test;

/**
 * Runs against the broker's listener on localhost:8883, which requires a client certificate; the
 * test command makes the certificates in the folder MQTT_CERTS names.
 */
class MqttMutualTlsTest {

	@Test
	void connectsWithItsCertificateAndRoundTrips() throws Exception {
		final String certs = System.getenv("MQTT_CERTS");
		// A client id of its own keeps the broker from dropping the pelecanus-test client of the
		// other test class; ca-password also unlocks client.key.
		PelecanusMqttApplication.main(new String[] {"--server.port=0", "--pelecans.mqtt.mqtt-client-id=pelecanus-tls-test",
				"--pelecans.mqtt.broker=ssl://localhost:8883", "--pelecans.mqtt.mutual-authentication=true",
				"--pelecans.mqtt.ca-path=" + certs + "/ca.crt", "--pelecans.mqtt.crt-path=" + certs + "/client.crt",
				"--pelecans.mqtt.key-path=" + certs + "/client.key", "--pelecans.mqtt.ca-password=changeit"});
		final MqttSubscribeService service = SpringContextHolder.getApplicationContext().getBean(MqttSubscribeService.class);
		service.subscribe("pelecanus/watched");
		service.publish("pelecanus/watched", "over tls".getBytes());
		// The result comes through the other test class's handler queue; without a message, poll
		// returns null after five seconds and the test fails.
		assertTrue(PelecanusMqttApplicationTest.received.poll(5, SECONDS).startsWith("pelecanus/watched over tls"));
	}
}
