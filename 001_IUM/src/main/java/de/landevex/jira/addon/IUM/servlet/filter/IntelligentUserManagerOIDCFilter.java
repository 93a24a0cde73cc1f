/*
 * Servlet filter that watches OIDC callback requests, meaning requests with both a code and a
 * state parameter, once the license is valid and an IdP config id is stored in DAO. It finds the
 * stored IdP among the IdpConfigService configs by id. If that config is an OidcConfig that
 * excludes customer logins, it calls configRepository.updateById(id, true) and reloads the config
 * by name. Every path ends by calling the chain. Once a config id is stored, later calls pass an
 * XSSHttpServletRequestWrapper instead of the original request. Exceptions from the lookup and
 * from the rest of the chain are logged and not rethrown.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.authentication.api.config.IdpConfig;
import com.atlassian.plugins.authentication.api.config.IdpConfigService;
import com.atlassian.plugins.authentication.api.config.oidc.OidcConfig;
import com.atlassian.sal.api.ApplicationProperties;

import de.landevex.jira.addon.IUM.cache.SharedCacheService;
import de.landevex.jira.addon.IUM.conditions.ConditionEvaluatorImpl;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.repository.ConfigRepository;
import de.landevex.jira.addon.IUM.utils.HTTPDebugUtil;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerOIDCFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerOIDCFilter.class);
    @ComponentImport
    private final IdpConfigService idpConfigService;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    
    private final ConfigRepository configRepository;
    private final SharedCacheService sharedCacheService;
    
    @Inject
    public IntelligentUserManagerOIDCFilter(final IdpConfigService idpConfigService, final ApplicationProperties applicationProperties, final ConfigRepository configRepository, final SharedCacheService sharedCacheService) {
        this.idpConfigService = idpConfigService;
        this.applicationProperties=applicationProperties;
        this.configRepository = configRepository;
        this.sharedCacheService = sharedCacheService;
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Without a valid license, the original, unwrapped request goes on at once.
        if (!ConditionEvaluatorImpl.isLicenseValid() ) {
            chain.doFilter(request, response);
            return;
        }
        
        if(LOG.isDebugEnabled()) {
        	 LOG.info("IntelligentUserManagerOIDCFilter doFilter debug request");
        	 // Request data is dumped only while debug logging is on.
        	 HTTPDebugUtil.doDebugRequestData(request, response);
        }
        
        
        // A null or empty stored id means there is no IdP to watch, so the filter does nothing
        // more.
        if(StringUtils.isEmpty(DAO.getIdpConfig())) {
        	chain.doFilter(request, response);
        	return;
        }

        // From here on, parameters are read through the wrapper, and the wrapped request is what
        // the chain receives.
        final HttpServletRequest httpRequest = new XSSHttpServletRequestWrapper((HttpServletRequest) request, applicationProperties);
       
        final String code = httpRequest.getParameter("code");
        final String state = httpRequest.getParameter("state");
        // A request missing either parameter is not treated as a callback.
        if(code == null || state == null) {
        	chain.doFilter(httpRequest, response);
			return;
        }	
   
        if(LOG.isDebugEnabled())
        	LOG.debug("OIDC call code={} state={}", code, state);
        IdpConfig idpConfig = null;
        try {
        	
			final List<IdpConfig> idpConfigs = idpConfigService.getIdpConfigs();
			// The stored id is parsed with 0 as the fallback value. The first config whose id
			// equals it is used, or null if none does.
			final long idConfig = ParseUtil.safeParseInt(DAO.getIdpConfig(), 0);
			idpConfig = idpConfigs.stream().filter(idc -> idc.getId() == idConfig).findFirst().orElse(null);

			if(idpConfig != null && idpConfig instanceof OidcConfig )  {
				final OidcConfig oidcConfig = (OidcConfig) idpConfig;
				// The update runs only when the config does not include customer logins, so a
				// config that already includes them is left as it is.
				if(!oidcConfig.isIncludeCustomerLogins()) {
					// update the stored configuration, then reload it by name
					configRepository.updateById(idpConfig.getId(), true);
					
					// The list read before the update is reloaded, and an OidcConfig with the same
					// name, compared case-insensitively, replaces the held config. If none is
					// found, the earlier object stays.
					final IdpConfig newIdpConfig = idpConfigService.getIdpConfigs().stream().filter(idc -> idc instanceof OidcConfig).filter(idc -> idc.getName().equalsIgnoreCase(oidcConfig.getName())).findFirst().orElse(null);
					if(newIdpConfig != null)
						idpConfig = newIdpConfig;
				}
			}
			
		} catch (Exception e) {
			LOG.error("Exception="+e.getMessage(), e);
		}
        // With no matching config, the request goes on without further logging.
        if(idpConfig == null) {
        	chain.doFilter(httpRequest, response);
			return;
        }	
 

        
        // An exception from later filters or the servlet is logged and swallowed here, so the
        // container does not see it.
        try {
        		if(LOG.isDebugEnabled())
        			LOG.debug("OIDC idpConfig code={} isIncludeCustomerLogins={}", idpConfig, idpConfig.isIncludeCustomerLogins());
				chain.doFilter(httpRequest, response);
			} catch (Exception e) {
				LOG.error("Exception"+ e.getMessage(),e);
			}
		return;        
    }
    
}
