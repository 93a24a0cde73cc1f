// Stand-in for the authentication plugin's IdpConfigService: the identity provider configurations of table "AO_ED669C_IDP_CONFIG".
package standin.host.misc;

import com.atlassian.plugins.authentication.api.config.IdpConfig;
import com.atlassian.plugins.authentication.api.config.IdpConfigService;
import com.atlassian.plugins.authentication.api.config.IdpSearchParameters;
import com.atlassian.plugins.authentication.api.config.SsoType;
import com.atlassian.plugins.authentication.api.config.oidc.OidcConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import standin.host.HostComponent;
import standin.host.HostDatabase;

/** A row whose "SSO_TYPE" is OIDC is an OidcConfig; any other row a config of its own SSO type. */
@HostComponent
public class HostIdpConfigService implements IdpConfigService {

    private static final String SELECT = "SELECT \"ID\", \"NAME\", \"ISSUER\", \"SSO_TYPE\", \"ENABLED\", \"INCLUDE_CUSTOMER_LOGINS\""
            + " FROM \"AO_ED669C_IDP_CONFIG\"";

    public HostIdpConfigService() {
    }

    @Override
    public IdpConfig getIdpConfig(Long id) {
        List<IdpConfig> configs = query(SELECT + " WHERE \"ID\" = ?", id);
        return configs.isEmpty() ? null : configs.get(0);
    }

    @Override
    public List<IdpConfig> getIdpConfigs() {
        return query(SELECT + " ORDER BY \"ID\"");
    }

    /** The configs of the SSO type the parameters restrict to (all when none). */
    @Override
    public List<IdpConfig> getIdpConfigs(IdpSearchParameters parameters) {
        SsoType type = parameters == null ? null : parameters.getSsoTypeRestriction();
        return type == null ? getIdpConfigs() : query(SELECT + " WHERE upper(\"SSO_TYPE\") = ? ORDER BY \"ID\"", type.name());
    }

    private static List<IdpConfig> query(String sql, Object... parameters) {
        List<IdpConfig> configs = new ArrayList<>();
        try (Connection connection = HostDatabase.get().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Long id = rs.getLong(1);
                    boolean includeCustomerLogins = rs.getBoolean(6);
                    configs.add(SsoType.OIDC.name().equalsIgnoreCase(rs.getString(4))
                            ? new OidcConfig(id, rs.getString(2), rs.getString(3), rs.getBoolean(5), includeCustomerLogins)
                            : new OtherConfig(id, rs.getString(2), rs.getString(3), rs.getBoolean(5), includeCustomerLogins));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the identity provider configurations: " + e.getMessage(), e);
        }
        return configs;
    }

    /** A config of another SSO type than OIDC. */
    private static final class OtherConfig extends IdpConfig {
        private final boolean includeCustomerLogins;

        OtherConfig(Long id, String name, String issuer, boolean enabled, boolean includeCustomerLogins) {
            super(id, name, issuer, enabled);
            this.includeCustomerLogins = includeCustomerLogins;
        }

        @Override
        public boolean isIncludeCustomerLogins() {
            return includeCustomerLogins;
        }
    }
}
