package fr.belmerix.gind.commons.utils.ws;

import java.util.Map;

import javax.xml.ws.Endpoint;

/**
 * Base of the web-service plug-ins that a service container finds with java.util.ServiceLoader:
 * the container gives the plug-in its port, then its configuration through onInit.
 */
public abstract class SPIWebServicePrimitives {

    /**
     * Stays 0 until setPort, and registerWSImplementation uses it as it stands.
     */
    protected int port;

    public abstract void onInit(Map<String, Object> context);

    public void setPort(int port) {
        this.port = port;
    }

    public String getPrettyHost() {
        return "localhost";
    }

    public String createAddress(String host, int port, String serviceName) {
        return "http://" + host + ":" + port + "/" + serviceName;
    }

    /** Publishes the implementor as a SOAP endpoint at createAddress(getPrettyHost(), port, serviceName). */
    public Endpoint registerWSImplementation(String serviceName, Object implementor) {
        return Endpoint.publish(createAddress(getPrettyHost(), port, serviceName), implementor);
    }

}
