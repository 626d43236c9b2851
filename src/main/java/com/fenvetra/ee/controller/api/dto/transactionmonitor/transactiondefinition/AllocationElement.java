package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.CallType;

import lombok.Data;

/**
 * One allocation site of a process snapshot: where (class, method, file, line), how many objects
 * and bytes, and its children.
 */
@Data
public class AllocationElement {
    private String klass;
    private int lineNumber;
    private String method;
    private CallType type;
    private int count;
    private String fileName;
    private int numChildren;
    private long size;
    private AllocationElement[] children;
}
