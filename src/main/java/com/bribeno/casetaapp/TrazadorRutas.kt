package com.bribeno.casetaapp

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import java.util.PriorityQueue
import kotlin.math.max
import kotlin.math.min

/**
 * Stateless router: snaps both pins onto the street polylines and runs A* over their vertices,
 * with distances in metres.
 */
object TrazadorRutas {

    private data class NodoAStar(val posicion: LatLng, val fScore: Double, val gScore: Double)

    /**
     * Punto de entrada principal.
     */
    fun encontrarRuta(origen: LatLng, destino: LatLng, calles: List<CalleEstructural>): List<LatLng> {
        /**
         * With no streets there is no graph, so the route is the straight origin-to-destination
         * pair.
         */
        if (calles.isEmpty()) return listOf(origen, destino)

        // 1. Identificar los puntos de entrada y salida más cercanos EN la red de calles
        val puntoA = encontrarPuntoMasCercanoEnRed(origen, calles)
        /**
         * Both snapped points may lie mid-segment. They are not street vertices until
         * construirGrafo injects them.
         */
        val puntoB = encontrarPuntoMasCercanoEnRed(destino, calles)

        // 2. IMPORTANTE: Inyectar esos puntos en el grafo para que A* sea obligado a usarlos
        val grafo = construirGrafo(calles, puntoA, puntoB)

        // 3. Correr A* entre los puntos críticos de la vía
        val recorridoPrincipal = aEstrella(puntoA, puntoB, grafo)

        val puntosFinales = mutableListOf<LatLng>()

        // Solo agregamos origen real si no es prácticamente igual al punto de la calle
        if (calcularDistancia(origen, puntoA) > 1.0) puntosFinales.add(origen)

        puntosFinales.addAll(recorridoPrincipal)

        if (calcularDistancia(puntoB, destino) > 1.0) puntosFinales.add(destino)

        return puntosFinales
    }

    /**
     * Proyecta un punto (posición del Pin) sobre el segmento de calle más cercano.
     */
    private fun encontrarPuntoMasCercanoEnRed(punto: LatLng, calles: List<CalleEstructural>): LatLng {
        // If no street has two or more points, the pin itself is returned unchanged.
        var mejorPunto = punto
        var menorDistancia = Double.MAX_VALUE

        for (calle in calles) {
            for (i in 0 until calle.puntos.size - 1) {
                val a = calle.puntos[i]
                val b = calle.puntos[i + 1]
                val proyectado = proyectarPuntoEnSegmento(punto, a, b)
                val dist = calcularDistancia(punto, proyectado)

                // Strict comparison keeps the first segment found on equal distances.
                if (dist < menorDistancia) {
                    menorDistancia = dist
                    mejorPunto = proyectado
                }
            }
        }
        return mejorPunto
    }

    /**
     * Matemática de proyección ortogonal
     */
    private fun proyectarPuntoEnSegmento(p: LatLng, a: LatLng, b: LatLng): LatLng {
        // Works on raw degrees as a flat plane, with x as longitude and y as latitude.
        val vSegmento = doubleArrayOf(b.longitude - a.longitude, b.latitude - a.latitude)
        val vPunto = doubleArrayOf(p.longitude - a.longitude, p.latitude - a.latitude)

        val distCuadrada = vSegmento[0] * vSegmento[0] + vSegmento[1] * vSegmento[1]
        // A zero-length segment would divide by zero, so its single point is the projection.
        if (distCuadrada == 0.0) return a

        // Normalizamos para saber qué tan "adelantado" está el punto p sobre el segmento
        var t = (vPunto[0] * vSegmento[0] + vPunto[1] * vSegmento[1]) / distCuadrada
        // Clamping keeps the result on the segment. For example, t=1.4 gives b and t=-0.2 gives a.
        t = max(0.0, min(1.0, t))

        return LatLng(
            a.latitude + t * vSegmento[1],
            a.longitude + t * vSegmento[0]
        )
    }

