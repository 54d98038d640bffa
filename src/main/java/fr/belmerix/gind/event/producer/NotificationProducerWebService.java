/*
 * Sets up the notification producer service from a configuration map. It checks the required
 * storage address and topic set location, loads the topic set document from that location and
 * registers a NotificationManagerImpl under the configured or default service name, storing
 * subscriptions in the collection named subscriptions.
 */
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.marshaller.XMLJAXBContext;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class NotificationProducerWebService extends SPIWebServicePrimitives {

    private String storageAddress = null;
    private String topicSet = null;
    private Map<QName, Class<?>> jaxbMapper = new HashMap<QName, Class<?>>();

    public void onInit(Map<String, Object> context) {
        // Both keys are required; a missing one fails setup with UncheckedException before
        // anything is registered.
        if (context.get("storage-address") == null) {
            throw new UncheckedException("Configuration Error: storage-address cannot be null!!!");
        }
        if (context.get("topicSet") == null) {
            throw new UncheckedException("Configuration Error: topicSet cannot be null!!!");
        }
        this.storageAddress = (String) context.get("storage-address");
        this.topicSet = (String) context.get("topicSet");
        URL topicSetUrl = null;
        try {
            // The topicSet value must be a URI that converts to a URL, and a MalformedURLException
            // becomes UncheckedException; the document itself is read only at registration below.
            topicSetUrl = URI.create(this.topicSet).toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedException("Impossible to read topicSet file: url maformed => " + this.topicSet);
        }
        String serviceName = "notificationProducer";
        if (context.get("serviceName") != null) {
            serviceName = (String) context.get("serviceName");
        }
        try {
            // No ResourcesManager is passed, so this service's getResourceProperty answers only
            // the TopicSet property. A SOAException from loading the topic set becomes
            // UncheckedException.
            registerWSImplementation(serviceName, new NotificationManagerImpl(createAddress(getPrettyHost(), port, serviceName), this.storageAddress, "subscriptions", this.jaxbMapper, XMLJAXBContext.getInstance().unmarshallDocument(topicSetUrl, GJaxbTopicSetType.class)));
        } catch (SOAException e) {
            throw new UncheckedException(e);
        }

    }

}
