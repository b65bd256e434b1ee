package com.quanorio.rabbitmq.client;

import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 连接包装，可以回收连接到连接池
 * <br>
 *
 */
public class PooledConnection implements Connection {
	/**
	 * Wraps one raw connection. close() hands this wrapper back to the factory's pool instead of
	 * ending the broker connection.
	 */
	private Log log = LogFactory.getLog(this.getClass());

	// refrence to ConnectionFactory
	private PooledConnectionFactory factory;
    // rabbitMQ 原生链接实例
	private Connection connection;
	private boolean invalidated;

	/**
	 * The factory supplies the pool that close() returns this wrapper to.
	 */
	public PooledConnection(PooledConnectionFactory factory, Connection connection) {
		this.factory = factory;
		this.connection = connection;
	}

	public PooledConnectionFactory getFactory() {
		return factory;
	}
	// 获取rabbitMQ 原生链接实例
	protected Connection getConnection() {
		return this.connection;
	}

	//传递具体实现类链接实例
	public void abort() {
		// The abort overloads act on the raw connection directly, then free this wrapper's place in
		// the pool instead of returning it.
		this.getConnection().abort();
		invalidate();
	}

	public void abort(int timeout) {
		this.getConnection().abort(timeout);
		invalidate();
	}

	public void abort(int closeCode, String closeMessage) {
		this.getConnection().abort(closeCode, closeMessage);
		invalidate();
	}

	public void abort(int closeCode, String closeMessage, int timeout) {
		this.getConnection().abort(closeCode, closeMessage, timeout);
		invalidate();
	}

	// 回收连接到连接池
	public void close() throws IOException {
		// Returns this wrapper, not the raw connection, so the broker connection stays open for
		// reuse. A failed return is only logged, so callers never get an exception here.
		try {
			factory.getPool().returnObject(this);
		} catch (Exception e) {
		    log.error("close", e);
		}
	}

	public void close(int timeout) throws IOException {
		// The close overloads that take arguments close the raw connection, then free this
		// wrapper's place in the pool instead of returning it.
		this.getConnection().close(timeout);
		invalidate();
	}

	public void close(int closeCode, String closeMessage) throws IOException {
		this.getConnection().close(closeCode, closeMessage);
		invalidate();
	}

	public void close(int closeCode, String closeMessage, int timeout) throws IOException {
		this.getConnection().close(closeCode, closeMessage, timeout);
		invalidate();
	}

	// Frees this wrapper's place in the pool once its raw connection is closed, only once per
	// wrapper. The pool frees it even though destroyObject then fails on the closed connection.
	synchronized void invalidate() {
		if (invalidated)
			return;
		invalidated = true;
		try {
			factory.getPool().invalidateObject(this);
		} catch (Exception ignore) {
		}
	}

	public Channel createChannel() throws IOException {
		return this.getConnection().createChannel();
	}

	public Channel createChannel(int channelNumber) throws IOException {
		return this.getConnection().createChannel(channelNumber);
	}

	public int getChannelMax() {
		return this.getConnection().getChannelMax();
	}

	public Map<String, Object> getClientProperties() {
		return this.getConnection().getClientProperties();
	}

	public int getFrameMax() {
		return this.getConnection().getFrameMax();
	}

	public int getHeartbeat() {
		return this.getConnection().getHeartbeat();
	}

	public int getPort() {
		return this.getConnection().getPort();
	}

	public Map<String, Object> getServerProperties() {
		return this.getConnection().getServerProperties();
	}

	public void addShutdownListener(ShutdownListener listener) {
		this.getConnection().addShutdownListener(listener);
	}

	public ShutdownSignalException getCloseReason() {
		return this.getConnection().getCloseReason();
	}

	public boolean isOpen() {
		// Reports the raw connection's state. The factory's validateObject relies on this on
		// borrow.
		return this.getConnection().isOpen();
	}

	public void notifyListeners() {
		this.getConnection().notifyListeners();
	}

	public void removeShutdownListener(ShutdownListener listener) {
		this.getConnection().removeShutdownListener(listener);
	}

	public InetAddress getAddress() {
		return this.getConnection().getAddress();
	}

	public void addBlockedListener(BlockedListener listener) {
		this.getConnection().addBlockedListener(listener);
		
	}

	public void clearBlockedListeners() {
		this.getConnection().clearBlockedListeners();
		
	}

	public ExceptionHandler getExceptionHandler() {
		return this.getConnection().getExceptionHandler();
	}

	public boolean removeBlockedListener(BlockedListener listener) {
		return this.getConnection().removeBlockedListener(listener);
	}

}
