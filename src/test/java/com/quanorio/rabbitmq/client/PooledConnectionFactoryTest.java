/*
 * Exercises PooledConnectionFactory against a running broker reached with default settings.
 * Closing a handed-out PooledConnection returns it to a pool instead of closing it, and
 * realCloseConnection really closes it. The tests also cover how maxIdle, testOnBorrow and maxConn
 * change what newConnection hands out, and how a cluster address list is parsed and tried. Each
 * test gets a fresh factory, and closePool closes its pool afterwards so no connection outlives
 * the test.
 */
package com.quanorio.rabbitmq.client;

import static org.junit.Assert.*;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

public class PooledConnectionFactoryTest {

	PooledConnectionFactory factory = new PooledConnectionFactory();

	@After
	public void closePool() throws Exception {
		factory.getPool().close();
	}

	@Test
	public void closeKeepsConnectionOpenForReuseAndClosedOneIsNotHandedOut() throws Exception {
		Connection connection = factory.newConnection();
		assertTrue(connection instanceof PooledConnection);
		connection.close();
		assertTrue(connection.isOpen());
		// The idle wrapper itself is handed out again, not a new wrapper around the same
		// connection.
		assertSame(connection, factory.newConnection());

		((PooledConnection) connection).getConnection().close();
		// The wrapper's inner connection is already closed, so the factory must skip it and hand
		// out a different, open one.
		connection.close();
		Connection next = factory.newConnection();
		assertNotSame(connection, next);
		assertTrue(next.isOpen());
		next.close();
	}

	@Test
	public void realCloseConnectionClosesPooledAndPlainConnections() throws Exception {
		Connection pooled = factory.newConnection();
		PooledConnectionFactory.realCloseConnection(pooled);
		assertFalse(pooled.isOpen());
		// Really closing also frees the connection's active slot, so the count drops to zero.
		assertEquals(0, factory.getPool().getNumActive());

		// Closing with a timeout or aborting also frees the connection's place in the pool.
		factory.newConnection().close(1000);
		factory.newConnection().abort();
		assertEquals(0, factory.getPool().getNumActive());

		// realCloseConnection also accepts a plain connection that never came from the pool.
		Connection plain = new ConnectionFactory().newConnection();
		PooledConnectionFactory.realCloseConnection(plain);
		assertFalse(plain.isOpen());
	}

	@Test
	public void poolSettingsChangeBehaviour() throws Exception {
		// With no idle slots, a returned connection has nowhere to wait, so close really closes
		// it.
		factory.setMaxIdle(0);
		Connection connection = factory.newConnection();
		connection.close();
		assertFalse(connection.isOpen());

		factory.setMaxIdle(1);
		// With borrow testing off, a dead wrapper is handed out again unchecked, as the assertSame
		// below shows.
		factory.setTestOnBorrow(false);
		connection = factory.newConnection();
		((PooledConnection) connection).getConnection().close();
		connection.close();
		assertSame(connection, factory.newConnection());

		// One connection is still borrowed, so a second newConnection must block until the 500 ms
		// timeout; returning the first unblocks it and it receives that same wrapper.
		factory.setMaxConn(1);
		FutureTask<Connection> second = new FutureTask<Connection>(factory::newConnection);
		new Thread(second).start();
		try {
			second.get(500, TimeUnit.MILLISECONDS);
			fail("the second connection is handed out beyond maxConn");
		} catch (TimeoutException expected) {
		}
		connection.close();
		assertSame(connection, second.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void clusterAddressIsTriedInTurn() throws Exception {
		// The first cluster entry, port 1, is expected to fail, so the factory moves on to the
		// default AMQP port.
		factory.setPort(1);
		factory.setClusterAddress("localhost:1,localhost:" + ConnectionFactory.DEFAULT_AMQP_PORT);
		Connection connection = factory.newConnection();
		assertEquals(ConnectionFactory.DEFAULT_AMQP_PORT, connection.getPort());
		connection.close();

		// An entry without ":port" fails on indexing, and a non-numeric port fails on parsing.
		try {
			factory.setClusterAddress("localhost");
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			factory.setClusterAddress("localhost:port");
			fail();
		} catch (NumberFormatException expected) {
		}
	}
}
