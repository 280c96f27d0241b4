package com.peltanor.dashboard.routing;

import java.util.List;

/**
 * Implementations hold their own input, since parse takes no arguments.
 */
public interface Parser
{

    /***
     * Parse and get the list of routes
     */
    List<Route> parse();

}
