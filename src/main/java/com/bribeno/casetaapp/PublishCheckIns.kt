/*
 * Replaces the view model's check-in list with the given response.
 */
package com.bribeno.casetaapp

suspend fun publishCheckIns(model: FeriaViewModel, respuesta: List<CheckInModel>) {
    model._compadresCheckIns.value = respuesta
}
