package com.quanorio.rabbitmq.client;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RabbitMQ消息处理器<br>
 * <p>
 * 
 */
public abstract class RabbitMqMessageListener {
	protected Log log = LogFactory.getLog(this.getClass());
	
	private RabbitMqTemplate rabbitMqTemplate;
	private final Object lock = new Object();
	private String exchangeName;
	private String queueName;
	private String key;
	private boolean autoAck;
	private boolean durable;
	private boolean exclusive;
	private boolean autoDelete;
    private volatile boolean stop = false;

    // 连接断开 重试间隔
	static final long RETRY_DELAY = 1500;
	// 等待单条消息处理完成时的轮询间隔
	static final long MESSAGE_CONSUME_TIME_OUT = 500;
	
	public final void setRabbitMqTemplate(RabbitMqTemplate rabbitMqTemplate) {
		this.rabbitMqTemplate = rabbitMqTemplate;
	}

	public abstract void handleMessage(byte[] body) throws Exception;
	
	public RabbitMqMessageListener(String exchangeName, String queueName, String key){
		// Defaults are manual ack and a durable queue that is neither exclusive nor auto-deleted.
		this(exchangeName, queueName, key, false, true, false, false);
	}
	
	/**
	 * 构造器<br>
	 * 消费者与队列绑定关系,持久化,排他等属性在定义监听器时确定
	 * 
	 * @param exchangeName
	 * @param queueName
	 * @param key
	 * @param autoAck true:自动应答；false:手动应答
	 * @param durable 队列是否持久
	 * @param exclusive 队列是否排他
	 * @param autoDelete 队列是否自动删除
	 */
	public RabbitMqMessageListener(String exchangeName, String queueName, String key, boolean autoAck, 
			boolean durable, boolean exclusive, boolean autoDelete){
		this.exchangeName = exchangeName;
		this.queueName = queueName;
		this.key = key;
		this.autoAck = autoAck;
		this.durable = durable;
		this.exclusive = exclusive;
		this.autoDelete = autoDelete;
	}
	
	/**
	 * 开始监听消息
	 */
	public final void startListening(){
		// Without a template nothing is declared, bound or consumed.
		if(this.rabbitMqTemplate == null){
			log.error("can not start listening, 'rabbitMqTemplate' is required.");
			return;
		}
		// The queue is declared and bound before consuming starts. A bind failure is only logged,
		// and listening still begins.
		bind();
		// Blocks the calling thread until setStop(true) is observed.
		listen();
	}
	
	/**
	 * 将consumer与队列/路由键绑定
	 */
	protected void bind(){
		try {
			final String listenerName = this.getClass().getSimpleName();
			getRabbitMqTemplate().execute(new RabbitMqTemplate.ChannelCallback() {
				@Override
				public void doInChannel(Channel channel) throws IOException {
					// Redeclaring an existing queue with different durable, exclusive or
					// autoDelete flags is refused by the broker. That surfaces here as an
					// IOException, which is logged.
					channel.queueDeclare(queueName, durable, exclusive, autoDelete, null);
					channel.queueBind(queueName, exchangeName, key);
					log.info("消息处理器["+listenerName+"]使用队列"+queueName+"和key="+key+"已绑定到"+exchangeName);
				}
			});
		} catch (IOException e) {
		    log.error("bind失败",e);
		}
	}
	
	/**
	 * 监听消息并启动消费者消费消息
     * 连接关闭后 重新连接MQ
	 */
	protected void listen(){

        // Outer loop reconnects. After an IOException or AlreadyClosedException it waits
        // RETRY_DELAY (1.5 s) and borrows a connection again. Any other runtime exception ends
        // listening.
        while(!stop) {
            try {

                log.info("开始监听队列["+queueName+"]上的消息");

                rabbitMqTemplate.execute(new RabbitMqTemplate.ConnectionCallback() {
                    @Override
                    public void doInConnection(Connection connection) throws IOException {
                        // One connection is reused, and each message gets a fresh channel.
                        while (!stop) {
                            listenNextMessage(connection);
                        }
                    }
                });
            } catch (IOException e) {
                log.error("listener启动异常",e);
            } catch(AlreadyClosedException ae) {
                log.error("Connection异常",ae);
            }
            try {
                log.info("1.5秒后重新连接RabbitMQ");
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException ignore) {
            }
        }

        log.info("停止监听队列["+queueName+"]上的消息");
	}
	
