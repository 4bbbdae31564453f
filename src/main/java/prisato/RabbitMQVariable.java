package prisato;

import java.io.Serializable;

/**
 * 5672 is the standard AMQP port. The password is held as a Password object.
 */
public class RabbitMQVariable implements Serializable {

	public String host;
	public int port = 5672;
	public String virtualHost;
	public String username;
	public Password password;
	public String queueName;

}
