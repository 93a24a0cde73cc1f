/*
 * Stores and updates IUMAlert rows in Active Objects and is exported as a service. save turns an
 * IUMAlertDTO into a column map and creates the row inside a transaction. The finders select
 * active alerts overall, for admins or for users, and the dismiss methods load the admin or user
 * active alerts and switch each one off. updateAlert and deleteAlert act on a single alert id.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.jira.addon.IUM.model.IUMAlert;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository to store alerts in Active Objects
 */
@ExportAsService({IUMAlertRepository.class})
@Named("IUMAlertRepository")
public class IUMAlertRepository {
    private static final Logger logger = LoggerFactory.getLogger(IUMAlertRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public IUMAlertRepository(ActiveObjects ao) {
        this.ao = ao;
    }


    // Returns null and writes nothing when UtilRepository.checkAO(ao) is false; otherwise it
    // returns the newly created alert.
    public IUMAlert save(IUMAlertDTO alertDTO) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called save for user {}", alertDTO.getUserName());
        }
        if (!UtilRepository.checkAO(ao)) {
            return null;
        }
        // Keys are IUMAlert's column-name constants, which ao.create matches to the entity's
        // columns.
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put(IUMAlert.ACTIVE, alertDTO.isActive());
        values.put(IUMAlert.ADMIN, alertDTO.isAdmin());
        values.put(IUMAlert.USER, alertDTO.isUser());
        values.put(IUMAlert.USER_NAME, alertDTO.getUserName());
        values.put(IUMAlert.MESSAGE, alertDTO.getMessage());
        values.put(IUMAlert.TYPE, alertDTO.getType());

        IUMAlert response = ao.executeInTransaction(new TransactionCallback<IUMAlert>() {
            @Override
            public IUMAlert doInTransaction() {
                return ao.create(IUMAlert.class, values);
            }
        });
        logger.debug("Successfully save for user {}", alertDTO.getUserName());
        return response;
    }


    public IUMAlert[] getActiveAlerts() {
        return ao.find(IUMAlert.class, Query.select().where(IUMAlert.ACTIVE + " = ?", true));
    }

    public IUMAlert[] getAdminActiveAlerts() {
        // Both placeholders get true, so an alert must be active and flagged for admins; user
        // alerts are found the same way through USER.
        return ao.find(IUMAlert.class, Query.select().where(IUMAlert.ACTIVE + " = ? AND " + IUMAlert.ADMIN + " = ? ", true, true));
    }

    // Returns the alerts that were active for admins, each now set inactive and saved one by one,
    // or an empty array when there were none.
    public IUMAlert[] dismissAdminActiveAlert() {
        IUMAlert[] alerts = getAdminActiveAlerts();
        if (alerts.length > 0) {
            for (IUMAlert alert : alerts) {
                alert.setActive(false);
                alert.save();
            }
        }
        return alerts;
    }

    public IUMAlert[] getUserActiveAlerts() {
        return ao.find(IUMAlert.class, Query.select().where(IUMAlert.ACTIVE + " = ? AND " + IUMAlert.USER + " = ? ", true, true));
    }

    // Works like the admin case, for alerts flagged USER; an alert flagged for both is switched
    // off by either dismiss.
    public IUMAlert[] dismissUserActiveAlert() {
        IUMAlert[] alerts = getUserActiveAlerts();
        if (alerts.length > 0) {
            for (IUMAlert alert : alerts) {
                alert.setActive(false);
                alert.save();
            }
        }
        return alerts;
    }

    // An id with no row is ignored without error.
    public void updateAlert(int alertId, boolean isActive) {
        IUMAlert alert = ao.get(IUMAlert.class, alertId);
        if (alert != null) {
            alert.setActive(isActive);
            alert.save();
        }
    }

    public void deleteAlert(int alertId) {
        IUMAlert alert = ao.get(IUMAlert.class, alertId);
        if (alert != null) {
            ao.delete(alert);
        }
    }

}
