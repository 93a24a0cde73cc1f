/*
 * Implements SamlService as a Spring service whose lookup returns an empty string for any
 * parameter, null included, and reads nothing from the parameter.
 */
package de.landevex.jira.addon.IUM.service.impl;

import de.landevex.jira.addon.IUM.service.SamlService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SamlServiceImpl implements SamlService {

    private static final Logger log = LoggerFactory.getLogger(SamlServiceImpl.class);

    @Override
    public String getSAMLUserFromSAMLResponse(String samlPar){
        return "";
    }
}
