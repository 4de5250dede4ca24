package com.ixderex.corekmsutils;

/**
 * A job run through Run, which reports its AuthResult through getAuthResult.
 */
interface IJob {
    public boolean Run() throws Exception;
    public AuthResult getAuthResult ();
}
