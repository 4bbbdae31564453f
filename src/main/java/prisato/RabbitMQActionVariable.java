/*
 * Adds the exchange, routing key and message settings, defaulting the queue type to SHARED and the
 * exchange type to direct.
 */
package prisato;

import java.io.Serializable;

public class RabbitMQActionVariable extends RabbitMQVariable implements Serializable {

	public String exchangeName;
	public String routingKey;
	public String queueType = "SHARED";
	public String exchangeType = "direct";
	public String message;

}
