/*
 * Publishes through the action to a live broker and reads the message back on the test's own
 * channel. The queue and the exchange share one name that is unique per instance, and both are
 * deleted after each test. The cases cover a shared queue, exclusive mode reaching a queue bound
 * beforehand, a queue the broker refuses to redeclare, an unreachable port, and the messages
 * verify gives.
 */
package flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import prisato.FlowChartImpl;

/** Against the RabbitMQ broker on localhost:5672, with its guest account. */
class RabbitMQActionTest {
  private final FlowChartImpl flowChart = new FlowChartImpl();
  /**
   * The nanoTime suffix keeps names apart between test instances and between runs on the same
   * broker.
   */
  private final String name = "prisato-test-" + System.nanoTime();
  private Connection connection;
  private Channel channel;

  @BeforeEach
  void connect() throws Exception {
    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost("localhost");
    connection = factory.newConnection();
    channel = connection.createChannel();
  }

  @AfterEach
  void cleanUp() throws Exception {
    channel.queueDelete(name);
    channel.exchangeDelete(name);
    connection.close();
  }

  private RabbitMQAction makeAction() {
    RabbitMQActionFactory factory = new RabbitMQActionFactory();
    factory.init(flowChart);
    RabbitMQAction action = factory.makeRabbitMQAction("rabbit");
    action.setHost("localhost");
    action.setUsername("guest");
    action.setPassword("guest");
    action.setQueueName(name);
    action.setExchangeName(name);
    action.setRoutingKey("key");
    action.setMessage("hello " + name);
    return action;
  }

  private void run(RabbitMQAction action) throws Exception {
    action.verify();
    action.execute(new FlowContext(flowChart, "rabbit"));
  }

  private String take() throws Exception {
    // With autoAck true, reading removes the message; an empty queue gives null, which then fails
    // the comparison.
    GetResponse response = channel.basicGet(name, true);
    return response == null ? null : new String(response.getBody());
  }

  @Test
  void publishesToSharedQueue() throws Exception {
    run(makeAction());
    assertEquals("hello " + name, take());
  }

  @Test
  void exclusivePublishReachesQueueBoundToSameExchangeAndKey() throws Exception {
    // A durable direct exchange and a durable queue that is neither exclusive nor auto-deleted,
    // bound with the same key the action uses.
    channel.exchangeDeclare(name, "direct", true);
    channel.queueDeclare(name, true, false, false, null);
    channel.queueBind(name, name, "key");
    RabbitMQAction action = makeAction();
    action.setQueueType("exclusive");
    // The message is expected in the queue bound above, reached through exchange and key, whatever
    // queue name is set.
    action.setQueueName("ignored");
    run(action);
    assertEquals("hello " + name, take());
  }

  @Test
  void refusedQueueDeclarationFails() throws Exception {
    // A non-durable queue of the same name is declared first; a broker refuses a redeclaration
    // whose properties differ, and the action must report that as an EngineException.
    channel.queueDeclare(name, false, false, false, null);
    assertThrows(EngineException.class, () -> run(makeAction()));
  }

  @Test
  void unreachablePortFails() throws Exception {
    int port;
    // Binding port 0 and closing at once gives a port that most likely has no listener when the
    // action connects.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    RabbitMQAction action = makeAction();
    action.setPort(port);
    assertThrows(EngineException.class, () -> run(action));
  }

  @Test
  void verifyRules() {
    RabbitMQAction action = makeAction();
    action.setExchangeType("bogus");
    assertTrue(assertThrows(EngineException.class, action::verify).getMessage().contains("Exchange type"));
    // Each case restores a valid value before breaking the next, so only one rule fails at a time
    // and its message can be checked.
    action.setExchangeType("topic");
    action.setQueueType("bogus");
    assertTrue(assertThrows(EngineException.class, action::verify).getMessage().contains("Queue type"));
    action.setQueueType("shared");
    // 65536 is one above the highest TCP port.
    action.setPort(65536);
    assertTrue(assertThrows(EngineException.class, action::verify).getMessage().contains("port"));
    action.setPort(5672);
    action.setRoutingKey("");
    assertTrue(assertThrows(EngineException.class, action::verify).getMessage().contains("Routing key"));
  }
}
