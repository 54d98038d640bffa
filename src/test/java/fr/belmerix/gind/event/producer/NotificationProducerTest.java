/*
 * Integration tests of the notification producer against real HTTP endpoints on localhost. start
 * brings these up in order: the in-memory storage at /storage, the first SPIWebServicePrimitives
 * plug-in that ServiceLoader finds, a CXF client to its /notificationProducer address, a
 * NotificationManagerImpl used to send notifications, and a JDK HttpServer that records each
 * request body by path. All tests share this static state, so each uses its own topic and consumer
 * paths to keep its counts independent of test order.
 */
package fr.belmerix.gind.event.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.stubs.StandInStorage;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbOrmessageContaining;
import fr.gind.emac.wsn.service.wsnproducer.NotificationProducer;

import com.sun.net.httpserver.HttpServer;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbFilterType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbGetCurrentMessage;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbTopicExpressionType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;
import gind.org.oasis_open.docs.wsn.b_2.ObjectFactory;
import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class NotificationProducerTest {

    static int port;
    static String producerAddress;
    static String storageAddress;
    static StandInStorage storage;
    static NotificationProducer producer;
    static NotificationManagerImpl publisher;
    /**
     * Base URL of the recording server; tests append a path to make a separate consumer address
     * per subscriber.
     */
    static String consumers;
    /**
     * Concurrent map and copy-on-write lists, because the server's handler writes bodies while
     * test threads read them.
     */
    static Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();

    /**
     * Returns a fresh mutable map on each call, so a test can remove a key without affecting the
     * others.
     */
    static Map<String, Object> context() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("storage-address", storageAddress);
        context.put("topicSet", NotificationProducerTest.class.getResource("/topicset.xml").toString());
        return context;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system choose a free port. The socket closes straight away so
        // the storage and the plug-in can publish on that port, where they are told apart by path.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        storageAddress = "http://localhost:" + port + "/storage";
        // The storage is published before the plug-in starts, because the plug-in's context
        // carries its address.
        storage = StandInStorage.publish(storageAddress);
        // next throws NoSuchElementException when no plug-in is registered in META-INF/services.
        SPIWebServicePrimitives plugin = ServiceLoader.load(SPIWebServicePrimitives.class).iterator().next();
        // The port is set before onInit because registerWSImplementation builds its address from
        // the port at publish time.
        plugin.setPort(port);
        plugin.onInit(context());
        producerAddress = "http://localhost:" + port + "/notificationProducer";
        producer = client(producerAddress);
        // Uses the same storage address and subscriptions collection as the producer; the tests
        // expect notifications sent through it to reach subscriptions made through the producer
        // client.
        publisher = new NotificationManagerImpl(producerAddress, storageAddress, "subscriptions", null, null);
        // Port 0 picks a free port again, and a backlog of 0 selects the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            received.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new CopyOnWriteArrayList<String>()).add(body);
            // 200 with length -1 means an empty response body, and close then ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        consumers = "http://localhost:" + server.getAddress().getPort();
    }

    static NotificationProducer client(String address) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(NotificationProducer.class);
        factory.setAddress(address);
        factory.setWsdlURL("classpath:wsdl/producer.wsdl");
        return (NotificationProducer) factory.create();
    }

    static QName topic(String name) {
        return new QName("http://www.emac.gind.fr/event", name);
    }

    /** No topic when null. */
    static GJaxbSubscribe subscription(String consumer, String topic, Object... filters) {
        GJaxbSubscribe subscribe = new GJaxbSubscribe();
        subscribe.setConsumerReference(new GJaxbEndpointReferenceType());
        subscribe.getConsumerReference().setAddress(new GJaxbAttributedURIType());
        subscribe.getConsumerReference().getAddress().setValue(consumer);
        subscribe.setFilter(new GJaxbFilterType());
        // Without a topic the Filter is still sent, holding only the extra filters.
        if (topic != null) {
            GJaxbTopicExpressionType expression = new GJaxbTopicExpressionType();
            expression.getContent().add(topic(topic).toString());
            // The topic is wrapped in a JAXBElement through ObjectFactory, the form WSNHelper.find
            // unwraps.
            subscribe.getFilter().getAny().add(new ObjectFactory().createTopicExpression(expression));
        }
        subscribe.getFilter().getAny().addAll(List.of(filters));
        return subscribe;
    }

    /**
     * The payload text is "fire in " plus the place, so the message-filter tests choose places
     * that match a filter or not.
     */
    static org.w3c.dom.Document payload(String place) throws Exception {
        String xml = "<ev:fire xmlns:ev=\"http://www.emac.gind.fr/event\">fire in " + place + "</ev:fire>";
        return DOMUtil.getInstance().parse(new ByteArrayInputStream(xml.getBytes()));
    }

    static List<String> received(String path) {
        // An empty list for a path that got nothing, so size checks work before any delivery.
        return received.getOrDefault(path, List.of());
    }

    @Test
    public void topicSetAnswersTheLoadedTopics() throws Exception {
        // The TopicSet comes back as a JAXBElement in the response's any list; topicset.xml is
        // expected to declare exactly two topics, alert then report.
        Object answer = producer.getResourceProperty(new QName("http://docs.oasis-open.org/wsn/t-1", "TopicSet")).getAny().get(0);
        GJaxbTopicSetType topicSet = (GJaxbTopicSetType) ((JAXBElement<?>) answer).getValue();
        assertEquals(2, topicSet.getAny().size());
        assertEquals("alert", ((Element) topicSet.getAny().get(0)).getLocalName());
        assertEquals("report", ((Element) topicSet.getAny().get(1)).getLocalName());
    }

    @Test
    public void unknownResourcePropertyAnswersFault() {
        // A fault answer reaches the CXF client as a WebServiceException or one of its subclasses.
        assertThrows(WebServiceException.class, () -> producer.getResourceProperty(new QName("urn:test", "Unknown")));
    }

    @Test
    public void onInitRequiresStorageAddressAndTopicSet() {
        // Each pass removes one required key from a fresh context and expects onInit on a new
        // NotificationProducerWebService to throw.
        for (String key : new String[] {"storage-address", "topicSet"}) {
            Map<String, Object> context = context();
            context.remove(key);
            assertThrows(UncheckedException.class, () -> new NotificationProducerWebService().onInit(context));
        }
    }

    @Test
    public void subscribeStoresAndUnsubscribeRemoves() throws Exception {
        // This is the storage's own list, so its size follows puts and removes; counting from
        // before keeps other tests' subscriptions out of the numbers.
        List<Document> stored = storage.collection("subscriptions");
        int before = stored.size();
        GJaxbEndpointReferenceType first = producer.subscribe(subscription(consumers + "/a", "stored")).getSubscriptionReference();
        producer.subscribe(subscription(consumers + "/b", "stored"));
        assertEquals(before + 2, stored.size());
        // The reference address is the producer address with the stored document's _id in an ids
        // parameter, e.g. producerAddress?ids=[<_id>].
        assertEquals(producerAddress + "?ids=[" + stored.get(before).get("_id") + "]", first.getAddress().getValue());
        GJaxbUnsubscribe unsubscribe = new GJaxbUnsubscribe();
        unsubscribe.getAny().add(new ObjectFactory().createSubscriptionReference(first));
        producer.unsubscribe(unsubscribe);
        assertEquals(before + 1, stored.size());
        // Removing the first entry shifts the list, so index before now holds the second
        // subscription, whose consumer is /b.
        assertEquals(consumers + "/b", ((Document) stored.get(before).get("subscribe")).get("consumer"));
    }

    @Test
    public void sameSubscriptionWithFilterIsStoredOnce() throws Exception {
        GJaxbAndmessageContaining filter = new GJaxbAndmessageContaining();
        filter.getMessage().add("fire");
        int before = storage.collection("subscriptions").size();
        String first = producer.subscribe(subscription(consumers + "/twice", "twice", filter)).getSubscriptionReference().getAddress().getValue();
        String again = producer.subscribe(subscription(consumers + "/twice", "twice", filter)).getSubscriptionReference().getAddress().getValue();
        // Subscribing twice with the same consumer, topic and filter is expected to store one
        // document and return the same reference.
        assertEquals(before + 1, storage.collection("subscriptions").size());
        assertEquals(first, again);
    }

    @Test
    public void subscriptionWithoutTopicAnswersFault() {
        assertThrows(WebServiceException.class, () -> producer.subscribe(subscription(consumers + "/none", null)));
    }

    @Test
    public void notificationReachesEverySubscribedConsumer() throws Exception {
        producer.subscribe(subscription(consumers + "/one", "alert"));
        producer.subscribe(subscription(consumers + "/two", "alert"));
        publisher.getNotifier().sendNotificationOnTopic(payload("kitchen"), topic("alert"));
        for (String path : List.of("/one", "/two")) {
            // The body is read right after sending, so delivery is expected to be finished when
            // sendNotificationOnTopic returns.
            String body = received(path).get(0);
            assertTrue(body, body.contains(":Notify") && body.contains("fire in kitchen</ev:fire>") && body.contains("{http://www.emac.gind.fr/event}alert<"));
        }
    }

    @Test
    public void messageFiltersLetInOnlyMatchingPayloads() throws Exception {
        GJaxbAndmessageContaining and = new GJaxbAndmessageContaining();
        and.getMessage().addAll(List.of("fire", "kitchen"));
        GJaxbOrmessageContaining or = new GJaxbOrmessageContaining();
        or.getMessage().addAll(List.of("flood", "kitchen"));
        producer.subscribe(subscription(consumers + "/and", "filtered", and));
        producer.subscribe(subscription(consumers + "/or", "filtered", or));
        // The and filter needs both words and the or filter needs either. "fire in garage" has no
        // kitchen and no flood, so it passes neither. "fire in kitchen" passes both. The null
        // payload has no text and passes neither, so each consumer gets exactly one message.
        publisher.getNotifier().sendNotificationOnTopic(payload("garage"), topic("filtered"));
        publisher.getNotifier().sendNotificationOnTopic(payload("kitchen"), topic("filtered"));
        publisher.getNotifier().sendNotificationOnTopic(null, topic("filtered"));
        for (String path : List.of("/and", "/or")) {
            assertEquals(1, received(path).size());
            assertTrue(received(path).get(0).contains("fire in kitchen"));
        }
    }

    @Test
    public void internalClientGetsTheNotify() throws Exception {
        List<GJaxbNotify> notified = new ArrayList<GJaxbNotify>();
        // A client registered with the notifier under the subscriber's address is expected to
        // receive the Notify object in process, with no HTTP request reaching /internal.
        publisher.getNotifier().addClient(new AbstractNotifierClient() {
            public String getAddress() {
                return consumers + "/internal";
            }

            public void notify(GJaxbNotify notify) {
                notified.add(notify);
            }
        });
        producer.subscribe(subscription(consumers + "/internal", "internal"));
        publisher.getNotifier().sendNotificationOnTopic(payload("attic"), topic("internal"));
        assertEquals(1, notified.size());
        assertEquals(0, received("/internal").size());
    }

    @Test
    public void unreachableConsumerDoesNotStopDelivery() throws Exception {
        // Nothing is expected to listen on port 1; the failed delivery to /down must not keep /up
        // from getting its message.
        producer.subscribe(subscription("http://localhost:1/down", "unreachable"));
        producer.subscribe(subscription(consumers + "/up", "unreachable"));
        publisher.getNotifier().sendNotificationOnTopic(payload("cellar"), topic("unreachable"));
        assertEquals(1, received("/up").size());
    }

    @Test
    public void currentMessageIsTheLastPayload() throws Exception {
        // A separate manager published at /current, so its current message starts empty whatever
        // the other tests have sent.
        NotificationManagerImpl manager = new NotificationManagerImpl(producerAddress, storageAddress, "subscriptions", null, null);
        Endpoint.publish("http://localhost:" + port + "/current", manager);
        NotificationProducer current = client("http://localhost:" + port + "/current");
        assertEquals(0, current.getCurrentMessage(new GJaxbGetCurrentMessage()).getAny().size());
        manager.getNotifier().sendNotificationOnTopic(payload("hall"), topic("current"));
        // After one notification the answer holds the payload element itself, whose text is "fire
        // in hall".
        Element message = (Element) current.getCurrentMessage(new GJaxbGetCurrentMessage()).getAny().get(0);
        assertEquals("fire in hall", message.getTextContent());
    }

}
