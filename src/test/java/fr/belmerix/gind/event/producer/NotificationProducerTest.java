package fr.belmerix.gind.event.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.stubs.StandInStorage;
import fr.gind.emac.wsn.service.wsnproducer.NotificationProducer;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class NotificationProducerTest {

    static int port;
    static String producerAddress;
    static StandInStorage storage;
    static NotificationProducer producer;

    static Map<String, Object> context() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("storage-address", "http://localhost:" + port + "/storage");
        context.put("topicSet", NotificationProducerTest.class.getResource("/topicset.xml").toString());
        return context;
    }

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        storage = StandInStorage.publish("http://localhost:" + port + "/storage");
        SPIWebServicePrimitives plugin = ServiceLoader.load(SPIWebServicePrimitives.class).iterator().next();
        plugin.setPort(port);
        plugin.onInit(context());
        producerAddress = "http://localhost:" + port + "/notificationProducer";
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(NotificationProducer.class);
        factory.setAddress(producerAddress);
        factory.setWsdlURL("classpath:wsdl/producer.wsdl");
        producer = (NotificationProducer) factory.create();
    }

    @Test
    public void topicSetAnswersTheLoadedTopics() throws Exception {
        Object answer = producer.getResourceProperty(new QName("http://docs.oasis-open.org/wsn/t-1", "TopicSet")).getAny().get(0);
        GJaxbTopicSetType topicSet = (GJaxbTopicSetType) ((JAXBElement<?>) answer).getValue();
        assertEquals(2, topicSet.getAny().size());
        assertEquals("alert", ((Element) topicSet.getAny().get(0)).getLocalName());
        assertEquals("report", ((Element) topicSet.getAny().get(1)).getLocalName());
    }

    @Test
    public void unknownResourcePropertyAnswersFault() {
        assertThrows(WebServiceException.class, () -> producer.getResourceProperty(new QName("urn:test", "Unknown")));
    }

    @Test
    public void onInitRequiresStorageAddressAndTopicSet() {
        for (String key : new String[] {"storage-address", "topicSet"}) {
            Map<String, Object> context = context();
            context.remove(key);
            assertThrows(UncheckedException.class, () -> new NotificationProducerWebService().onInit(context));
        }
    }

}
