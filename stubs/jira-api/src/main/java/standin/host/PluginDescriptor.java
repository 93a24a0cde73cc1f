// Stand-in for the host's plugin descriptor reader: the modules of atlassian-plugin.xml that the runners load.
package standin.host;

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

    /** Jira's filter locations, in the order the host runs them. */
    public static final List<String> LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

    public static final class WebModule {
        public String key;
        public String className;
        public String location;
        public int weight;
        public final List<String> urlPatterns = new ArrayList<>();
        public final Map<String, String> initParams = new LinkedHashMap<>();
        /** Dispatcher type names (REQUEST when none is given). */
        public final List<String> dispatchers = new ArrayList<>();
    }

    public static final class Rest {
        public String path;
        public String version;
        public final List<String> packages = new ArrayList<>();
    }

    /** A web resource: its downloadable resources by name (name -> classpath location). */
    public static final class WebResource {
        public String key;
        public final Map<String, String> downloads = new LinkedHashMap<>();
    }

    public String key;
    public final List<String> i18n = new ArrayList<>();
    public final List<String> aoEntities = new ArrayList<>();
    public final List<String> upgradeTasks = new ArrayList<>();
    public final List<WebModule> servlets = new ArrayList<>();
    public final List<WebModule> filters = new ArrayList<>();
    public final List<Rest> rests = new ArrayList<>();
    public final Map<String, WebResource> webResources = new LinkedHashMap<>();
    /** The automation rule components: module key -> class name. */
    public final Map<String, String> ruleComponents = new LinkedHashMap<>();
    /** The incoming-mail handlers: module key -> class name. */
    public final Map<String, String> messageHandlers = new LinkedHashMap<>();

    public static PluginDescriptor read(ClassLoader loader, String resource) throws Exception {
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
                case "ao":
                    children(e, "entity").forEach(c -> d.aoEntities.add(c.getTextContent().trim()));
                    children(e, "upgradeTask").forEach(c -> d.upgradeTasks.add(c.getTextContent().trim()));
                    break;
                case "servlet":
                    d.servlets.add(webModule(e));
                    break;
                case "servlet-filter":
                    d.filters.add(webModule(e));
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
                case "message-handler":
                    d.messageHandlers.put(e.getAttribute("key"), e.getAttribute("class"));
                    break;
                // Any other module type is skipped, whereas the plugin framework also loads module
                // types that this reader has no case for, such as web-item.
                default:
                    break;
            }
        }
        return d;
    }

    private static WebModule webModule(Element e) {
        WebModule m = new WebModule();
        m.key = e.getAttribute("key");
        m.className = e.getAttribute("class");
        m.location = e.getAttribute("location").isEmpty() ? "before-dispatch" : e.getAttribute("location");
        m.weight = e.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(e.getAttribute("weight").trim());
        children(e, "url-pattern").forEach(c -> m.urlPatterns.add(c.getTextContent().trim()));
        for (Element p : children(e, "init-param")) {
            m.initParams.put(children(p, "param-name").get(0).getTextContent().trim(),
                    children(p, "param-value").get(0).getTextContent().trim());
        }
        children(e, "dispatcher").forEach(c -> m.dispatchers.add(c.getTextContent().trim()));
        if (m.dispatchers.isEmpty()) {
            m.dispatchers.add("REQUEST");
        }
        return m;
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
