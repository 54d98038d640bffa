// Stand-in for the service container that hosts the SPI web-service plug-ins; not the real container.
// Arguments are key=value pairs: port (default 8080) is the plug-ins' host port, the others their context.
// It publishes the storage stand-in at storage-address, then starts every registered plug-in and keeps running.
package fr.belmerix.gind.stubs;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class StandInContainer {

    public static void main(String[] args) throws Exception {
        Map<String, Object> context = new HashMap<String, Object>();
        for (String arg : args) {
            context.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        StandInStorage.publish((String) context.get("storage-address"));
        for (SPIWebServicePrimitives plugin : ServiceLoader.load(SPIWebServicePrimitives.class)) {
            plugin.setPort(Integer.parseInt((String) context.getOrDefault("port", "8080")));
            plugin.onInit(context);
            System.out.println("Started " + plugin.getClass().getName());
        }
        Thread.currentThread().join();
    }

}
