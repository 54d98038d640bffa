/*
 * Serializes one DOM element to text with an identity JAXP transformer and rethrows any failure as
 * SOAException. It leaves out the XML declaration so the text can sit inside another document, as
 * in the envelope body SOAPSender builds.
 */
package fr.belmerix.gind.commons.utils.xml;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class XMLCompactPrinter {

    /** The element as XML text, without declaration nor indentation. */
    public static String print(Element element) throws SOAException {
        try {
            // A new Transformer is made on each call because one Transformer must not be used by
            // several threads at once.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new SOAException(e);
        }
    }

}
