// Stand-in for com.atlassian.webresource.api.assembler.AssembledResources (host API).
package com.atlassian.webresource.api.assembler;

public interface AssembledResources {
    WebResourceSet drainIncludedResources();
}
