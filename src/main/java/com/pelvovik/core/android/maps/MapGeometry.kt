/*
 * Plane geometry helpers for map points, which treat each Point's U and V values as flat x and y
 * coordinates. Nearest-point work runs from snapOntoLine through snapOntoPolyline to
 * sectionIntoTwo, which splits a route at the snapped position. Crossing tests build on
 * orientation and intersecting. inPairs turns a point list into a closed ring of edges, and
 * pointInPolygon uses that same ring for a winding-number test. mean and centreOfMass reduce
 * points to one point, and centreOfMass falls back to mean when the polygon has no area.
 */
package com.pelvovik.core.android.maps

import android.util.Log
import com.pelvovik.core.android.model.entity.Point

class MapGeometry {

    companion object {

        /***********************************************************************************************
         * DISTANCE
         ***********************************************************************************************/

        fun distance(a: Point, b: Point): Double {

            // Straight-line distance in the U/V plane; a at (u 0, v 0) and b at (u 3, v 4) give 5.
            val du = b.toU() - a.toU()
            val dv = b.toV() - a.toV()
            return Math.sqrt(dv*dv + du*du)
        }

        /***********************************************************************************************
         * INTERPOLATE
         ***********************************************************************************************/

        fun interpolate(a: Point, b: Point, alpha: Double):Point {
            // Linear blend where alpha 0 returns a, 1 returns b and 0.5 the midpoint; values
            // outside 0..1 extrapolate along the line. The constructor takes V first, then U.
            return Point(a.toV() + (b.toV() - a.toV()) * alpha, a.toU() + (b.toU() - a.toU()) * alpha)
        }

        /***********************************************************************************************
         * LIST INTO SECTIONS
         ***********************************************************************************************/

        @Throws(Exception::class)
        fun <T> listIntoSections(list: List<T>, chop: (T) -> Boolean): List<List<T>> {

            // The first and last elements anchor the sections, so fewer than two elements throws.
            if (list.size < 2) {
                throw Exception("Tried to chop a sequence of fewer than two elements.")
            }

            val startItem = list.first()
            val finalItem = list.last()

            val output = mutableListOf<List<T>>()

            var section = mutableListOf<T>()

            // Each element joins the current section before it is tested, so a cut element ends
            // one section and also starts the next. For [A,B,C,D] with chop true only at C, the
            // result is [[A,B,C],[C,D]].
            list.forEach { element ->

                section.add(element)

                // Tests use equality, so any element equal to the first is never a cut point.
                if (element == startItem) {
                    // Pass
                }
                else if (element == finalItem) {
                    output.add(section)
                }
                else if (chop(element)) {
                    output.add(section)
                    section = mutableListOf<T>(element)
                }
            }

            return output
        }

        /***********************************************************************************************
         * SECTION INTO TWO
         ***********************************************************************************************/

        @Throws(Exception::class)
        fun sectionIntoTwo(point: Point, route: List<Point>): Pair<List<Point>, List<Point>> {

            // Throws through snapOntoPolyline when the route has fewer than two points; lowerNode
            // is the start of the nearest segment.
            val (lowerNode, interpolationPoint) = snapOntoPolyline(point, route)

            // Start with a new list.
            val listA = mutableListOf<Point>()
            val listB = mutableListOf<Point>()

            // For each point in the route, check if it is subsequent to the lower node.
            var pastLowerNode = false
            // The snapped point ends listA and starts listB, so the halves stay joined. Route
            // [P0,P1,P2] snapped at S on P1-P2 gives [P0,P1,S] and [S,P2].
            route.forEach { p ->
                if (p == lowerNode) {
                    listA.add(p)
                    listA.add(interpolationPoint)
                    listB.add(interpolationPoint)
                    pastLowerNode = true
                }
                else if (!pastLowerNode) { listA.add(p) }
                else { listB.add(p) }
            }

            return Pair<List<Point>, List<Point>>(listA, listB)
        }

        /***********************************************************************************************
         * SNAP ONTO POLYLINE
         ***********************************************************************************************/

        @Throws(Exception::class)
        fun snapOntoPolyline(point: Point, route: List<Point>): Pair<Point, Point> {

            if (route.size < 2) {
                throw Exception("Tried to snap to a polyline with no line segments.")
            }

            // Measure the distance onto each line segment. Choose the lowest.

            val start = route.first()
            // Starting at the largest Double lets the first real segment win; if no segment has
            // two distinct ends, the start point is returned twice.
            var lowestDistance = Double.MAX_VALUE
            var interpolationPoint = start
            var lowerNode = start

            var previousNode = start
            // The first pass pairs start with itself and is skipped, as is any repeated
            // consecutive point, so snapOntoLine never gets a zero-length segment.
            route.forEach { nextNode ->

                if (previousNode != nextNode) {

                    val A = previousNode
                    val B = nextNode

                    val (alpha, distance) = snapOntoLine(point, A, B)

                    // Strict less-than keeps the earliest segment on ties, for example at a shared
                    // vertex.
                    if (Math.abs(distance) < lowestDistance) {
                        lowestDistance = Math.abs(distance)
                        interpolationPoint = interpolate(A, B, alpha)
                        lowerNode = A
                    }
                }

                // Remember the current point, for use in the next iteration.
                previousNode = nextNode
            }

            // Return the lower node of the nearest segment and the snapped point.
            return Pair<Point, Point>(lowerNode, interpolationPoint)
        }

        /**
         * Returns alpha, the clamped position along start-finish, and the distance to that
         * position. Start (u 0, v 0), finish (u 2, v 0) and point (u 1, v 1) give alpha 0.5 and
         * distance 1; point (u 3, v 1) clamps to alpha 1 and distance about 1.414. The segment
         * needs nonzero length.
         */
        fun snapOntoLine(point: Point, start: Point, finish: Point): Pair<Double, Double> {

            val ax = start.toU()
            val ay = start.toV()
            val bx = finish.toU()
            val by = finish.toV()
            val px = point.toU()
            val py = point.toV()

            //ab^2
            val abSq = (bx-ax)*(bx-ax) + (by-ay)*(by-ay)

            // Dot product over squared length, which is 0 at start and 1 at finish.
            var alpha = ((px-ax)*(bx-ax) + (py-ay)*(by-ay)) / abSq

            // Cross product over length, which gives the perpendicular distance to the infinite
            // line and holds only while alpha is within 0..1.
            var distance = Math.abs(((bx-ax)*(py-ay) - (by-ay)*(px-ax))/Math.sqrt(abSq))

            // Past an end, the nearest position is that endpoint.
            if (alpha > 1) {
                alpha = 1.0
                distance = distance(point, finish)
            }
            if (alpha < 0) {
                alpha = 0.0
                distance = distance(point, start)
            }

            return Pair<Double, Double>(alpha, distance)
        }

        /***********************************************************************************************
         * DO LINES INTERSECT?
         ***********************************************************************************************/

        // Also start a system for testing pairs of lines for intersection.

        fun orientation(p:Point, q: Point, r:Point): Boolean{
            // This is the negated cross product of p-to-q and q-to-r, so it returns true for a
            // clockwise turn and false for an anticlockwise or collinear one.
            val a = (q.toV() - p.toV()) * (r.toU() - q.toU())
            val b = (q.toU() - p.toU()) * (r.toV() - q.toV())
            return (a-b) > 0
        }

        /**
         * Segments cross only when each one's endpoints lie on opposite sides of the other;
         * collinear results count with the anticlockwise side.
         */
        fun intersecting(p1:Point, q1: Point, p2: Point, q2:Point): Boolean{

            // If both points of one line are on the same side of the other line.
            return !(orientation(p1, q1, p2) == orientation(p1, q1, q2) || orientation(p2, q2, p1) == orientation(p2, q2, q1))
        }

        /**
         * Each point is paired with its predecessor, starting with (last, first), so [A,B,C] gives
         * (C,A),(A,B),(B,C). last() throws on an empty list.
         */
        fun List<Point>.inPairs(): List<Pair<Point, Point>> {

            val output = mutableListOf<Pair<Point, Point>>()
            var previous = last()

            forEach { P ->

                output.add(Pair(previous, P))
                previous = P
            }

            return output
        }

        fun selfIntersectingPairs(pairs: List<Pair<Point, Point>>): Boolean {

            var upperCounter = 0

            pairs.forEach { upperPair ->

                // Segments adjacent to the current one are skipped.
                for(lowerCounter in (if (upperCounter == pairs.size - 1) 1 else 0) until upperCounter -1) {

                    val lowerPair = pairs[lowerCounter]
                    if (intersecting(upperPair.first, upperPair.second, lowerPair.first, lowerPair.second)) {
                        return true
                    }
                }

                upperCounter++
            }

            return false

        }

        fun selfIntersectingWhenClosed(line: List<Point>): Boolean {

            val finalLine = line.toMutableList()
            // The first point is appended again before pairing, so inPairs also prepends an edge
            // from that copy to the first point.
            finalLine.add(finalLine.first())
            return selfIntersectingPairs(finalLine.inPairs())
        }

        fun selfIntersecting(line: List<Point>): Boolean {

            // inPairs already wraps from last to first, so the closing edge is tested too.
            return selfIntersectingPairs(line.inPairs())
        }

        /***********************************************************************************************
         * MEAN
         ***********************************************************************************************/

        fun mean(points: List<Point>): Point {

            val size = points.size

            // An empty list would divide by zero.
            if (size < 1) {
                throw Exception("Asked for mean of empty list.")
            }

            var latitude = 0.0
            var longitude = 0.0

            points.forEach { point ->

                latitude += point.toV()
                longitude += point.toU()
            }

            // Plain average per coordinate; (v 0, u 0) and (v 2, u 4) give (v 1, u 2).
            return Point(latitude / size.toDouble(), longitude / size.toDouble())
        }

        /***********************************************************************************************
         * CENTRE OF MASS
         ***********************************************************************************************/

        fun centreOfMass(nodes: List<Point>): Point {

            // Logs the nodes at error level on every call.
            Log.e("Geometry", "Nodes: " + nodes)

            // Account for a single-node polygon.
            if (nodes.size == 1) {
                return nodes.first()
            }

            // Force-close the polygon, if it isn't closed already.
            var closedNodes: List<Point>
            // An empty list throws here.
            val firstNode = nodes.first()

            // The shoelace sums below need the last node to equal the first.
            if (firstNode != nodes.last()) {
                closedNodes = nodes + firstNode
            }
            else {
                closedNodes = nodes
            }

            var area = 0.0
            var u = 0.0
            var v = 0.0

            val range = (0 until closedNodes.size - 1)

            range.forEach { n ->

                val area_term = closedNodes[n].toU() * closedNodes[n+1].toV() - closedNodes[n+1].toU() * closedNodes[n].toV()
                area += area_term / 2.0
                u += (closedNodes[n].toU() + closedNodes[n+1].toU()) * area_term / 6.0
                v += (closedNodes[n].toV() + closedNodes[n+1].toV()) * area_term / 6.0
            }

            // Collinear or repeated points give near-zero area and an unstable division, so the
            // mean of the given nodes is used instead.
            if (Math.abs(area) < 0.0000000001) {
                return this.mean(nodes)
            }
            else {
                // The sign of the area cancels, so either winding gives the same centre.
                return Point(v / area, u / area)
            }
        }

        /***********************************************************************************************
         * POINT IN POLYGON
         ***********************************************************************************************/

        private fun isLeft(p2: Point, pair: Pair<Point, Point>): Boolean {

            // True when p2 is strictly left of the edge from first to second, with U as x and V as
            // y.
            return (pair.second.toU() - pair.first.toU()) * (p2.toV() - pair.first.toV()) - (p2.toU() - pair.first.toU()) * (pair.second.toV() - pair.first.toV()) > 0
        }

        /**
         * Upward edges passing the point's V with the point on their left add one. Downward edges
         * with the point on or right of them subtract one. A nonzero total means inside. inPairs
         * adds the closing edge, and a repeated closing point only yields a zero-length edge that
         * passes neither test.
         */
        fun pointInPolygon(point: Point, polygon: List<Point>): Boolean {

            var windingNumber = 0

            polygon.inPairs().forEach { pair ->

                if (pair.first.toV() < point.toV()) {

                    if (pair.second.toV() > point.toV()) {

                        if (isLeft(point, pair)) {
                            windingNumber += 1
                        }
                    }
                }
                else {

                    if (pair.second.toV() < point.toV()) {

                        if (!isLeft(point, pair)) {
                            windingNumber -= 1
                        }
                    }
                }
            }


            return (windingNumber != 0)
        }

    }

}
