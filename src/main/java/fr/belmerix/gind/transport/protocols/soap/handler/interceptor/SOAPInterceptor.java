package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

/** An interceptor of the SOAP requests that a SOAPSender sends. */
public interface SOAPInterceptor {
}
