// Stand-in for com.atlassian.plugins.authentication.api.config.IdpConfigService (host API).
package com.atlassian.plugins.authentication.api.config;

import java.util.List;

public interface IdpConfigService {
    IdpConfig getIdpConfig(Long id);

    List<IdpConfig> getIdpConfigs();

    List<IdpConfig> getIdpConfigs(IdpSearchParameters parameters);
}
