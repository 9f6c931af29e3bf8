/*
 * Copies the given routes into its own list in their original order, then hands out the first
 * entry or the whole list.
 */
package com.dorvofen.mapping.manager;

import com.dorvofen.mapping.model.RouteOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Router {
  private final List<RouteOptions> routes = new ArrayList<RouteOptions>();

  public Router(Collection<? extends RouteOptions> routes) {
    this.routes.addAll(routes);
  }

  /**
   * Returns element zero without comparing routes; an empty router throws
   * IndexOutOfBoundsException.
   */
  public RouteOptions shortestRoute() {
    return routes.get(0);
  }

  public List<RouteOptions> routes() {
    // Returns the internal list itself, so changes made by callers also change this router.
    return routes;
  }
}
