package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.rest.controller.request.TagInfoSet;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

/**
 * A registration sent to a controller, which also takes the node's tags.
 */
public interface IAppAgentControllerConfigurationRequest extends IAppAgentConfigurationRequest {

    void setTags(TagInfoSet tags);
}
