/*
 * Declares no methods, so implementing it places no obligations on a class.
 */
package de.landevex.jira.addon.IUM.service;

public interface UserManagementService {
}
