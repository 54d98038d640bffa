/*
 * Reads JAXB objects from a URL and writes them into new DOM documents, rethrowing failures as
 * SOAException. Both directions share a cache that holds one JAXBContext per class, built on first
 * use. Each call creates its own marshaller or unmarshaller from the cached context.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XMLJAXBContext {

    private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();
    private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

    public static XMLJAXBContext getInstance() {
        return INSTANCE;
    }

    private JAXBContext context(Class<?> clazz) throws JAXBException {
        JAXBContext context = contexts.get(clazz);
        if (context == null) {
            context = JAXBContext.newInstance(clazz);
            contexts.put(clazz, context);
        }
        return context;
    }

    public <T> T unmarshallDocument(URL url, Class<T> clazz) throws SOAException {
        try (InputStream input = url.openStream()) {
            // Passing clazz to unmarshal binds the root to that class whatever the root element's
            // name, and getValue drops the JAXBElement wrapper. The try-with-resources closes the
            // stream even when parsing fails.
            return context(clazz).createUnmarshaller().unmarshal(new StreamSource(input), clazz).getValue();
        } catch (Exception e) {
            throw new SOAException(e);
        }
    }

    /** The object, whose class has a root element, marshalled into a new DOM document. */
    public Document marshallAnyElement(Object object) throws SOAException {
        try {
            DOMResult result = new DOMResult();
            context(object.getClass()).createMarshaller().marshal(object, result);
            // A DOMResult created without a node makes a new Document to hold the output, which is
            // why the cast holds.
            return (Document) result.getNode();
        } catch (Exception e) {
            throw new SOAException(e);
        }
    }

}
