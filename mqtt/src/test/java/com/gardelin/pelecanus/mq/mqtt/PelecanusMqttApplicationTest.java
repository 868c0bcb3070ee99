/*
 * Starts the real application once for the class, then drives it through MqttSubscribeService and
 * a separate peer client on the same broker. A handler component records each message it handles
 * in a shared queue, which tests poll with a timeout. Captured console output, in a
 * thread-and-message pattern, shows what the default handler did. Tests share the started
 * application, its client and the queue, so an entry left unconsumed by one test can be seen by
 * the next.
 */
package com.gardelin.pelecanus.mq.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardelin.pelecanus.common.utils.SpringContextHolder;
import com.gardelin.pelecanus.mq.mqtt.handler.MqttMsgHandler;
import com.gardelin.pelecanus.mq.mqtt.service.MqttSubscribeService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Runs the MQTT jobs against the broker on localhost:1883, with the application started as its
 * main starts it.
 */
@ExtendWith(OutputCaptureExtension.class)
class PelecanusMqttApplicationTest {

	/**
	 * What the watching handler got: topic, payload and the thread it ran on.
	 */
	static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@Component
	static class WatchingHandler implements MqttMsgHandler {
		@Override
		public List<String> watchTopics() {
			// The first topic differs from the subscribed one only in case, and the second is a
			// regular expression that matches pelecanus/pattern/12.
			return List.of("Pelecanus/Watched", "pelecanus/pattern/\\d+");
		}

		@Override
		public void doHandler(final String topic, final MqttMessage message) {
			// The message's text form is its payload, so an entry reads like pelecanus/watched
			// matched followed by the handling thread's name.
			received.add(topic + " " + message + " " + Thread.currentThread().getName());
		}
	}

	static MqttClient mqttClient;

	static MqttSubscribeService service;

	static MqttClient peer;

	@BeforeAll
	static void start() throws Exception {
		// Automatic reconnect is off, so only the listener can reconnect the client.
		PelecanusMqttApplication.main(new String[] {"--server.port=0", "--pelecans.mqtt.mqtt-client-id=pelecanus-test",
				"--pelecans.mqtt.automatic-reconnect=false", "--logging.level.com.gardelin=debug",
				"--logging.pattern.console=%t %m%n"});
		final ApplicationContext context = SpringContextHolder.getApplicationContext();
		mqttClient = context.getBean(MqttClient.class);
		service = context.getBean(MqttSubscribeService.class);
		// The peer needs a different client id, since the broker drops an existing connection when
		// another connects with the same id.
		peer = new MqttClient("tcp://localhost:1883", "pelecanus-test-peer", new MemoryPersistence());
		peer.connect();
	}

	static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		// Checks up to 50 times at 100 ms apart, about five seconds, then asserts the condition
		// one last time so that a timeout fails the test.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void startConnectsWithTheClientIdGiven() {
		assertTrue(mqttClient.isConnected());
		assertEquals("pelecanus-test", mqttClient.getClientId());
	}

	@Test
	void dispatchesToMatchingHandlersElseToTheDefaultOne(final CapturedOutput output) throws Exception {
		service.subscribe("pelecanus/watched");
		service.subscribe("pelecanus/pattern/+");
		// A topic with an unclosed parenthesis is no valid regular expression.
		service.subscribe("pelecanus/(unwatched", 1);
		peer.publish("pelecanus/watched", "matched".getBytes(), 1, false);
		peer.publish("pelecanus/pattern/12", "pattern".getBytes(), 1, false);
		peer.publish("pelecanus/(unwatched", "fallback".getBytes(), 1, false);
		// Matching handlers (equal but for case, or matching the watched pattern) run off the delivering thread.
		final String handled = received.poll(5, SECONDS) + received.poll(5, SECONDS);
		assertTrue(handled.contains("pelecanus/watched matched ") && handled.contains("pelecanus/pattern/12 pattern ")
				&& !handled.contains("MQTT Call"), handled);
		// The fallback runs on the delivering thread, and only for the message that no handler matched; a
		// topic that is no valid pattern reaches it too.
		waitFor(() -> output.toString().contains(
				"MQTT Call: pelecanus-test recived msg from topic :pelecanus/(unwatched , massage : fallback"));
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// occurrences: one fallback gives two pieces and 1.
		assertEquals(1, output.toString().split("used defaultMqttMsgHandler!", -1).length - 1);
	}

	@Test
	void unsubscribedTopicStopsArriving() throws Exception {
		service.subscribe("pelecanus/watched");
		peer.publish("pelecanus/watched", "before".getBytes(), 1, false);
		assertTrue(received.poll(5, SECONDS).startsWith("pelecanus/watched before"));
		service.unSubscribe("pelecanus/watched");
		peer.publish("pelecanus/watched", "after".getBytes(), 1, false);
		// Poll returns null when nothing arrives within one second, which is what the test
		// expects.
		assertNull(received.poll(1, SECONDS));
	}

	@Test
	void publishDeliversPayloadQosAndRetainedFlag() throws Exception {
		final Map<String, String> delivered = new ConcurrentHashMap<>();
		// Published before the subscription, so it arrives only because it is retained.
		service.publish("pelecanus/publish/retained", "a".getBytes(), 1, true);
		peer.subscribe("pelecanus/publish/#", 2,
				(topic, message) -> delivered.put(topic, message + " " + message.getQos() + " " + message.isRetained()));
		service.publish("pelecanus/publish/qos", "b".getBytes(), 0);
		service.publish("pelecanus/publish/default", "c".getBytes());
		final MqttMessage message = new MqttMessage("d".getBytes());
		message.setQos(1);
		service.publish("pelecanus/publish/message", message);
		waitFor(() -> delivered.size() == 4);
		// Live deliveries carry retained false; since the peer subscribed at QoS 2, each delivered
		// QoS is the one published, so c shows that publishing without a QoS uses 2.
		assertEquals(Map.of("pelecanus/publish/retained", "a 1 true", "pelecanus/publish/qos", "b 0 false",
				"pelecanus/publish/default", "c 2 false", "pelecanus/publish/message", "d 1 false"), delivered);
	}

	@Test
	void reconnectsWhenTheBrokerDropsTheConnection() throws Exception {
		// The broker drops the application's client for this one with the same id; once the
		// listener has reconnected it, the broker drops this one in turn.
		final MqttClient intruder = new MqttClient("tcp://localhost:1883", "pelecanus-test", new MemoryPersistence());
		intruder.connect();
		// waitFor gives the listener about five seconds to reconnect and the broker to drop the
		// intruder.
		waitFor(() -> !intruder.isConnected() && mqttClient.isConnected());
	}
}
