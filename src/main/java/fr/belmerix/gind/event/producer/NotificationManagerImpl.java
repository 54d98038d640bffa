/*
 * Implements the WS-Notification producer service on top of a remote document store. subscribe
 * turns a consumer address, a topic and optional and/or message filters into a JSON subscription
 * record in the configured collection, reusing records that already match. It returns a reference
 * whose address carries the record ids. unsubscribe reads those ids back from the reference and
 * removes each record. getCurrentMessage returns the last content recorded by the Notifier built
 * in the constructor, which uses this object's storage client, collection and address to find
 * subscribers; getResourceProperty serves the topic set or defers to the resource managers in
 * order.
 */
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbOrmessageContaining;
import fr.gind.emac.storage.Fault;
import fr.gind.emac.wsn.service.wsnproducer.NotificationProducer;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbGetCurrentMessage;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbGetCurrentMessageResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.ObjectFactory;
import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;
import gind.org.oasis_open.docs.wsrf.rp_2.GJaxbGetResourcePropertyResponse;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.bson.Document;
import org.oasis_open.docs.wsn.bw_2.InvalidFilterFault;
import org.oasis_open.docs.wsn.bw_2.InvalidMessageContentExpressionFault;
import org.oasis_open.docs.wsn.bw_2.InvalidProducerPropertiesExpressionFault;
import org.oasis_open.docs.wsn.bw_2.InvalidTopicExpressionFault;
import org.oasis_open.docs.wsn.bw_2.MultipleTopicsSpecifiedFault;
import org.oasis_open.docs.wsn.bw_2.NoCurrentMessageOnTopicFault;
import org.oasis_open.docs.wsn.bw_2.NotifyMessageNotSupportedFault;
import org.oasis_open.docs.wsn.bw_2.SubscribeCreationFailedFault;
import org.oasis_open.docs.wsn.bw_2.TopicExpressionDialectUnknownFault;
import org.oasis_open.docs.wsn.bw_2.TopicNotSupportedFault;
import org.oasis_open.docs.wsn.bw_2.UnableToDestroySubscriptionFault;
import org.oasis_open.docs.wsn.bw_2.UnacceptableInitialTerminationTimeFault;
import org.oasis_open.docs.wsn.bw_2.UnrecognizedPolicyRequestFault;
import org.oasis_open.docs.wsn.bw_2.UnsupportedPolicyRequestFault;
import org.oasis_open.docs.wsrf.rpw_2.InvalidResourcePropertyQNameFault;
import org.oasis_open.docs.wsrf.rw_2.ResourceUnavailableFault;
import org.oasis_open.docs.wsrf.rw_2.ResourceUnknownFault;
import org.w3c.dom.Element;

/**
 * Publishes this class as the producerService SOAP endpoint described by the producer WSDL on the
 * classpath; the storage client, address, notifier, topic set and collection are all set in the
 * constructor.
 */
@WebService(serviceName = "producerService", portName = "producerServiceSOAP", targetNamespace = "http://www.emac.gind.fr/wsn/service/WsnProducer", wsdlLocation = "classpath:wsdl/producer.wsdl", endpointInterface = "fr.gind.emac.wsn.service.wsnproducer.NotificationProducer")
public class NotificationManagerImpl implements NotificationProducer {

    private static final Logger LOG = Logger.getLogger(NotificationManagerImpl.class.getName());
    private StorageClient storage = null;
    private String address = null;
    private Notifier notifier = null;
    private GJaxbTopicSetType topicset = null;
    private ObjectFactory factory = new ObjectFactory();
    fr.belmerix.gind.storage.ObjectFactory storageFactory = new fr.belmerix.gind.storage.ObjectFactory();
    private String collection = null;
    /**
     * Starts as an empty list so getResourceProperty can loop over it when no managers are given;
     * the constructor replaces it with the varargs.
     */
    private List<ResourcesManager> resourcesManagers = new ArrayList<ResourcesManager>();

