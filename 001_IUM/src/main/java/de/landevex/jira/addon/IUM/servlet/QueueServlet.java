/*
 * Renders a login template for both GET and POST. The os_username, os_password and os_destination
 * request parameters are passed to the template unchanged, read through
 * XSSHttpServletRequestWrapper. No authentication or other check happens in this servlet.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.jira.addon.IUM.servlet.filter.XSSHttpServletRequestWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

@Component
public class QueueServlet extends HttpServlet {
    private static final long serialVersionUID = 3133173070139987263L;

    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final PluginController pluginController;


    @Inject
    public QueueServlet(PluginController pluginController,
                        TemplateRenderer renderer,
                        ApplicationProperties applicationProperties){
        this.renderer = renderer;
        this.pluginController = pluginController;
        this.applicationProperties = applicationProperties;
    }

    /**
     * GET and POST do the same thing: wrap the request and render the login template.
     */
    protected void doGet(HttpServletRequest request,HttpServletResponse response)
            throws ServletException, IOException {
        XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper(request, applicationProperties);
        renderLoginVM(xssRequest, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        XSSHttpServletRequestWrapper xssRequest = new XSSHttpServletRequestWrapper(request, applicationProperties);
        renderLoginVM(xssRequest, response);
    }


    /**
     * A parameter missing from the request is put into the template context as null.
     */
    private void renderLoginVM(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        String user = request.getParameter("os_username");
        String pass = request.getParameter("os_password");
        String dest = request.getParameter("os_destination");

        Map<String, Object> context = new HashMap<String, Object>();

        context.put("user",user);
        context.put("pass",pass);
        context.put("dest",dest);

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/login_IUM.vm", context, response.getWriter());
    }

}
