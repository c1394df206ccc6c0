package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the framework's business exception: the message is the pattern filled
 * MessageFormat-style with the arguments.
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException(String pattern, Object... args) {
        super(args.length == 0 ? pattern : MessageFormat.format(pattern, args));
    }
}
