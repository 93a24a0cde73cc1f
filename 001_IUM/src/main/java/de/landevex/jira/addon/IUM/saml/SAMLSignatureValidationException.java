/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package de.landevex.jira.addon.IUM.saml;

public class SAMLSignatureValidationException extends RuntimeException {

    public SAMLSignatureValidationException(final String message) {
        super(message);
    }
}
