package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

/**
 * Base of the DTOs the controller persists.
 */
public abstract class APersistentObject implements Serializable {
    private static final long serialVersionUID = 1L;
}
