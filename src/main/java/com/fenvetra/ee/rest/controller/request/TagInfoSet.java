/*
 * Wraps a set of tags so that registration JSON nests them under a tags field. The set is stored,
 * not copied.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.tag.TagInfo;

import java.util.Set;

/**
 * The tags a node registers with.
 */
public class TagInfoSet {

    private final Set<TagInfo> tags;

    public TagInfoSet(Set<TagInfo> tags) {
        this.tags = tags;
    }

    public Set<TagInfo> getTags() {
        return tags;
    }
}
