// Stand-in for the host's plugin registry: the plugin descriptors (atlassian-plugin.xml) the host runs.
package standin.host.misc;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** The root elements of the plugin descriptors on the thread context class loader (else this class's). */
final class PluginDescriptors {

    private PluginDescriptors() {
    }

    static List<Element> all() {
        List<Element> plugins = new ArrayList<>();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> descriptors = (classLoader != null ? classLoader : PluginDescriptors.class.getClassLoader())
                    .getResources("atlassian-plugin.xml");
            while (descriptors.hasMoreElements()) {
                try (InputStream in = descriptors.nextElement().openStream()) {
                    plugins.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the plugin descriptors: " + e.getMessage(), e);
        }
        return plugins;
    }
}
