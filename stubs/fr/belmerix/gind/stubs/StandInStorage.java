// Stand-in for the storage service, a document store behind SOAP that can't be had here.
// It keeps the documents in memory, per collection, and is published with CXF at the address given to it.
package fr.belmerix.gind.stubs;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.GJaxbRemoveResponse;
import fr.gind.emac.storage.Fault;
import fr.gind.emac.storage.Storage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.w3c.dom.Element;

@WebService(endpointInterface = "fr.gind.emac.storage.Storage")
public class StandInStorage implements Storage {

    private final Map<String, List<Document>> collections = new ConcurrentHashMap<String, List<Document>>();

    public static StandInStorage publish(String address) {
        StandInStorage storage = new StandInStorage();
        Endpoint.publish(address, storage);
        return storage;
    }

    public List<Document> collection(String name) {
        return collections.computeIfAbsent(name, n -> new ArrayList<Document>());
    }

    @Override
    public synchronized GJaxbPutResponse put(GJaxbPut request) throws Fault {
        Document document = Document.parse(request.getAny().getTextContent());
        document.put("_id", new ObjectId());
        collection(request.getCollection()).add(document);
        GJaxbPutResponse response = new GJaxbPutResponse();
        response.setId(document.get("_id").toString());
        return response;
    }

    @Override
    public synchronized GJaxbQueryResponse query(GJaxbQuery request) throws Fault {
        Document query = Document.parse(request.getQuery());
        GJaxbQueryResponse response = new GJaxbQueryResponse();
        try {
            for (Document document : collection(request.getCollection())) {
                if (query.entrySet().stream().allMatch(e -> matches(document, e.getKey(), e.getValue()))) {
                    String json = "<gind:json xmlns:gind=\"http://www.emac.gind.fr/json\"></gind:json>";
                    Element element = DOMUtil.getInstance().parse(new ByteArrayInputStream(json.getBytes())).getDocumentElement();
                    element.setTextContent(document.toJson());
                    response.getAny().add(element);
                }
            }
        } catch (Exception e) {
            throw new Fault(e.getMessage(), e);
        }
        return response;
    }

    /** The value at the dotted path equals the expected one; a missing field doesn't match. */
    private static boolean matches(Document document, String path, Object expected) {
        Object value = document;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Document) || !((Document) value).containsKey(key)) {
                return false;
            }
            value = ((Document) value).get(key);
        }
        return Objects.equals(value, expected);
    }

    @Override
    public synchronized GJaxbRemoveResponse remove(GJaxbRemove request) throws Fault {
        collection(request.getCollection()).removeIf(d -> d.get("_id").toString().equals(request.getId()));
        return new GJaxbRemoveResponse();
    }

}
