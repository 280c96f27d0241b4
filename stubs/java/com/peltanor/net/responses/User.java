/*
 * Stand-in for the car adapter SDK's data types: the signed-in user.
 */
package com.peltanor.net.responses;

public class User {
    public String first_name;
    public String last_name;
}
