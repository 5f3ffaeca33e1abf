// Stand-in for the com.quatemex.baseutil library: holds only the members this project calls.
package com.quatemex.baseutil.exception;

/**
 * Unchecked wrapper that rethrows the Throwable it is given.
 */
public class JustThrowException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public JustThrowException(Throwable cause)
    {
        super(cause);
    }
}
