/*
 * Reports whether Active Objects is usable: true only when the instance is non-null and its module
 * metadata says initialized.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;

public class UtilRepository {
    public static boolean checkAO(ActiveObjects ao) {
        if(ao==null)return false;

        if(!ao.moduleMetaData().isInitialized()) {
            return false;
        }

        return true;
    }
}
