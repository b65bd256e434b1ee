package com.quanorio.rabbitmq.client;

import com.rabbitmq.client.Channel;

import java.util.concurrent.CountDownLatch;

/**
 * Example: publishes each command-line argument as a message to amq.direct and prints each one
 * as a listener receives it.
 */
public class RabbitMqExample {

	public static void main(final String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: RabbitMqExample message...");
			return;
		}
		PooledConnectionFactory factory = new PooledConnectionFactory();
		RabbitMqTemplate template = new RabbitMqTemplate(factory);
		final CountDownLatch pending = new CountDownLatch(args.length);
		final RabbitMqMessageListener listener = new RabbitMqMessageListener("amq.direct", "example.queue", "example") {
			@Override
			public void handleMessage(byte[] body) throws Exception {
				System.out.println("received: " + new String(body, "UTF-8"));
				pending.countDown();
				if (pending.getCount() == 0)
					setStop(true);
			}
		};
		listener.setRabbitMqTemplate(template);
		Thread thread = new Thread(listener::startListening);
		thread.start();

		template.execute((Channel channel) -> {
			// Declared and bound here too, so that no message is published before the queue exists.
			channel.queueDeclare("example.queue", true, false, false, null);
			channel.queueBind("example.queue", "amq.direct", "example");
			for (String message : args)
				channel.basicPublish("amq.direct", "example", null, message.getBytes("UTF-8"));
		});
		thread.join();
		factory.getPool().close();
	}
}
