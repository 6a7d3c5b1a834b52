/*
 * Waits until the filtered list fills, then checks that every casetas row on the stub server was
 * loaded, and that the first filtered caseta's name and "Perfil" appear.
 */
package com.bribeno.casetaapp

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.SupabaseStub

class StartTest : AppTest() {
    @Test
    fun laAppArrancaConLasCasetasDelServidor() {
        esperar { vm.filteredCasetas.value.isNotEmpty() }
        assertEquals(SupabaseStub.rows("casetas").size, vm.casetas.value.size)
        compose.onNodeWithText(vm.filteredCasetas.value.first().nombre).assertExists()
        compose.onNodeWithText("Perfil").assertExists()
    }
}