    public NotificationManagerImpl(String address, String storageAddress, String collection, Map<QName, Class<?>> jaxbMapper, GJaxbTopicSetType topicset, ResourcesManager... resourcesManager) {
        storage = new StorageClient(storageAddress);
        this.collection = collection;
        this.address = address;
        // The Notifier keeps a back reference to this instance and later reads its storage,
        // collection and address through the getters.
        this.notifier = new Notifier(this);
        this.topicset = topicset;
        // Calling with no managers passes an empty array, not null, so this check matters only for
        // an explicit null; Arrays.asList gives a fixed-size view of the array.
        if (resourcesManager != null) {
            resourcesManagers = Arrays.asList(resourcesManager);
        }
    }

    public String getCollection() {
        return collection;
    }

    public StorageClient getStorage() {
        return storage;
    }

    public String getAddress() {
        return address;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public GJaxbTopicSetType getTopicset() {
        return topicset;
    }

    @Override
    public GJaxbSubscribeResponse subscribe(GJaxbSubscribe subscribeRequest) throws UnacceptableInitialTerminationTimeFault, TopicNotSupportedFault, UnrecognizedPolicyRequestFault, UnsupportedPolicyRequestFault, ResourceUnknownFault, SubscribeCreationFailedFault, NotifyMessageNotSupportedFault, InvalidFilterFault, InvalidTopicExpressionFault, InvalidProducerPropertiesExpressionFault, TopicExpressionDialectUnknownFault, InvalidMessageContentExpressionFault {
        LOG.finest("Executing operation subscribe");
        try {
            GJaxbSubscribeResponse _return = new GJaxbSubscribeResponse();
            // The filter must name a topic; a null result is reported as TopicNotSupportedFault,
            // which the catch below passes on unchanged.
            QName topic = WSNHelper.getInstance().getTopicExpression(subscribeRequest.getFilter());
            if (topic == null) {
                throw new TopicNotSupportedFault("Impossible to find topic in subscription");
            }
            String consumerAddress = null;
            if (subscribeRequest.getConsumerReference() != null && subscribeRequest.getConsumerReference().getAddress() != null) {
                consumerAddress = subscribeRequest.getConsumerReference().getAddress().getValue();
            }
            // This fault is caught by the generic handler below and rethrown as a new
            // SubscribeCreationFailedFault with the same message and this one as its cause.
            if (consumerAddress == null) {
                throw new SubscribeCreationFailedFault("Impossible to find consumer address in subscription");
            }
            GJaxbAndmessageContaining andmessageContaining = WSNHelper.getInstance().getAndMessageContaining(subscribeRequest.getFilter());
            GJaxbOrmessageContaining ormessageContaining = WSNHelper.getInstance().getOrMessageContaining(subscribeRequest.getFilter());
            String jsonAndMsg = null;
            String jsonOrMsg = null;
            // Builds a JSON field fragment, not a whole object. Double quotes in each message
            // first become single quotes, which the Notifier turns back before matching, and the
            // result is then escaped. Example: messages a and b give the key andmessageContaining,
            // then the entries {"message" : "a"}, and {"message" : "b"}, on separate lines.
            if (andmessageContaining != null && !andmessageContaining.getMessage().isEmpty()) {
                jsonAndMsg = "\"andmessageContaining\" : [ \n";
                for (String msg : andmessageContaining.getMessage()) {
                    jsonAndMsg += "{\"message\" : \"" + escapeJson(msg.replace("\"", "'")) + "\"},\n";
                }
                // Cuts the final comma and newline so the array has no trailing comma; the
                // non-empty check above guarantees there is one to cut.
                jsonAndMsg = jsonAndMsg.substring(0, jsonAndMsg.length() - ",\n".length()) + "\n";
                jsonAndMsg += "]\n";
            }
            // Same construction as above for the alternative filter, under the key
            // ormessageContaining.
            if (ormessageContaining != null && !ormessageContaining.getMessage().isEmpty()) {
                jsonOrMsg = "\"ormessageContaining\" : [ \n";
                for (String msg : ormessageContaining.getMessage()) {
                    jsonOrMsg += "{\"message\" : \"" + escapeJson(msg.replace("\"", "'")) + "\"},\n";
                }
                jsonOrMsg = jsonOrMsg.substring(0, jsonOrMsg.length() - ",\n".length()) + "\n";
                jsonOrMsg += "]\n";
            }
            GJaxbEndpointReferenceType epr = new GJaxbEndpointReferenceType();
            epr.setAddress(new GJaxbAttributedURIType());
            // first check if it exists
            List<String> ids = findSubscription(consumerAddress, topic, jsonAndMsg, jsonOrMsg);
            // Records with the same consumer, topic and filter arrays are not duplicated. The
            // reference lists all their ids through List.toString: ids a and b give the address
            // followed by ?ids=[a, b], which unsubscribe parses back.
            if (ids != null && !ids.isEmpty()) {
                LOG.warning("subscriptions with topic '" + topic + "' and consumer address '" + consumerAddress + "' already exist.");
                epr.getAddress().setValue(this.address + "?ids=" + ids);
            } else {
                GJaxbPut request = new GJaxbPut();
                request.setCollection(collection);
                // The record nests everything under subscribe, the shape that findSubscription and
                // the Notifier's topic query reach with dotted keys such as subscribe.consumer.
                String json = "{\n"
                        + "    \"subscribe\" : {\r\n"
                        + "      \"consumer\" : \"" + escapeJson(consumerAddress) + "\",\n"
                        + "      \"topicQName\" : \"" + escapeJson(String.valueOf(topic)) + "\""
                        + (jsonAndMsg != null ? ",\n" + jsonAndMsg : "")
                        + (jsonOrMsg != null ? ",\n" + jsonOrMsg : "")
                        + "\n"
                        + "   }\n"
                        + "}";
                // The JSON text travels as the text content of a gind:json element, because the
                // put request carries an XML element rather than a string.
                String document = "<gind:json xmlns:gind=\"http://www.emac.gind.fr/json\"></gind:json>";
                Element jsonElement = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes())).getDocumentElement();
                jsonElement.setTextContent(json);
                request.setAny(jsonElement);
                GJaxbPutResponse response = storage.put(request);
                // A new record yields a single id in the same bracketed form, so id 42 gives the
                // address followed by ?ids=[42].
                epr.getAddress().setValue(this.address + "?ids=[" + response.getId() + "]");
            }
            _return.setSubscriptionReference(epr);
            return _return;
        } catch (TopicNotSupportedFault ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SubscribeCreationFailedFault(ex.getMessage(), ex);
        }
    }

    /**
     * Queries the collection for records whose consumer and topic equal the given ones and, for
     * each filter fragment given, whose array equals it, and returns the _id of each hit as text.
     * substring(1) drops the fragment's leading quote so the key can be prefixed, turning
     * "andmessageContaining" into "subscribe.andmessageContaining". A null fragment is left out,
     * so the query has no condition on that key.
     */
    private List<String> findSubscription(String consumerAddress, QName topic, String jsonAndMsg, String jsonOrMsg) throws Fault {
        List<String> results = new ArrayList<String>();
        GJaxbQuery request = new GJaxbQuery();
        request.setCollection(collection);
        String json = "{\n"
                + "      \"subscribe.consumer\" : \"" + escapeJson(consumerAddress) + "\",\n"
                + "      \"subscribe.topicQName\" : \"" + escapeJson(String.valueOf(topic)) + "\""
                + (jsonAndMsg != null ? ",\n\"subscribe." + jsonAndMsg.substring(1) : "")
                + (jsonOrMsg != null ? ",\n\"subscribe." + jsonOrMsg.substring(1) : "")
                + "\n"
                + "}\n";
        request.setQuery(json);
        GJaxbQueryResponse response = storage.query(request);
        for (Object obj : response.getAny()) {
            Element result = (Element) obj;
            // Each result element holds one stored record as JSON text, parsed with BSON's
            // Document to read its _id.
            Document doc = Document.parse(result.getTextContent());
            String id = doc.get("_id").toString();
            results.add(id);
        }
        return results;
    }

    private static String escapeJson(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Returns the content of the last notification sent through the Notifier, whatever topic the
     * request names; before any send the response is empty. Any failure is rethrown as
     * RuntimeException.
     */
    @Override
    public GJaxbGetCurrentMessageResponse getCurrentMessage(GJaxbGetCurrentMessage getCurrentMessageRequest) throws NoCurrentMessageOnTopicFault, TopicNotSupportedFault, MultipleTopicsSpecifiedFault, ResourceUnknownFault, TopicExpressionDialectUnknownFault, InvalidTopicExpressionFault {
        LOG.finest("Executing operation getCurrentMessage");
        try {
            GJaxbGetCurrentMessageResponse _return = new GJaxbGetCurrentMessageResponse();
            if (notifier != null && notifier.getLastMessage() != null) {
                _return.getAny().add(notifier.getLastMessage().getAny());
            }
            return _return;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Takes the subscription reference from the request, removes the records whose ids are encoded
     * in its address and echoes the reference back; a request without a reference gets an empty
     * response and removes nothing.
     */
    @Override
    public GJaxbUnsubscribeResponse unsubscribe(GJaxbUnsubscribe unsubscribeRequest) throws ResourceUnknownFault, UnableToDestroySubscriptionFault {
        LOG.finest("Executing operation unsubscribe");
        try {
            GJaxbUnsubscribeResponse _return = new GJaxbUnsubscribeResponse();
            GJaxbEndpointReferenceType epr = findSubscriptionReference(unsubscribeRequest);
            if (epr != null) {
                String id = epr.getAddress().getValue();
                // indexOf must be above zero, so a marker at the very start of the address does
                // not match. The ?id= form removes one record and the ?ids= form reads the list
                // written by subscribe.
                if (id.indexOf("?id=") > 0) {
                    // to remove only one subscription
                    id = id.substring(id.indexOf("?id=") + "?id=".length(), id.length());
                    GJaxbRemove request = new GJaxbRemove();
                    request.setCollection(collection);
                    request.setId(id);
                    storage.remove(request);
                } else if (id.indexOf("?ids=") > 0) {
                    // to remove all subscriptions
                    String ids[] = id.substring(id.indexOf("?ids=") + "?ids=".length(), id.length()).replace("[", "").replace("]", "").split(",");
                    for (String id_ : ids) {
                        GJaxbRemove request = new GJaxbRemove();
                        request.setCollection(collection);
                        request.setId(id_.trim());
                        storage.remove(request);
                    }
                }
                _return.getAny().add(factory.createSubscriptionReference(epr));
            }
            return _return;
        } catch (Exception ex) {
            ex.printStackTrace();
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
            throw new UnableToDestroySubscriptionFault(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the first element of the request's any-content that is an endpoint reference, held
     * directly or wrapped in a JAXBElement, or null when there is none.
     */
    private GJaxbEndpointReferenceType findSubscriptionReference(GJaxbUnsubscribe unsubscribeRequest) {
        GJaxbEndpointReferenceType epr = null;
        for (Object obj : unsubscribeRequest.getAny()) {
            if (obj instanceof GJaxbEndpointReferenceType) {
                epr = (GJaxbEndpointReferenceType) obj;
                break;
            } else if (obj instanceof JAXBElement) {
                epr = (GJaxbEndpointReferenceType) ((JAXBElement) obj).getValue();
                break;
            }
        }
        return epr;
    }

    @Override
    public GJaxbGetResourcePropertyResponse getResourceProperty(QName getResourcePropertyRequest) throws ResourceUnavailableFault, ResourceUnknownFault, InvalidResourcePropertyQNameFault {
        LOG.finest("Executing operation getResourceProperty");
        try {
            GJaxbGetResourcePropertyResponse _return = null;
            // Only the exact local name TopicSet in the wsn t-1 namespace is answered from the
            // topic set given at construction, and only when that topic set is non-null.
            if (getResourcePropertyRequest.getLocalPart().equals("TopicSet") && getResourcePropertyRequest.getNamespaceURI().equals("http://docs.oasis-open.org/wsn/t-1") && topicset != null) {
                _return = new GJaxbGetResourcePropertyResponse();
                _return.getAny().add(new gind.org.oasis_open.docs.wsn.t_1.ObjectFactory().createTopicSet(topicset));
            }
            // Other properties go to the resource managers in list order and the first non-null
            // answer wins. If none answers, ResourceUnavailableFault is thrown and passed on
            // unchanged; other exceptions become RuntimeException.
            if (_return == null) {
                for (ResourcesManager rm : resourcesManagers) {
                    _return = rm.getSpecificResourceProperty(getResourcePropertyRequest);
                    if (_return != null) {
                        break;
                    }
                }
            }
            if (_return == null) {
                throw new ResourceUnavailableFault("resource " + getResourcePropertyRequest + " unknown");
            }
            return _return;
        } catch (ResourceUnavailableFault ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

}
