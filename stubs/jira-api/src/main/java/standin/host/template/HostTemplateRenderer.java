// Stand-in for the host's TemplateRenderer: renders the plugin's Velocity templates with Apache Velocity.
package standin.host.template;

import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import standin.host.HostComponent;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Templates are read from the classpath of the thread context class loader (the plugin's), one
 * Velocity engine per class loader so that two plugins' templates of the same name stay apart.
 */
@HostComponent
public class HostTemplateRenderer implements TemplateRenderer {

    private final Map<ClassLoader, VelocityEngine> engines = new WeakHashMap<>();

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = HostTemplateRenderer.class.getClassLoader();
        }
        try {
            engine(loader).getTemplate(templateName, StandardCharsets.UTF_8.name())
                    .merge(new VelocityContext(context == null ? new HashMap<>() : new HashMap<>(context)), writer);
        } catch (VelocityException e) {
            throw new RenderingException("Cannot render " + templateName + ": " + e.getMessage(), e);
        }
        writer.flush();
    }

    private synchronized VelocityEngine engine(ClassLoader loader) {
        return engines.computeIfAbsent(loader, l -> {
            VelocityEngine engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
            engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
            engine.setProperty(RuntimeConstants.INPUT_ENCODING, StandardCharsets.UTF_8.name());
            engine.init();
            return engine;
        });
    }
}
