// Stand-in for the single-instance library that no registry serves: receives the messages sent to a lock's holder.
package it.sauronsoftware.junique;

public interface MessageHandler {

    /** Returns the answer handed back to the sender, or null. */
    String handle(String message);
}
