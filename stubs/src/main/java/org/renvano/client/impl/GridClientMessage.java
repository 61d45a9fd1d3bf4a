/*
 * Stand-in for the grid client's wire messages: one request and one response per loopback connection, in plain
 * Java serialization.
 */
package org.renvano.client.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

public class GridClientMessage implements Serializable {
    /** Request: the topology. */
    public static final int TOPOLOGY = 1;

    /** Request: run a task. */
    public static final int EXECUTE = 2;

    /** Request kind. */
    public int cmd;

    /** Task class name. */
    public String taskName;

    /** Task argument. */
    public Object arg;

    /** Nodes to run the task on, {@code null} for all. */
    public Collection<UUID> nodeIds;

    /** Client ID. */
    public UUID clientId;

    /** Client credentials, for a node with security. */
    public Object cred;

    /** Secure session token: the one the node issued last, and the renewed one in the response. */
    public byte[] sesTok;

    /** Response: result. */
    public Object res;

    /** Response: failure, {@code null} on success. */
    public Throwable err;
}
