/*
 * Checks both callback forms of RabbitMqTemplate against a running broker. A callback given the
 * Connection and one given a Channel must each get the borrowed pooled connection back into the
 * pool afterwards, whether the callback returns or throws. The channel callback's channel must
 * also be closed once it returns.
 */
package com.quanorio.rabbitmq.client;

import static org.junit.Assert.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class RabbitMqTemplateTest {

	PooledConnectionFactory factory = new PooledConnectionFactory();
	RabbitMqTemplate template = new RabbitMqTemplate(factory);

	@After
	public void closePool() throws Exception {
		factory.getPool().close();
	}

	/**
	 * Zero active and one idle means the single borrowed connection went back to the pool instead
	 * of being closed.
	 */
	private void assertConnectionReturned() {
		assertEquals(0, factory.getPool().getNumActive());
		assertEquals(1, factory.getPool().getNumIdle());
	}

	@Test
	public void connectionCallbackGetsOpenConnectionThatIsReturnedEvenWhenItThrows() throws Exception {
		final boolean[] open = new boolean[1];
		template.execute((Connection connection) -> open[0] = connection.isOpen());
		assertTrue(open[0]);
		assertConnectionReturned();

		final IOException failure = new IOException("callback failed");
		try {
			template.execute((Connection connection) -> {
				throw failure;
			});
			fail();
		} catch (IOException e) {
			// The callback's own exception instance must come through, not a wrapper around it.
			assertSame(failure, e);
		}
		assertConnectionReturned();
	}

	@Test
	public void channelCallbackDeclaresPublishesAndGetsThenChannelIsClosed() throws Exception {
		final Channel[] used = new Channel[1];
		final GetResponse[] got = new GetResponse[1];
		template.execute((Channel channel) -> {
			used[0] = channel;
			// A server-named queue is used, read back with auto-ack and then deleted, so nothing
			// is left on the broker.
			String queue = channel.queueDeclare().getQueue();
			channel.basicPublish("", queue, null, "hello".getBytes("UTF-8"));
			got[0] = channel.basicGet(queue, true);
			channel.queueDelete(queue);
		});
		assertEquals("hello", new String(got[0].getBody(), "UTF-8"));
		assertFalse(used[0].isOpen());
		assertConnectionReturned();
	}
}
