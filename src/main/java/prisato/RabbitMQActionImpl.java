/*
 * Publishes one message to a RabbitMQ exchange as a flow chart action. All settings live in a
 * single RabbitMQActionVariable record that the variable manager stores under a hidden key. Each
 * setter reads that record through getVariable, changes one field and writes the record back with
 * putVariable. verify checks the required fields and the allowed type names. execute does not call
 * verify itself: it opens a connection, declares the exchange and a queue, binds them with the
 * routing key, publishes the message and then closes the channel and the connection.
 */
package prisato;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import flux.EngineException;
import flux.FlowContext;
import flux.RabbitMQAction;
import flux.logging.Logger;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RabbitMQActionImpl extends TriggerImpl implements RabbitMQAction {

	/**
	 * Key of the settings record in the variable manager, also reported as hidden by
	 * getHiddenVariableNames.
	 */
	private static final String ACTION_VARIABLE = "RABBITMQ_ACTION_VARIABLE";
	/**
	 * Compared without regard to case, so a queue type of "exclusive" or "Exclusive" also selects
	 * the exclusive branch.
	 */
	private static final String EXCLUSIVE_TYPE = "EXCLUSIVE";

	public RabbitMQActionImpl() {
		super(new FlowChartImpl(), "RabbitMQ Action");
	}

	public RabbitMQActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	@Override
	public Set<String> getHiddenVariableNames() {
		// Adds the settings key to the inherited hidden names so that the record holding host,
		// credentials and message is listed as hidden.
		Set<String> set = super.getHiddenVariableNames();
		set.add(ACTION_VARIABLE);
		return set;
	}

	public String getHost() {
		return getVariable().host;
	}

	@Override
	public void setHost(String host) {
		// Read, change one field, write back: every setter follows this pattern so the stored
		// record keeps the latest value of each field.
		RabbitMQActionVariable var = getVariable();
		var.host = host;
		putVariable(var);
	}

	public int getPort() {
		// Until setPort is called this is the standard AMQP port that RabbitMQVariable uses as its
		// default.
		return getVariable().port;
	}

	@Override
	public void setPort(int port) {
		RabbitMQActionVariable var = getVariable();
		var.port = port;
		putVariable(var);
	}

	public String getVirtualHost() {
		return getVariable().virtualHost;
	}

	@Override
	public void setVirtualHost(String virtualHost) {
		RabbitMQActionVariable var = getVariable();
		var.virtualHost = virtualHost;
		putVariable(var);
	}

	public String getUsername() {
		return getVariable().username;
	}

	@Override
	public void setUsername(String username) {
		RabbitMQActionVariable var = getVariable();
		var.username = username;
		putVariable(var);
	}

	/**
	 * Returns the encrypted form, not the plain text. Execute passes the decrypted text to the
	 * connection factory.
	 */
	public String getPassword() {
		Password password = getVariable().password;
		if (password != null) {
			return password.getEncryptedPassword();
		} else {
			return null;
		}
	}

	@Override
	public void setPassword(String password) {
		RabbitMQActionVariable var = getVariable();
		// A null argument leaves any stored password unchanged, so passing null cannot clear it,
		// though the record is still written back.
		if (password != null) {
			var.password = Password.makePassword(password);
		}
		putVariable(var);
	}

	public String getExchangeName() {
		return getVariable().exchangeName;
	}

	public void setExchangeName(String exchangeName) {
		RabbitMQActionVariable var = getVariable();
		var.exchangeName = exchangeName;
		putVariable(var);
	}

	public String getRoutingKey() {
		return getVariable().routingKey;
	}

	public void setRoutingKey(String routingKey) {
		RabbitMQActionVariable var = getVariable();
		var.routingKey = routingKey;
		putVariable(var);
	}

	public String getMessage() {
		return getVariable().message;
	}

	public void setMessage(String message) {
		RabbitMQActionVariable var = getVariable();
		var.message = message;
		putVariable(var);
	}

	public String getQueueName() {
		return getVariable().queueName;
	}

	public void setQueueName(String queueName) {
		RabbitMQActionVariable var = getVariable();
		var.queueName = queueName;
		putVariable(var);
	}

	public String getQueueType() {
		return getVariable().queueType;
	}

	public void setQueueType(String queueType) {
		RabbitMQActionVariable var = getVariable();
		var.queueType = queueType;
		putVariable(var);
	}

	private boolean isExclusive() {
		// Queue type defaults to SHARED, so this is false until a setter stores "exclusive" in any
		// letter case.
		return getQueueType().equalsIgnoreCase(EXCLUSIVE_TYPE);
	}

	/**
	 * Not validated here; verify rejects names outside the ExchangeType constants.
	 */
	public void setExchangeType(String exchangeType) {
		RabbitMQActionVariable var = getVariable();
		var.exchangeType = exchangeType;
		putVariable(var);
	}

	public String getExchangeType() {
		return getVariable().exchangeType;
	}

	/**
	 * Always returns null. Connection and publish failures throw.
	 */
	public Object execute(FlowContext flowContext) throws Exception {
		Logger log = flowContext.getLogger();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(getHost());
		factory.setPort(getPort());
		// A null or empty virtual host is skipped, which leaves the factory's default virtual host
		// in place.
		if (!StringUtil.isNullOrEmpty(getVirtualHost())) {
			factory.setVirtualHost(this.getVirtualHost());
		}
		factory.setUsername(getUsername());
		// The factory gets the decrypted text, unlike getPassword, which returns the encrypted
		// form. A record with no password yields null.
		factory.setPassword(getVariable().password == null ? null : getVariable().password.getDecryptedPassword());

		Connection conn = null;
		Channel channel = null;

		try {
			conn = factory.newConnection();
		} catch (IOException exception) {
			// Reports the deepest cause available, up to two levels. For an IOException caused by
			// A, which is caused by B, the EngineException carries only B's message. With no
			// second-level cause it wraps A, and with no cause at all it wraps the IOException
			// itself.
			if (exception.getCause() != null) {
				Throwable t = exception.getCause();
				if (t.getCause() != null) {
					throw new EngineException(t.getCause().getMessage());
				} else {
					throw new EngineException(t);
				}
			}
			throw new EngineException(exception);
		}
		try {
			channel = conn.createChannel();

			if (this.isExclusive()) {
				// Exclusive: bind a server-named queue instead of the configured one
				channel.exchangeDeclare(this.getExchangeName(), this.getExchangeType(), true);
				// queueDeclare with no arguments asks the broker for a server-named, exclusive,
				// auto-delete queue, and getQueue reads back the name the broker chose.
				String queueName = channel.queueDeclare().getQueue();
				channel.queueBind(queueName, this.getExchangeName(), this.getRoutingKey());
			} else {
				// Declares a durable exchange. If an exchange with that name already exists with
				// other properties, the broker refuses the declaration and the IOException handler
				// below takes over.
				channel.exchangeDeclare(this.getExchangeName(), this.getExchangeType(), true);
				// Arguments: durable true, exclusive false, auto-delete false, no extra arguments,
				// so the queue survives broker restarts and outlives this connection.
				channel.queueDeclare(this.getQueueName(), true, false, false, null);
				channel.queueBind(this.getQueueName(), this.getExchangeName(), this.getRoutingKey());
			}

			log.info("Publishing message " + this.getMessage());
			// getBytes with no charset argument uses the JVM's default charset, so the encoding of
			// non-ASCII text depends on that setting.
			byte[] messageBodyBytes = this.getMessage().getBytes();
			// PERSISTENT_TEXT_PLAIN marks the message persistent with content type text/plain.
			channel.basicPublish(this.getExchangeName(), this.getRoutingKey(), MessageProperties.PERSISTENT_TEXT_PLAIN,
					messageBodyBytes);
			log.info("Message published successfully.");
		} catch (IOException exception) {
			// The cause is logged only when one exists, but the IOException is always wrapped and
			// rethrown, and the finally block still runs.
			if (exception.getCause() != null) {
				log.severe("Exception occurred in message publish. Reason : " + exception.getCause().getMessage());
			}
			throw new EngineException(exception);
		} finally {
			// Channel closes before its connection, on both success and failure. A channel the
			// broker has already closed is not closed again.
			if (channel != null && channel.isOpen()) {
				channel.close();
			}
			if (conn != null) {
				conn.close();
			}
		}

		return null;
	}

	public void verify() throws EngineException {
		// Checks run in a fixed order and the first failure throws, so only one problem is
		// reported per call.
		if (StringUtil.isNullOrEmpty(this.getExchangeName())) {
			throw new EngineException(
					"Expected \"Exchange name\" to be non-null or non-empty, but it was null or empty.");
		}

		if (StringUtil.isNullOrEmpty(this.getMessage())) {
			throw new EngineException("Expected \"Message\" to be non-null or non-empty, but it was null or empty.");
		}

		if (StringUtil.isNullOrEmpty(this.getExchangeType())) {
			throw new EngineException(
					"Expected \"Exchange type\" to be non-null or non-empty, but it was null or empty.");
		} else {
			// Reached only for non-empty input, since contains would throw a NullPointerException
			// on null.
			if (!ExchangeType.contains(this.getExchangeType())) {
				throw new EngineException("Invalid \"Exchange type\". Valid values are " + ExchangeType.DIRECT + ", "
						+ ExchangeType.FANOUT + ", " + ExchangeType.TOPIC + ".");
			}
		}

		verifyCommonProperties();

		if (StringUtil.isNullOrEmpty(this.getQueueType())) {
			throw new EngineException("Expected \"Queue type\" to be non-null or non-empty, but it was null or empty.");
		} else {
			if (!QueueType.contains(this.getQueueType())) {
				throw new EngineException("Invalid \"Queue type\". Valid values are " + QueueType.EXCLUSIVE + ", "
						+ QueueType.SHARED + ".");
			}
		}
		// Required for both queue types, since it is used for the binding and for the publish.
		if (StringUtil.isNullOrEmpty(this.getRoutingKey())) {
			throw new EngineException("Expected \"Routing key\" to be non-null or non-empty, but it was null or empty."
					+ " It can be same as the queue name.");
		}
	}

	/**
	 * Queue name is required even for exclusive queues, where execute ignores it.
	 */
	protected void verifyCommonProperties() throws EngineException {
		if (StringUtil.isNullOrEmpty(this.getHost())) {
			throw new EngineException("Expected \"Hostname\" to be non-null or non-empty, but it was null or empty.");
		}
		if (StringUtil.isNullOrEmpty(this.getUsername())) {
			throw new EngineException("Expected \"Username\" to be non-null or non-empty, but it was null or empty.");
		}
		if (StringUtil.isNullOrEmpty(this.getPassword())) {
			throw new EngineException("Expected \"Password\" to be non-null or non-empty, but it was null or empty.");
		}
		// Example: the port 0 or 70000 fails, while the port 1 and the default AMQP port pass.
		if ((this.getPort() < 1) || (this.getPort() > 65535)) {
			throw new EngineException("Invalid \" port\". Valid values are between 1 and 65535.");
		}
		if (StringUtil.isNullOrEmpty(this.getQueueName())) {
			throw new EngineException(
					"Expected \"Queue name\" to be non-null or non-empty, but it was null or empty.");
		}
	}

	/**
	 * The constant names are stored in upper case and lookups convert the input to upper case, so
	 * "Fanout" matches FANOUT. The static fields come before the static block because enum statics
	 * are initialized in textual order, after the constants.
	 */
	enum ExchangeType {
		DIRECT, FANOUT, TOPIC, HEADERS;

		private static final Map<String, ExchangeType> stringToEnum = new HashMap<String, ExchangeType>();
		private static final Set<String> values = new HashSet<String>();

		static {
			for (ExchangeType type : values()) {
				stringToEnum.put(type.toString(), type);
				values.add(type.toString());
			}
		}

		/**
		 * Returns null for an unknown name and throws a NullPointerException on null input.
		 */
		public static ExchangeType fromString(String type) {
			return stringToEnum.get(type.toUpperCase());
		}

		public static boolean contains(String type) {
			return values.contains(type.toUpperCase());
		}
	}

	/**
	 * Works the same way as ExchangeType, for the names EXCLUSIVE and SHARED.
	 */
	enum QueueType {
		EXCLUSIVE, SHARED;

		private static final Map<String, QueueType> stringToEnum = new HashMap<String, QueueType>();
		private static final Set<String> values = new HashSet<String>();

		static {
			for (QueueType type : values()) {
				stringToEnum.put(type.toString(), type);
				values.add(type.toString());
			}
		}

		public static QueueType fromString(String type) {
			return stringToEnum.get(type.toUpperCase());
		}

		public static boolean contains(String type) {
			return values.contains(type.toUpperCase());
		}
	}

	/**
	 * Creates and stores a record with default values on first access, so getters never see a
	 * missing record.
	 */
	private RabbitMQActionVariable getVariable() {
		if (!getVariableManager().contains(ACTION_VARIABLE)) {
			getVariableManager().put(ACTION_VARIABLE, new RabbitMQActionVariable());
		}
		return (RabbitMQActionVariable) getVariableManager().get(ACTION_VARIABLE);
	}

	/**
	 * getVariable casts what it reads to RabbitMQActionVariable, so the value stored here must be
	 * that subtype.
	 */
	private void putVariable(RabbitMQVariable variable) {
		getVariableManager().put(ACTION_VARIABLE, variable);
	}

	/**
	 * The action has no polling schedule.
	 */
	public Date getNextPollingDate() {
		return null;
	}

}
