/*
 * Links a tag, by its id, to one configuration entity identified by an id and a type string, as a
 * persistent object. A tag attached to several entities needs one instance per entity.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.fenvetra.ee.controller.api.dto.APersistentObject;

public class TagEntityMap extends APersistentObject {
    private static final long serialVersionUID = 1L;

    private long tagId;
    private long configEntityId;
    private String configEntityType;

    public long getTagId() {
        return this.tagId;
    }

    public long getConfigEntityId() {
        return this.configEntityId;
    }

    public String getConfigEntityType() {
        return this.configEntityType;
    }

    public void setTagId(final long tagId) {
        this.tagId = tagId;
    }

    public void setConfigEntityId(final long configEntityId) {
        this.configEntityId = configEntityId;
    }

    public void setConfigEntityType(final String configEntityType) {
        this.configEntityType = configEntityType;
    }
}
