/*
 * Carries one entity's name and id together with the list of tags attached to it, through plain
 * accessors with no checks, so the id and the list may be null.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public class Entity {
    private String entityName;
    private Long entityId;
    private List<TagInfo> tags;

    public String getEntityName() {return entityName;}

    public Long getEntityId() {return entityId;}

    public List<TagInfo> getTags() {return tags;}

    public void setEntityName(final String entityName) {this.entityName = entityName;}

    public void setEntityId(final Long entityId) {this.entityId = entityId;}

    public void setTags(final List<TagInfo> tags) {this.tags = tags;}
}
