/*
 * Shows the license entry page with the stored side license and the add-on's raw license text from
 * the plugin license manager, after marking the request as a web-sudo request. A POST reads the
 * licenseType parameter and then defers to the standard HttpServlet POST handling.
 */
package de.landevex.jira.addon.IUM.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Maps;

import de.landevex.jira.addon.IUM.config.DAO;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseServlet extends HttpServlet {
  private static final Logger log = LoggerFactory.getLogger(LicenseServlet.class);

  @ComponentImport
  private final PluginLicenseManager pluginLicenseManager;
  @ComponentImport
  private final TemplateRenderer templateRenderer;
  @ComponentImport
  private final WebSudoManager webSudoManager;

  public LicenseServlet(PluginLicenseManager pluginLicenseManager, TemplateRenderer templateRenderer, WebSudoManager webSudoManager) {
    this.pluginLicenseManager = pluginLicenseManager;
    this.templateRenderer = templateRenderer;
    this.webSudoManager = webSudoManager;
  }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws
            ServletException, IOException
    {
      // Throws WebSudoSessionException when the session has no web sudo; this method has no catch,
      // so the exception propagates to the caller.
      webSudoManager.willExecuteWebSudoRequest(req);

      String jiraLicense = "";
      // jiraLicense stays "" when no license is defined; getLicense is queried a second time to
      // get the raw text.
      if (pluginLicenseManager.getLicense().isDefined()) {
        jiraLicense = pluginLicenseManager.getLicense().get().getRawLicense();
      }
      final Map<String, Object> attributes = Maps.newHashMap();
      attributes.put("sideLicense", DAO.getSideLicense());
      attributes.put("jiraLicense", jiraLicense);
      // True only when a non-empty side license is stored in DAO.
      attributes.put("showSideLicense", !DAO.getSideLicense().isEmpty());

      resp.setContentType("text/html;charset=utf-8");
      templateRenderer.render("templates/license_entry_page.vm", attributes, resp.getWriter());
    }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws
          ServletException, IOException
  {
    getParameter(req, "licenseType").toLowerCase();
    super.doPost(req, resp);
  }

  /**
   * Missing parameters become "", so calls on the result need no null check.
   */
  private String getParameter(final HttpServletRequest request, final String parameter) {
    return (request.getParameter(parameter) != null) ? request.getParameter(parameter) : "";
  }


}
