package flux;

/**
 * Connection settings for a RabbitMQ server. RabbitMQActionImpl keeps each value in one stored
 * flow chart variable rather than in fields, so settings persist with the flow chart.
 */
public interface RabbitMQ {
	/**
	 * Sets the hostname of the RabbitMQ server.
	 * </p>
	 * @param host Hostname of the RabbitMQ server.
	 */
	public void setHost(String host);

	/**
	 * Sets the password of the RabbitMQ server.
	 * </p>
	 * @param password RabbitMQ server password.
	 */
	public void setPassword(String password);

	/**
	 * Sets the port number of the RabbitMQ server.
	 * </p>
	 * @param port RabbitMQ server port number.
	 */
	public void setPort(int port);

	/**
	 * Sets the queue name in the RabbitMQ server.
	 * </p>
	 * @param queueName Queue name in the RabbitMQ server.
	 */
	public void setQueueName(String queueName);

	/**
	 * Sets the username of the RabbitMQ server.
	 * @param username Username of the RabbitMQ server.
	 */
	public void setUsername(String username);

	/**
	 * Sets the virtual host of the RabbitMQ server.
	 * </p>
	 * @param virtualHost Virtual host name of the RabbitMQ server.
	 */
	public void setVirtualHost(String virtualHost);
}
