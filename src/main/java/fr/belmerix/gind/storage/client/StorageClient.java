/*
 * Wraps a CXF JAX-WS proxy of the Storage interface that is built once in the constructor for the
 * given address. put, query and remove pass the request through unchanged and let the service's
 * Fault propagate.
 */
package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.gind.emac.storage.Fault;
import fr.gind.emac.storage.Storage;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

/** SOAP client of the storage service at the given address. */
public class StorageClient {

    private final Storage storage;

    public StorageClient(String address) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(Storage.class);
        factory.setAddress(address);
        storage = (Storage) factory.create();
    }

    public GJaxbPutResponse put(GJaxbPut request) throws Fault {
        return storage.put(request);
    }

    public GJaxbQueryResponse query(GJaxbQuery request) throws Fault {
        return storage.query(request);
    }

    /**
     * The service's remove response is discarded.
     */
    public void remove(GJaxbRemove request) throws Fault {
        storage.remove(request);
    }

}
