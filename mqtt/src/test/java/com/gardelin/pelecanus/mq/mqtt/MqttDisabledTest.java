/*
 * Starts the application with MQTT disabled and checks that the client bean exists but is not
 * connected, and that unsubscribing then returns without throwing.
 */
package com.gardelin.pelecanus.mq.mqtt;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gardelin.pelecanus.common.utils.SpringContextHolder;
import com.gardelin.pelecanus.mq.mqtt.service.MqttSubscribeService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class MqttDisabledTest {

	@Test
	void startsWithoutConnectingAndUnsubscribeDoesNothing() throws Exception {
		// Port 0 lets the web server take any free port, so this start cannot clash with other
		// servers on the machine.
		PelecanusMqttApplication.main(new String[] {"--server.port=0", "--pelecans.mqtt.enabled=false"});
		final ApplicationContext context = SpringContextHolder.getApplicationContext();
		assertFalse(context.getBean(MqttClient.class).isConnected());
		// While disconnected, unsubscribing logs instead of failing in the client.
		context.getBean(MqttSubscribeService.class).unSubscribe("pelecanus/watched");
	}
}
