/*
 * Defines a lookup that returns a user string taken from a SAML parameter.
 */
package de.landevex.jira.addon.IUM.service;

public interface SamlService {

    String getSAMLUserFromSAMLResponse(String samlPar);

}
