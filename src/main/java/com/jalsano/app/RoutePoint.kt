/*
 * A route coordinate plus the segment index that joins it to neighbours.
 */
package com.jalsano.app

data class RoutePoint(val lat: Double, val lng: Double, val segment: Int = 0)
