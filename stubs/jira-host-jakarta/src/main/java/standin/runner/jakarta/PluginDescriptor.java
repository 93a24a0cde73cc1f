// Stand-in for the host's plugin descriptor reader: the modules of atlassian-plugin.xml that the runner loads.
package standin.runner.jakarta;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The plugin key and the modules the runner mounts, read from the descriptor on the classpath. */
public final class PluginDescriptor {

    static final class WebModule {
        String key;
        String className;
        final List<String> urlPatterns = new ArrayList<>();
        final Map<String, String> initParams = new LinkedHashMap<>();
    }

    static final class Rest {
        String path;
        String version;
        final List<String> packages = new ArrayList<>();
    }

    /** A web resource: its downloadable resources by name (name -> classpath location). */
    static final class WebResource {
        String key;
        final Map<String, String> downloads = new LinkedHashMap<>();
    }

    String key;
    final List<String> i18n = new ArrayList<>();
    final List<WebModule> servlets = new ArrayList<>();
    final List<Rest> rests = new ArrayList<>();
    final Map<String, WebResource> webResources = new LinkedHashMap<>();
    /** The automation rule components: module key -> class name. */
    final Map<String, String> ruleComponents = new LinkedHashMap<>();

    static PluginDescriptor read(ClassLoader loader, String resource) throws Exception {
        PluginDescriptor d = new PluginDescriptor();
        Element root;
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("no " + resource + " on the classpath");
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        d.key = root.getAttribute("key");
        for (Element e : children(root, null)) {
            switch (e.getTagName()) {
                case "resource":
                    if ("i18n".equals(e.getAttribute("type"))) {
                        d.i18n.add(e.getAttribute("location"));
                    }
                    break;
                case "servlet":
                    WebModule m = new WebModule();
                    m.key = e.getAttribute("key");
                    m.className = e.getAttribute("class");
                    children(e, "url-pattern").forEach(c -> m.urlPatterns.add(c.getTextContent().trim()));
                    for (Element p : children(e, "init-param")) {
                        m.initParams.put(children(p, "param-name").get(0).getTextContent().trim(),
                                children(p, "param-value").get(0).getTextContent().trim());
                    }
                    d.servlets.add(m);
                    break;
                case "rest":
                    Rest rest = new Rest();
                    rest.path = e.getAttribute("path");
                    rest.version = e.getAttribute("version");
                    children(e, "package").forEach(c -> rest.packages.add(c.getTextContent().trim()));
                    d.rests.add(rest);
                    break;
                case "web-resource":
                    WebResource wr = new WebResource();
                    wr.key = e.getAttribute("key");
                    for (Element r : children(e, "resource")) {
                        if ("download".equals(r.getAttribute("type"))) {
                            wr.downloads.put(r.getAttribute("name"), r.getAttribute("location"));
                        }
                    }
                    d.webResources.put(wr.key, wr);
                    break;
                case "automation-rule-component":
                    d.ruleComponents.put(e.getAttribute("key"), e.getAttribute("class"));
                    break;
                default:
                    break;
            }
        }
        return d;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
