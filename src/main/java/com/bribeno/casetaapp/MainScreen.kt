/*
 * Shows a five-tab bottom navigation bar and swaps the main content to match the selected tab. The
 * selected index lives in the view model's `selectedTab`. Tapping a bar item writes its index
 * there, and the collected state then recomposes both the bar highlight and the body. Each content
 * screen receives the same view model, the location manager and the scaffold's inner padding.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Callers pass in the view model and location manager, so every tab screen works on the same
 * shared instances instead of creating its own.
 */
@Composable
fun MainScreen(vm: FeriaViewModel, locationManager: LocationManager) {
    // Collecting with lifecycle awareness pauses updates while the screen is below the started
    // state, and each new index triggers recomposition of the whole scaffold.
    val selectedTab by vm.selectedTab.collectAsStateWithLifecycle()
    val cuentasManager: CuentasManager = viewModel()

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each item is highlighted when `selectedTab` equals its own index and writes that
                // index back on click, so the number here must match its branch in the `when`
                // below. For example, tapping Mapa sets the index to 1, which selects
                // `MapTabView`.
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { vm.selectedTab.value = 0 },
                    icon = {
                        Icon(
                            painterResource(id = R.drawable.ic_storefront),
                            contentDescription = "Casetas"
                        )
                    },
                    label = { Text("Casetas") }
                )
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = { vm.selectedTab.value = 1 },
                    icon = {
                        Icon(
                            painterResource(id = R.drawable.ic_map),
                            contentDescription = "Mapa"
                        )
                    },
                    label = { Text("Mapa") }
                )
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { vm.selectedTab.value = 2 },
                    icon = {
                        Icon(
                            painterResource(id = R.drawable.ic_star),
                            contentDescription = "Favoritos"
                        )
                    },
                    label = { Text("Favoritos") }
                )
                NavigationBarItem(
                    selected = selectedTab == 3,
                    onClick = { vm.selectedTab.value = 3 },
                    icon = {
                        Icon(
                            painterResource(id = R.drawable.ic_agenda),
                            contentDescription = "Cuentas"
                        )
                    },
                    label = { Text("Cuentas") }
                )
                // Unlike the other four items, Perfil uses a built-in Material icon rather than a
                // drawable resource.
                NavigationBarItem(
                    selected = selectedTab == 4,
                    onClick = { vm.selectedTab.value = 4 },
                    icon = {
                        Icon(
                            Icons.Default.Person,
                            contentDescription = "Perfil"
                        )
                    },
                    label = { Text("Perfil") }
                )
            }
        }
    ) { innerPadding ->
        when (selectedTab) {
            // `innerPadding` keeps content clear of the bottom bar. Only indices 0 to 4 are
            // handled, so any other value leaves the body empty.
            0 -> CasetasScreen(vm, locationManager, Modifier.padding(innerPadding))
            1 -> MapTabView(vm, locationManager, Modifier.padding(innerPadding))
            2 -> FavoritosTabView(vm, locationManager, Modifier.padding(innerPadding))
            3 -> CuentasTabView(vm, locationManager, Modifier.padding(innerPadding))
            4 -> PerfilScreen(vm, locationManager, Modifier.padding(innerPadding))
        }
    }
}
