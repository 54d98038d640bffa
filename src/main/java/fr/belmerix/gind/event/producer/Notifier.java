/*
 * Delivers notifications for the producer. sendNotificationOnTopic wraps a payload into a Notify
 * message, records its content as the last message and stamps it with the send time. It then finds
 * the topic's subscribers in the manager's storage collection, keeps those whose and/or message
 * filters occur as substrings of the payload's compact XML form, and sends the message to each.
 * Consumers registered with addClient are called in process by address, the rest receive a SOAP
 * request, and a failure for one consumer is logged without stopping the others.
 */
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.bson.Document;
import org.w3c.dom.Element;

public class Notifier {

    private static final Logger LOG = Logger.getLogger(Notifier.class.getName());
    private NotificationManagerImpl manager = null;
    /**
     * Last message content sent, read by the manager's getCurrentMessage; each send overwrites it,
     * even when no subscriber matches.
     */
    private GJaxbNotificationMessageHolderType.Message message = null;
    private SOAPSender soapSender = new SOAPSender(new SOAPInterceptor[0]);
    /**
     * In-process consumers keyed by address; an address found here is notified directly instead of
     * over SOAP.
     */
    private Map<String, AbstractNotifierClient> internalClients = new HashMap<String, AbstractNotifierClient>();

    public Notifier(NotificationManagerImpl manager) {
        this.manager = manager;
    }

    public GJaxbNotificationMessageHolderType.Message getLastMessage() {
        return message;
    }

    /**
     * Keeps records whose subscribe.topicQName equals the topic and whose filters accept the
     * payload: every and-message must occur in the payload text, and at least one or-message must
     * occur when or-messages exist; records without filters always match. Example: payload text
     * <a>x</a> with and [x] and or [y, a>]: x is found, y is not, a> is, so the consumer is kept.
     * Any error, an unsupported payload type included, becomes SOAException.
     */
    private List<GJaxbEndpointReferenceType> findClientsForTopic(QName topic, Object payload) throws SOAException {
        List<GJaxbEndpointReferenceType> res = new ArrayList<GJaxbEndpointReferenceType>();
        try {
            GJaxbQuery request = new GJaxbQuery();
            String query = "{\n"
                    + "   \"subscribe.topicQName\" : \"" + escapeJson(String.valueOf(topic)) + "\" \n"
                    + "}";
            request.setCollection(manager.getCollection());
            request.setQuery(query);
            GJaxbQueryResponse response = manager.getStorage().query(request);
            // Converted lazily and reused across records, so the payload is printed at most once
            // per call and never when no record has a filter.
            String payloadInString = null;
            for (Object obj : response.getAny()) {
                Element result = (Element) obj;
                Document dbObject = Document.parse(result.getTextContent());
                Document subscribe = (Document) dbObject.get("subscribe");
                String endpoint = (String) subscribe.get("consumer");
                GJaxbEndpointReferenceType client = new GJaxbEndpointReferenceType();
                client.setAddress(new GJaxbAttributedURIType());
                client.getAddress().setValue(endpoint);
                boolean and_ok = true;
                boolean or_ok = true;
                List andmessageContaining = ((List) subscribe.get("andmessageContaining"));
                if (andmessageContaining != null && !andmessageContaining.isEmpty()) {
                    for (Iterator<Object> andMsgs = andmessageContaining.iterator(); andMsgs.hasNext() && and_ok;) {
                        Document andMsg = (Document) andMsgs.next();
                        String msg = andMsg.getString("message");
                        if (payloadInString == null) {
                            payloadInString = convertPayloadToString(payload);
                        }
                        // Single quotes become double quotes again, reversing what subscribe did
                        // before storing; the loop stops at the first missing message.
                        if (!payloadInString.contains(msg.replace("'", "\""))) {
                            and_ok = false;
                        }
                    }
                }
                // Or-filters are checked only when the and-filters passed; or_ok starts false once
                // an or-list exists, and the loop stops at the first hit.
                if (and_ok) {
                    List ormessageContaining = ((List) subscribe.get("ormessageContaining"));
                    if (ormessageContaining != null && !ormessageContaining.isEmpty()) {
                        or_ok = false;
                        for (Iterator<Object> orMsgs = ormessageContaining.iterator(); orMsgs.hasNext() && !or_ok;) {
                            Document orMsg = (Document) orMsgs.next();
                            String msg = orMsg.getString("message");
                            if (payloadInString == null) {
                                payloadInString = convertPayloadToString(payload);
                            }
                            if (payloadInString.contains(msg.replace("'", "\""))) {
                                or_ok = true;
                            } else or_ok = false;
                        }
                    }
                }
                if (and_ok && or_ok)
                    res.add(client);
            }
            return res;
        } catch (Exception e) {
            throw new SOAException(e);
        }
    }

    /**
     * Same escaping as in the manager, so the topic text queried here matches the topicQName value
     * stored by subscribe.
     */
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
     * A null payload gives an empty string, which contains no non-empty filter message. DOM
     * documents and JAXB objects are printed compactly from their root element, and any other type
     * throws.
     */
    private String convertPayloadToString(Object payload) throws Exception{
        if (payload != null) {
            if (payload instanceof org.w3c.dom.Document) {
                return XMLCompactPrinter.print(((org.w3c.dom.Document) payload).getDocumentElement());
            } else if (payload instanceof AbstractJaxbObject) {
                return XMLCompactPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement((AbstractJaxbObject) payload).getDocumentElement());
            } else {
                throw new Exception(payload.getClass() + " not take in charge");
            }
        }
        return "";
    }

    public void sendNotificationOnTopic(Object payload, QName topic) throws Exception {
        GJaxbNotify notify = WSNHelper.getInstance().createNotification(null, manager.getAddress(), topic, payload);
        // The message content is kept before subscribers are looked up, so getLastMessage reflects
        // this send even when no one receives it.
        this.message = notify.getNotificationMessage().get(0).getMessage();
        // The sendAt element holds the current time in milliseconds and is added once, so every
        // consumer gets the same stamp.
        String buffer = "<gind:sendAt xmlns:gind=\"http://www.emac.gind.fr\">" + System.currentTimeMillis() + "</gind:sendAt>";
        org.w3c.dom.Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(buffer.getBytes()));
        notify.getAny().add(doc.getDocumentElement());
        // Errors from the subscriber lookup propagate, and then nothing is sent.
        List<GJaxbEndpointReferenceType> clients = findClientsForTopic(topic, payload);
        for (GJaxbEndpointReferenceType epr : clients) {
            // The one Notify object is reused: its subscription reference is set to the current
            // consumer's reference before each delivery, and it is marshalled again for each SOAP
            // send.
            notify.getNotificationMessage().get(0).setSubscriptionReference(epr);
            LOG.finest("Send notification to: " + epr.getAddress().getValue());
            try {
                if (internalClients.get(epr.getAddress().getValue()) != null) {
                    internalClients.get(epr.getAddress().getValue()).notify(notify);
                } else {
                    soapSender.sendSoapRequest(XMLJAXBContext.getInstance().marshallAnyElement(notify), epr.getAddress().getValue(), "http://www.emac.gind.fr/notifier/Notify");
                }
            } catch (Exception e) {
                LOG.warning("Impossible to send notification to : " + epr.getAddress().getValue() + "!!! Reason: " + e.getMessage());
            }
        }
    }

    /**
     * A later client with the same address replaces the earlier one.
     */
    public void addClient(AbstractNotifierClient internalClient) {
        this.internalClients.put(internalClient.getAddress(), internalClient);
    }

}
