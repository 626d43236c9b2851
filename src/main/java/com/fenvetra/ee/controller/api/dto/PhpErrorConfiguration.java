package com.fenvetra.ee.controller.api.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * PHP error detection: the lowest level of PHP error reported (ERROR, WARNING or NOTICE).
 */
@Getter
@Setter
public class PhpErrorConfiguration extends ErrorConfiguration {
    private String errorThreshold;
}
