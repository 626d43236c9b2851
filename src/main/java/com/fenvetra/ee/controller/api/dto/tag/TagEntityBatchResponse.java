/*
 * Reports the outcome for one entity type, split into a success result and a failure result, each
 * a count with the ids of the entities concerned. Either side stays null unless it is set.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

@UiCodeGen
@TSCodeGen(exclude = true)
public class TagEntityBatchResponse {
    private EntityType entityType;
    private TagResult success;
    private TagResult failure;

    public EntityType getEntityType() {return entityType;}

    public TagResult getSuccess() {return success;}

    public TagResult getFailure() {return failure;}

    public void setEntityType(final EntityType entityType) {this.entityType = entityType;}

    public void setSuccess(final TagResult success) {this.success = success;}

    public void setFailure(final TagResult failure) {this.failure = failure;}
}
