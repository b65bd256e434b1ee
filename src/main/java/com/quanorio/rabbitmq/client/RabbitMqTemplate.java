package com.quanorio.rabbitmq.client;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RabbitMQ模板
 * <p>
 * 
 */
public class RabbitMqTemplate {
	
	Log log = LogFactory.getLog(getClass());
	ConnectionFactory connectionFactory;

	public RabbitMqTemplate(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Gets a connection per call and closes it afterwards. With PooledConnectionFactory that close
	 * returns it to the pool, and a connection lost under the callback frees its place there. Close
	 * errors are ignored so that the callback's exception propagates.
	 */
	public void execute(ConnectionCallback callback) throws IOException {
		Connection connection = null;
		try {
			connection = connectionFactory.newConnection();
			callback.doInConnection(connection);
		} finally {
			try {
				if (connection != null && connection.isOpen())
					connection.close();
				else if (connection instanceof PooledConnection)
					((PooledConnection) connection).invalidate();
			} catch (IOException ignore) {
			}
		}
	}

	public void execute(ChannelCallback callback) throws IOException {
		Connection connection = null;
		try {
			connection = connectionFactory.newConnection();
			Channel channel = null;
			try {
				channel = connection.createChannel();
				callback.doInChannel(channel);
			} finally {
				// The channel is closed before the connection is released.
				if (channel != null && channel.isOpen())
					channel.close();
			}
		} finally {
			try {
				if (connection != null && connection.isOpen())
					connection.close();
				else if (connection instanceof PooledConnection)
					((PooledConnection) connection).invalidate();
			} catch (IOException ignore) {
			}
		}
	}
	
	public static interface ConnectionCallback{
		void doInConnection(Connection connection) throws IOException;		
	}
	
	public static interface ChannelCallback{
		void doInChannel(Channel channel) throws IOException;
	}

}
