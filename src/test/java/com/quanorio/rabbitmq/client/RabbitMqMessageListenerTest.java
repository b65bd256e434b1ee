/*
 * Runs RabbitMqMessageListener subclasses on daemon threads against a running broker. Before each
 * test a per-test queue is declared and bound to amq.direct with its own name as routing key.
 * After each test it is deleted and the pool is closed. The Listener subclass puts each body on a
 * blocking queue and can be set to fail a chosen number of times. It also wraps each connection it
 * is given so that every channel it creates is recorded and its close reason checked. Tests
 * publish through the template, start the listener and read bodies in order. Stopping takes
 * setting the flag and then publishing one more message.
 */
package com.quanorio.rabbitmq.client;

import static org.junit.Assert.*;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RabbitMqMessageListenerTest {

	static final String EXCHANGE = "amq.direct";

	/**
	 * nanoTime makes each test's queue distinct, so messages left by another test never reach this
	 * one.
	 */
	final String queue = "listener-test-" + System.nanoTime();
	PooledConnectionFactory factory = new PooledConnectionFactory();
	RabbitMqTemplate template = new RabbitMqTemplate(factory);

	class Listener extends RabbitMqMessageListener {
		final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
		final AtomicInteger failures = new AtomicInteger();
		final List<Channel> channels = new CopyOnWriteArrayList<Channel>();
		volatile Connection connection;

		Listener(String queueName) {
			// The routing key equals the queue name, matching the binding made in declareQueue.
			super(EXCHANGE, queueName, queueName);
		}

		Listener(boolean autoAck) {
			super(EXCHANGE, queue, queue, autoAck, true, false, false);
		}

		@Override
		public void handleMessage(byte[] body) throws Exception {
			bodies.add(new String(body, "UTF-8"));
			Thread.sleep(50); // handling takes a moment, as it does in use
			// The counter is read and then lowered, so failures set to 1 throws on the first call,
			// which reads 1. Later calls read 0 or less and pass.
			if (failures.getAndDecrement() > 0)
				throw new Exception("handling failed");
		}

		@Override
		public void listenNextMessage(Connection connection) throws IOException {
			this.connection = connection;
			super.listenNextMessage(new PooledConnection(factory, connection) {
				@Override
				public Channel createChannel() throws IOException {
					Channel channel = super.createChannel();
					channels.add(channel);
					return channel;
				}
			});
		}

		String next() throws InterruptedException {
			// Returns null after 10 seconds without a message, so a missing delivery fails an
			// assertion instead of hanging the test.
			return bodies.poll(10, TimeUnit.SECONDS);
		}
	}

	@Before
	public void declareQueue() throws IOException {
		// The listener's own flags, so that messages published before it starts are kept.
		template.execute((Channel channel) -> {
			channel.queueDeclare(queue, true, false, false, null);
			channel.queueBind(queue, EXCHANGE, queue);
		});
	}

	@After
	public void deleteQueue() throws Exception {
		template.execute((Channel channel) -> channel.queueDelete(queue));
		factory.getPool().close();
	}

	private void publish(final String... bodies) throws IOException {
		template.execute((Channel channel) -> {
			for (String body : bodies)
				channel.basicPublish(EXCHANGE, queue, null, body.getBytes("UTF-8"));
		});
	}

	private AMQP.Queue.DeclareOk queueState() throws IOException {
		// A one-slot array carries the result out of the lambda, which can only capture
		// effectively final locals.
		final AMQP.Queue.DeclareOk[] state = new AMQP.Queue.DeclareOk[1];
		template.execute((Channel channel) -> state[0] = channel.queueDeclarePassive(queue));
		return state[0];
	}

	private Thread start(Listener listener) {
		listener.setRabbitMqTemplate(template);
		Thread thread = new Thread(listener::startListening);
		// Daemon, so a listener that never stops cannot keep the JVM alive after the test run.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void awaitConsumer() throws Exception {
		// Polls up to 100 times, 100 ms apart, until the broker reports a consumer. After about 10
		// seconds it returns without failing.
		for (int i = 0; i < 100 && queueState().getConsumerCount() == 0; i++)
			Thread.sleep(100);
	}

	/** Stop takes effect after the current wait, so a message is published after it. */
	private void stop(Listener listener, Thread thread) throws Exception {
		listener.setStop(true);
		publish("stop");
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	private void assertEachHandledOnceInOrder(Listener listener) throws Exception {
		publish("1", "2", "3");
		Thread thread = start(listener);
		assertEquals("1", listener.next());
		assertEquals("2", listener.next());
		assertEquals("3", listener.next());
		// No fourth delivery within 500 ms and an empty queue together show that each message was
		// handled and acked exactly once.
		assertNull(listener.bodies.poll(500, TimeUnit.MILLISECONDS));
		assertEquals(0, queueState().getMessageCount());
		stop(listener, thread);
		// A wrong or second ack makes the broker close the channel.
		for (Channel channel : listener.channels)
			assertTrue(channel.getCloseReason().getMessage(), channel.getCloseReason().isInitiatedByApplication());
	}

	@Test
	public void queuedMessagesAreHandledOnceInOrderAndAcked() throws Exception {
		// -1 marks "not yet recorded", so only the ready count seen while the first message is
		// handled is kept.
		final int[] readyWhileFirstIsHandled = {-1};
		assertEachHandledOnceInOrder(new Listener(queue) {
			@Override
			public void handleMessage(byte[] body) throws Exception {
				if (readyWhileFirstIsHandled[0] < 0)
					readyWhileFirstIsHandled[0] = queueState().getMessageCount();
				super.handleMessage(body);
			}
		});
		// The others wait in the queue instead of being pushed to the consumer and requeued.
		assertEquals(2, readyWhileFirstIsHandled[0]);
	}

	@Test
	public void autoAckHandlesEachMessageOnce() throws Exception {
		assertEachHandledOnceInOrder(new Listener(true));
	}

	@Test
	public void failedMessageIsRedelivered() throws Exception {
		Listener listener = new Listener(queue);
		// The first handling throws, so the same message must arrive a second time.
		listener.failures.set(1);
		publish("m");
		Thread thread = start(listener);
		assertEquals("m", listener.next());
		assertEquals("m", listener.next());
		stop(listener, thread);
	}

	@Test
	public void listenerReconnectsWhenItsConnectionIsClosed() throws Exception {
		Listener listener = new Listener(queue);
		Thread thread = start(listener);
		awaitConsumer();
		// Lost as when the broker closes it, then really closed: each frees its place in the pool.
		((PooledConnection) listener.connection).getConnection().close();
		// Waits until the listener consumes again on a new connection before that one is closed
		// too.
		awaitConsumer();
		PooledConnectionFactory.realCloseConnection(listener.connection);
		publish("after");
		assertEquals("after", listener.next());
		// After both losses, exactly one connection is still borrowed from the pool.
		assertEquals(1, factory.getPool().getNumActive());
		stop(listener, thread);
	}

	@Test
	public void stopEndsListeningOnceTheNextMessageIsHandled() throws Exception {
		Listener listener = new Listener(queue);
		Thread thread = start(listener);
		awaitConsumer();
		stop(listener, thread);
		// The extra message published by stop is still handled before listening ends.
		assertEquals("stop", listener.next());
	}

	/**
	 * The timeout fails the test if startListening, with no template set, does not return by
	 * itself.
	 */
	@Test(timeout = 5000)
	public void withoutTemplateNothingIsDeclared() throws Exception {
		String undeclared = queue + ".none";
		new Listener(undeclared).startListening();
		try {
			// A passive declare of a queue that does not exist throws IOException, which is the
			// expected outcome here.
			template.execute((Channel channel) -> channel.queueDeclarePassive(undeclared));
			fail("the queue was declared");
		} catch (IOException expected) {
		}
	}
}
