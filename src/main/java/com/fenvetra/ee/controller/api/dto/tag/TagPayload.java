/*
 * Groups a list of tags with an entity type and an optional application id. The boxed Long lets
 * applicationId be null when none is set, unlike a primitive that would default to zero.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;

import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public class TagPayload {
    private EntityType entityType;
    private Long applicationId;
    private List<TagInfo> tags;

    public EntityType getEntityType() {return entityType;}

    public Long getApplicationId() {return applicationId;}

    public List<TagInfo> getTags() {return tags;}

    public void setEntityType(final EntityType entityType) {this.entityType = entityType;}

    public void setApplicationId(final Long applicationId) {this.applicationId = applicationId;}

    public void setTags(final List<TagInfo> tags) {this.tags = tags;}
}
