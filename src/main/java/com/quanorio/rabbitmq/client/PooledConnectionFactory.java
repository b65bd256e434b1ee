package com.quanorio.rabbitmq.client;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * 
 * pooled connection factory
 * 
 * 链接工厂，基于GenericObjectPool（连接池）
 * <p>
 * 
 */
public class PooledConnectionFactory extends ConnectionFactory implements PoolableObjectFactory {
	private Log log = LogFactory.getLog(this.getClass());

	// 连接池
	private GenericObjectPool pool;
	private static final int MAX_CONN = 20;
	private static final int MIN_IDLE = 1;
	private static final int MAX_IDLE = 10;

	private boolean testOnBorrow = true;

	private static final String CLUSTER_ADDRESS_SPLIT = ",";
	private static final String HOST_PORT_SPLIT = ":";

	// 集群地址
	private Address[] address;

	public PooledConnectionFactory() {
		// The pool calls back into this factory to create, validate and destroy connections.
		// Defaults allow up to 20 active connections, keep 1 to 10 idle, and validate on borrow.
		pool = new GenericObjectPool(this);
		pool.setMaxActive(MAX_CONN);
		pool.setMinIdle(MIN_IDLE);
		pool.setMaxIdle(MAX_IDLE);
		pool.setTestOnBorrow(testOnBorrow);
	}
	// cluster address, "host:port,host:port"
	public void setClusterAddress(String address) {
		// Expects "host:port,host:port". Entries are not trimmed. An entry without ":port" throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		String[] addressList = address.split(CLUSTER_ADDRESS_SPLIT);
		this.address = new Address[addressList.length];
		for (int i = 0; i < addressList.length; i++) {
			String[] hostPort = addressList[i].split(HOST_PORT_SPLIT);
			this.address[i] = new Address(hostPort[0], Integer.valueOf(hostPort[1]));
		}
		log.info("set cluster address: " + address);
	}
	/**
	 * maximum connection count
	 *  
	 * @param maxConn
	 */
	public void setMaxConn(int maxConn) {
		pool.setMaxActive(maxConn);
	}
	/**
	 * minum idle connection
	 * 
	 * @param minIdle
	 */
	public void setMinIdle(int minIdle) {
		pool.setMinIdle(minIdle);
	}
	/**
	 * maximum idle connection
	 * 
	 * @param maxIdle
	 */
	public void setMaxIdle(int maxIdle) {
		pool.setMaxIdle(maxIdle);
	}
	/**
	 * 
	 * validate connection when borrow
	 * 
	 * @param testOnBorrow
	 */
	public void setTestOnBorrow(boolean testOnBorrow) {
		pool.setTestOnBorrow(testOnBorrow);
	}
	/**
	 * get pool
	 * 
	 * @return 
	 */
	public GenericObjectPool getPool() {
		return this.pool;
	}
	/**
	 * new connection from pool.
	 * 
	 */
	@Override
	public Connection newConnection() throws IOException {
		try {
			// Overrides ConnectionFactory so that callers receive a pooled wrapper. Pool failures,
			// including exhaustion, surface as IOException.
			return (Connection) pool.borrowObject();
		} catch (Exception e) {
			throw new IOException("cannot create connection", e);
		}
	}

	/**
	 * active rabbit mq connection 
	 * 
	 */
	public void activateObject(Object obj) throws Exception {
		if(log.isDebugEnabled())
		    log.debug("active a rabbitmq connection");
	}
	/**
	 * 销毁时关闭原生连接
	 * 
	 */
	public void destroyObject(Object obj) throws Exception {
		PooledConnection connection = (PooledConnection) obj;
		// Closes the raw connection, because close() on the wrapper would only return it to the
		// pool.
		connection.getConnection().close();
	}
	/**
	 * new pooled connection
	 * 
	 */
	public Object makeObject() throws Exception {
		if (this.address != null) {
			// Must call super.newConnection, because this class's newConnection borrows from the
			// pool and would recurse. The cluster list is used only once setClusterAddress has
			// run.
			return new PooledConnection(this, super.newConnection(this.address));
		} else {
			return new PooledConnection(this, super.newConnection());
		}
	}
	/**
	 * passivate rabbit mq connection
	 * 
	 */
	public void passivateObject(Object obj) throws Exception {
		if(log.isDebugEnabled())
		    log.debug("passivate a rabbitmq connection");
	}
	/**
	 * when borrow. 
	 * 
	 */
	public boolean validateObject(Object obj) {
		PooledConnection connection = (PooledConnection) obj;
		// A closed connection fails validation, so the pool destroys it instead of handing it out.
		return connection.isOpen();
	}

    public static void realCloseConnection(Connection connection) throws IOException{
        // A wrapper is unwrapped so the broker connection really closes rather than going back to
        // the pool, and its place in the pool is freed.
        if(connection instanceof PooledConnection ){
            PooledConnection pc = (PooledConnection)connection;
            pc.getConnection().close();
            pc.invalidate();
        }else{
            connection.close();
        }
    }
}
