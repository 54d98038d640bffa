/*
 * Reads WS-Notification filters and builds Notify messages. The three getters all go through find,
 * which scans a filter's any list and returns the first entry of the requested class, so a filter
 * with two topic expressions yields only the first. createNotification goes the other way: it
 * wraps a topic and a payload into a single NotificationMessage. The singleton keeps no state
 * between calls.
 */
package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbOrmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbFilterType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbTopicExpressionType;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class WSNHelper {

    /**
     * Dialect of a topic written as one full QName; createNotification stamps it on every topic it
     * builds.
     */
    public static final String CONCRETE_DIALECT = "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete";
    private static final WSNHelper INSTANCE = new WSNHelper();

    public static WSNHelper getInstance() {
        return INSTANCE;
    }

    /** The filter's topic, written in the QName string form {namespace}localPart, or null. */
    public QName getTopicExpression(GJaxbFilterType filter) {
        GJaxbTopicExpressionType expression = find(filter, GJaxbTopicExpressionType.class);
        if (expression == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Only the string pieces of the mixed content are joined; any element children are
        // skipped.
        for (Object content : expression.getContent()) {
            if (content instanceof String) {
                text.append(content);
            }
        }
        return QName.valueOf(text.toString().trim());
    }

    public GJaxbAndmessageContaining getAndMessageContaining(GJaxbFilterType filter) {
        return find(filter, GJaxbAndmessageContaining.class);
    }

    public GJaxbOrmessageContaining getOrMessageContaining(GJaxbFilterType filter) {
        return find(filter, GJaxbOrmessageContaining.class);
    }

    /**
     * Gives null when the filter is null or no entry matches. Entries may be bare objects or
     * JAXBElement wrappers, like those ObjectFactory.createTopicExpression makes, and both are
     * compared by their unwrapped value.
     */
    private <T> T find(GJaxbFilterType filter, Class<T> type) {
        if (filter != null) {
            for (Object obj : filter.getAny()) {
                Object value = obj instanceof JAXBElement ? ((JAXBElement<?>) obj).getValue() : obj;
                if (type.isInstance(value)) {
                    return type.cast(value);
                }
            }
        }
        return null;
    }

    /** A Notify of one message on the topic: the payload (DOM document or JAXB object, or none) as XML, sent by the producer. */
    public GJaxbNotify createNotification(GJaxbEndpointReferenceType subscriptionReference, String producerAddress, QName topic, Object payload) throws SOAException {
        GJaxbNotificationMessageHolderType holder = new GJaxbNotificationMessageHolderType();
        holder.setSubscriptionReference(subscriptionReference);
        holder.setProducerReference(new GJaxbEndpointReferenceType());
        holder.getProducerReference().setAddress(new GJaxbAttributedURIType());
        holder.getProducerReference().getAddress().setValue(producerAddress);
        holder.setTopic(new GJaxbTopicExpressionType());
        holder.getTopic().setDialect(CONCRETE_DIALECT);
        holder.getTopic().getContent().add(String.valueOf(topic));
        // The Message element is set even when there is no payload, and then it stays empty.
        holder.setMessage(new GJaxbNotificationMessageHolderType.Message());
        if (payload != null) {
            // A DOM Document is used as it is; any other object is marshalled by its own class,
            // which needs a root element. Either way only the document element goes into the
            // message.
            Document document = payload instanceof Document ? (Document) payload : XMLJAXBContext.getInstance().marshallAnyElement(payload);
            holder.getMessage().setAny(document.getDocumentElement());
        }
        GJaxbNotify notify = new GJaxbNotify();
        // Each Notify built here carries exactly one message holder.
        notify.getNotificationMessage().add(holder);
        return notify;
    }

}
