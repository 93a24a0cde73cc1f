// Stand-in for the host's web resource manager (PageBuilderService and its assembler): collects the web resources a
// page requires during a request and writes their <script>/<link> tags, from the plugins' atlassian-plugin.xml. It
// does not evaluate the web resources' conditions (the plugins' resources have no downloads).
package standin.host.misc;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.AssembledResources;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.atlassian.webresource.api.assembler.WebResourceSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.host.HostComponent;
import standin.host.RequestScope;

/**
 * The resources required on the current thread are dropped by {@link RequestScope#clear()} and by
 * draining them. A web resource {@code <plugin key>:<module key>} is a {@code <web-resource>} of a
 * plugin descriptor; its download resources are served (by
 * the runner) at {@code <base path>/download/resources/<plugin key>:<module key>/<name>}.
 */
@HostComponent
public class HostPageBuilderService implements PageBuilderService, WebResourceAssembler, RequiredResources, AssembledResources {

    private static final Logger LOG = LoggerFactory.getLogger(HostPageBuilderService.class);
    private static final ThreadLocal<Set<String>> REQUIRED = ThreadLocal.withInitial(LinkedHashSet::new);

    static {
        RequestScope.onClear(REQUIRED::remove);
    }

    private final ApplicationProperties applicationProperties;

    public HostPageBuilderService(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public WebResourceAssembler assembler() {
        return this;
    }

    @Override
    public RequiredResources resources() {
        return this;
    }

    @Override
    public AssembledResources assembled() {
        return this;
    }

    @Override
    public RequiredResources requireWebResource(String moduleKey) {
        REQUIRED.get().add(moduleKey);
        return this;
    }

    /** Requires every web resource of the context. */
    @Override
    public RequiredResources requireContext(String context) {
        for (WebResource webResource : webResources()) {
            if (webResource.contexts.contains(context)) {
                REQUIRED.get().add(webResource.completeKey);
            }
        }
        return this;
    }

    /** The resources required so far on this thread; they are required no more. */
    @Override
    public WebResourceSet drainIncludedResources() {
        List<String> keys = new ArrayList<>(REQUIRED.get());
        REQUIRED.get().clear();
        return (writer, urlMode) -> writeHtmlTags(keys, writer, urlMode);
    }

    private void writeHtmlTags(List<String> keys, Writer writer, UrlMode urlMode) {
        String basePath = URI.create(applicationProperties.getBaseUrl()).getPath();
        List<WebResource> webResources = webResources();
        try {
            for (String key : keys) {
                WebResource webResource = webResources.stream().filter(w -> w.completeKey.equals(key)).findFirst().orElse(null);
                if (webResource == null) {
                    LOG.warn("No web resource {} in the plugin descriptors", key);
                    continue;
                }
                for (String name : webResource.downloads) {
                    String url = escape(basePath + "/download/resources/" + key + "/" + name);
                    if (name.endsWith(".js")) {
                        writer.write("<script type=\"text/javascript\" src=\"" + url + "\"></script>\n");
                    } else if (name.endsWith(".css")) {
                        writer.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"" + url + "\" media=\"all\">\n");
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The web resources of the plugin descriptors. */
    private static List<WebResource> webResources() {
        List<WebResource> webResources = new ArrayList<>();
        for (Element plugin : PluginDescriptors.all()) {
            NodeList modules = plugin.getElementsByTagName("web-resource");
            for (int i = 0; i < modules.getLength(); i++) {
                webResources.add(new WebResource(plugin.getAttribute("key"), (Element) modules.item(i)));
            }
        }
        return webResources;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static final class WebResource {
        final String completeKey;
        final Set<String> contexts = new LinkedHashSet<>();
        final List<String> downloads = new ArrayList<>();

        WebResource(String pluginKey, Element module) {
            completeKey = pluginKey + ":" + module.getAttribute("key");
            NodeList contextElements = module.getElementsByTagName("context");
            for (int i = 0; i < contextElements.getLength(); i++) {
                contexts.add(contextElements.item(i).getTextContent().trim());
            }
            NodeList resources = module.getElementsByTagName("resource");
            for (int i = 0; i < resources.getLength(); i++) {
                Element resource = (Element) resources.item(i);
                if ("download".equals(resource.getAttribute("type"))) {
                    downloads.add(resource.getAttribute("name"));
                }
            }
        }
    }
}
