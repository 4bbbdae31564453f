package prisato;

import com.rabbitmq.client.ConnectionFactory;

import java.io.Serializable;

/**
 * The port defaults to the standard AMQP port. The password is held as a Password object.
 */
public class RabbitMQVariable implements Serializable {

	public String host;
	public int port = ConnectionFactory.DEFAULT_AMQP_PORT;
	public String virtualHost;
	public String username;
	public Password password;
	public String queueName;

}
