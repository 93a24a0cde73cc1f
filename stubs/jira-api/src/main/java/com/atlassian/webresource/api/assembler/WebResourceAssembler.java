// Stand-in for com.atlassian.webresource.api.assembler.WebResourceAssembler (host API).
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
    RequiredResources resources();

    AssembledResources assembled();
}
