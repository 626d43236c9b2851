/*
 * Pairs a count with the set of entity ids it refers to. The two are set independently, so nothing
 * here keeps count equal to the set's size.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.Set;

@UiCodeGen
@TSCodeGen(exclude = true)
public class TagResult {
    private Integer count;
    private Set<Long> entityIds;

    public Integer getCount() {return count;}

    public Set<Long> getEntityIds() {return entityIds;}

    public void setCount(final Integer count) {this.count = count;}

    public void setEntityIds(final Set<Long> entityIds) {this.entityIds = entityIds;}
}
