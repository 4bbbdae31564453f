package flux;

/**
 * Adds exchange, routing and message settings to the connection settings.
 * RabbitMQActionImpl.verify() rejects empty values and compares exchange and queue types
 * case-insensitively.
 */
public interface RabbitMQAction extends RabbitMQ, Action {

	/**
	 * Sets the exchange name to be used in RabbitMQ exchange
	 * @param exchangeName exchange name
	 */
	public void setExchangeName(String exchangeName);

	/**
	 * Sets the exchange type to be used in RabbitMQ exchange
	 * Valid inputs are "direct", "fanout", "topic"
	 * @param exchangeType exchange type
	 */
	public void setExchangeType(String exchangeType);

	/**
	 * Sets the queue type to be used
	 * Valid inputs are "exclusive", "shared"
	 * Default is shared
	 * @param queueType queue type
	 */
	public void setQueueType(String queueType);

	/**
	 * Sets the routing key for the route
	 * @param routingKey to be used
	 */
	public void setRoutingKey(String routingKey);

	/**
	 * Sets the message that will be sent to RabbitMQ
	 * @param message to be sent
	 */
	public void setMessage(String message);

}
