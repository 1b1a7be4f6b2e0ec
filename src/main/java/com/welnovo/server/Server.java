/*
 * Holds the address, port and group name of one server.
 */
package com.welnovo.server;

public class Server {
    public String server_IP;
    public String server_PORT;
    public String group_name;
}
