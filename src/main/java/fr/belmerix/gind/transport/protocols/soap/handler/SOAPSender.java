/*
 * Posts a DOM document to an address as a SOAP 1.1 request. It prints the document element
 * compactly, wraps it in an envelope body and sends it over HttpURLConnection, reading back only
 * the status code and never the response body. Connection or I/O failures, and any status of 400
 * or above, become SOAException.
 */
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

/** Sends a document as the body of a SOAP 1.1 request. */
public class SOAPSender {

    public SOAPSender(SOAPInterceptor[] interceptors) {
        // SOAPInterceptor declares no member yet: there is nothing to apply
    }

    public void sendSoapRequest(Document request, String address, String soapAction) throws SOAException {
        int status;
        try {
            String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + XMLCompactPrinter.print(request.getDocumentElement())
                    + "</soapenv:Body></soapenv:Envelope>";
            HttpURLConnection connection = (HttpURLConnection) URI.create(address).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // SOAP 1.1 sends the SOAPAction value in quotes, e.g. the action urn:notify goes out
            // as "urn:notify".
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            throw new SOAException(e);
        }
        // The status check sits after the try so this exception is not caught and wrapped again by
        // the catch; e.g. a 500 gives "HTTP 500 from " followed by the address.
        if (status >= 400) {
            throw new SOAException(new Exception("HTTP " + status + " from " + address));
        }
    }

}