    /**
     * CLAVE DE LA SOLUCIÓN: El grafo se construye dividiendo las calles en los puntos de "Origen" y "Destino".
     */
    private fun construirGrafo(
        calles: List<CalleEstructural>,
        entrada: LatLng,
        salida: LatLng
    ): Map<LatLng, Set<LatLng>> {
        // The graph is undirected: every sub-segment is added in both directions. Equal LatLng
        // values shared between streets join them.
        val grafo = mutableMapOf<LatLng, MutableSet<LatLng>>()

        for (calle in calles) {
            for (i in 0 until calle.puntos.size - 1) {
                val a = calle.puntos[i]
                val b = calle.puntos[i + 1]

                // Inyección de nodos, se fija que entrada y salida caigan en el segmento o sean ligeramente ajustados a esta línea
                val puntosEnLinea = mutableListOf(a, b)
                // A snapped point within tolerance of several segments becomes a node of each.
                // This is what connects it to the network.
                if (estaPuntoEnSegmento(entrada, a, b)) puntosEnLinea.add(entrada)
                if (estaPuntoEnSegmento(salida, a, b)) puntosEnLinea.add(salida)

                // Ordenar puntos por la línea para crear sub-segmentos correctos
                puntosEnLinea.sortWith(compareBy({ it.latitude }, { it.longitude }))

                for (j in 0 until puntosEnLinea.size - 1) {
                    val n1 = puntosEnLinea[j]
                    val n2 = puntosEnLinea[j+1]

                    grafo.getOrPut(n1) { mutableSetOf() }.add(n2)
                    grafo.getOrPut(n2) { mutableSetOf() }.add(n1)
                }
            }
        }
        return grafo
    }

    private fun estaPuntoEnSegmento(p: LatLng, a: LatLng, b: LatLng): Boolean {
        // Tolerancia de 3.5 metros para asegurar que el pin detecte al vecino
        // The metres are measured from P to its projection on the segment, so a point 40 m to the side
        // of a long segment stays off it whatever the segment's length.
        return calcularDistancia(p, proyectarPuntoEnSegmento(p, a, b)) < 3.5
    }

    private fun aEstrella(inicio: LatLng, meta: LatLng, grafo: Map<LatLng, Set<LatLng>>): List<LatLng> {
        // Ordered by f = g + straight-line metres to the goal.
        val pq = PriorityQueue<NodoAStar>(compareBy { it.fScore })
        val cameFrom = mutableMapOf<LatLng, LatLng>()
        // Unvisited nodes read as MAX_VALUE through getValue, so the first path found always
        // improves them.
        val gScore = mutableMapOf<LatLng, Double>().withDefault { Double.MAX_VALUE }

        gScore[inicio] = 0.0
        pq.add(NodoAStar(inicio, calcularDistancia(inicio, meta), 0.0))

        while (pq.isNotEmpty()) {
            val actual = pq.poll()?.posicion ?: continue

            // Reaching the goal requires exact LatLng equality with the injected exit point.
            if (actual == meta) return reconstruirCamino(cameFrom, actual)

            val vecinos = grafo[actual] ?: continue

            for (vecino in vecinos) {
                val tentativeG = gScore.getValue(actual) + calcularDistancia(actual, vecino)
                if (tentativeG < gScore.getValue(vecino)) {
                    cameFrom[vecino] = actual
                    gScore[vecino] = tentativeG
                    // A node may be queued several times. The entry with the lowest f is polled
                    // first.
                    pq.add(NodoAStar(vecino, tentativeG + calcularDistancia(vecino, meta), tentativeG))
                }
            }
        }
        // If the queue empties without reaching meta, the result is the direct line between the
        // snapped points.
        return listOf(inicio, meta)
    }

    private fun reconstruirCamino(cameFrom: Map<LatLng, LatLng>, actual: LatLng): List<LatLng> {
        val camino = mutableListOf(actual)
        var temp = actual
        // inicio has no predecessor, which ends the walk. Inserting at the front keeps the order
        // from start to goal.
        while (cameFrom.containsKey(temp)) {
            temp = cameFrom[temp]!!
            camino.add(0, temp)
        }
        return camino
    }

    /**
     * Calcula metros en línea recta usando Location.distanceBetween.
     */
    private fun calcularDistancia(p1: LatLng, p2: LatLng): Double {
        // distanceBetween writes the metres into results[0]. One slot suffices when bearings are
        // not needed.
        val results = FloatArray(1)
        Location.distanceBetween(
            p1.latitude, p1.longitude,
            p2.latitude, p2.longitude,
            results
        )
        return results[0].toDouble()
    }
}
