/*
 * Delegates to the view model's cargarCompadresDelRadar, so callers need a coroutine.
 */
package com.bribeno.casetaapp

suspend fun cargarRadarCompadres(vm: FeriaViewModel) {
    vm.cargarCompadresDelRadar()
}
