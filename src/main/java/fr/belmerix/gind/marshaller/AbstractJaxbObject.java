package fr.belmerix.gind.marshaller;

import javax.xml.bind.annotation.XmlTransient;

/** Base class of every generated JAXB class. */
@XmlTransient
public abstract class AbstractJaxbObject {
}