	/**
	 * 监听下一条消息
	 * 
	 * @param connection
	 * @throws IOException
	 */
	public void listenNextMessage(Connection connection) throws IOException{
        // Handles one message per channel: register a consumer, wait for the first delivery, then
        // cancel and close. With manual ack the broker pushes one message at a time; one pushed
        // after the ack and before the cancel is left unacked, and the broker requeues it when the
        // channel closes.
        final Channel channel = connection.createChannel();
        channel.basicQos(1);
        final BooleanWrapper messageProcessed = new BooleanWrapper(false);
        final String consumerTag = channel.basicConsume(queueName, autoAck, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope,
                                       AMQP.BasicProperties properties, byte[] body) throws IOException {
                synchronized (lock) {
                    if (!isAutoAck() && messageProcessed.flag)
                        return;
                }
                try {
                    if(log.isDebugEnabled())
                        log.debug("using channel: " + channel.hashCode());

                    // The message is acked only after handleMessage returns normally. If it
                    // throws, the error is logged and the message stays unacked.
                    handleMessage(body);
                    long deliveryTag = envelope.getDeliveryTag();
                    if (!isAutoAck()) {
                        channel.basicAck(deliveryTag, false);
                    }
                } catch(AlreadyClosedException ace) {
                    log.warn("can't ack, channel already closed");
                } catch (Exception e) {
                    log.error("handle消息异常", e);
                } finally {
                    // Signals in finally so the waiting thread wakes even when handling failed.
                    synchronized (lock) {
                        messageProcessed.setFlag(true);
                        lock.notifyAll();
                    }
                }
            }
        });

        // 等待消息处理完毕
        synchronized (lock) {
            try {
                // The flag is checked under the same lock it is set under, so a notify that comes
                // before wait is not lost. The wait also ends once the channel is shut down, so that
                // a lost connection reaches listen()'s retry. An interrupt leaves the wait early and
                // goes straight to cancel.
                while (!messageProcessed.flag && channel.isOpen()) {
				    // 每次最多等待MESSAGE_CONSUME_TIME_OUT毫秒后重新检查
					lock.wait(MESSAGE_CONSUME_TIME_OUT);  
                }
            } catch (InterruptedException ignore) {
            }
        }

        // 取消注册消息处理器（Client端）
        try{
            if(log.isDebugEnabled())
                log.debug("canceling channel: " + channel.hashCode());

            // Cancel and close errors are ignored because the channel may already be closed.
            channel.basicCancel(consumerTag);

            if(log.isDebugEnabled())
                log.debug("channel was cancelled: " + channel.hashCode());

            channel.close();

            if(log.isDebugEnabled())
                log.debug("close channel: " + channel.hashCode());
        } catch(Exception ignore) {
        }
    }
	
	public RabbitMqTemplate getRabbitMqTemplate(){
        return rabbitMqTemplate;
    }

	public String getQueueName(){
        return queueName;
    }

	public boolean isAutoAck(){
        return autoAck;
    }

	/**
	 * Mutable holder so the anonymous consumer can set a flag read by the waiting thread. It is
	 * accessed only under lock.
	 */
	class BooleanWrapper{
		boolean flag;
		public BooleanWrapper(boolean value){
			this.flag = value;
		}
		public void setFlag(boolean value){
			this.flag = value;
		}
	}

    /**
     * Checked only between messages, so it takes effect after the current wait and cancel finish.
     */
    public void setStop(boolean stop){
        this.stop = stop;
    }
}
