// Stand-in for com.atlassian.webresource.api.assembler.PageBuilderService (host API).
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
    WebResourceAssembler assembler();
}
