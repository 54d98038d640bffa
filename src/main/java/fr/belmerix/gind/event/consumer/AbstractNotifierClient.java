package fr.belmerix.gind.event.consumer;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

/** A consumer inside the producer's program: the Notifier hands it the Notify instead of sending it. */
public abstract class AbstractNotifierClient {

    /**
     * The consumer address whose notifications this client receives instead of an HTTP send.
     */
    public abstract String getAddress();

    public abstract void notify(GJaxbNotify notify);

}
