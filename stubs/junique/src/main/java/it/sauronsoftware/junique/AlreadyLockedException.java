// Stand-in for the single-instance library that no registry serves: the lock is held by another process.
package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {

    public AlreadyLockedException(String id) {
        super("Lock already held: " + id);
    }
}
