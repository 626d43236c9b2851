package com.fenvetra.ee.controller.api.dto.tag;

import java.beans.ConstructorProperties;

/**
 * One key/value tag sent with a registration or a tag payload; the id numbers the tags of one
 * request.
 */
public class TagInfo {
    private final long id;
    private final String key;
    private final String value;

    @ConstructorProperties({"id", "key", "value"})
    public TagInfo(final long id, final String key, final String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public long getId() {return id;}

    public String getKey() {return key;}

    public String getValue() {return value;}
}
