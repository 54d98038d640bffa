/*
 * Checked exception carrying only a cause; the XML, JAXB and SOAP helpers wrap their failures in
 * it.
 */
package fr.belmerix.gind.commons.utils.jaxb;

public class SOAException extends Exception {

    public SOAException(Throwable cause) {
        super(cause);
    }

}
