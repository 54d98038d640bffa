package fr.belmerix.gind.event.producer;

import gind.org.oasis_open.docs.wsrf.rp_2.GJaxbGetResourcePropertyResponse;

import javax.xml.namespace.QName;

/** Answers the resource properties of the producer other than its TopicSet. */
public interface ResourcesManager {

    /** The property's response, or null when this manager doesn't know the name. */
    GJaxbGetResourcePropertyResponse getSpecificResourceProperty(QName name);

}
