/*
 * A tag as a key and value pair scoped to one account and labelled with a source, built on the
 * persistent-object base type.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.beans.ConstructorProperties;

public class Tag extends APersistentObject {
    private static final long serialVersionUID = 1L;

    private String key;
    private String value;
    private long accountId;
    private String source;

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public String getSource() {
        return this.source;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setAccountId(final long accountId) {
        this.accountId = accountId;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public Tag() {
    }

    /**
     * ConstructorProperties names the parameters in order, so bean-aware tools such as Jackson can
     * build the object through this constructor, matching key to the first parameter, value to the
     * second and so on; the no-arg constructor instead leaves every field at its default, with
     * accountId at zero.
     */
    @ConstructorProperties({"key", "value", "accountId", "source"})
    public Tag(final String key, final String value, final long accountId, final String source) {
        this.key = key;
        this.value = value;
        this.accountId = accountId;
        this.source = source;
    }
}
