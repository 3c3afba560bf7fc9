/*
 * Builds one BLE manager and one Room database, shares them among three view models, asks for
 * Bluetooth permissions, then draws a Compose UI chosen by the BLE connection state. Control runs
 * from onCreate into MainScreen, which shows the device list until a connection exists, then the
 * PIN dialog or the tabbed screens. MainTabScreen owns the bottom bar, a NavHost of tabs and
 * settings sub-screens, a notification snackbar and a demo overlay. The BLE view model's flows
 * drive every screen switch, and one NavHostController is created in MainScreen and passed down.
 */
package com.welsario.controller

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.room.Room
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.welsario.controller.ble.BleManager
import com.welsario.controller.data.AppDatabase
import com.welsario.controller.ui.components.DemoControlsView
import com.welsario.controller.ui.screens.CalibrationScreen
import com.welsario.controller.ui.screens.ChartScreen
import com.welsario.controller.ui.screens.DeviceListScreen
import com.welsario.controller.ui.screens.MapSettingsScreen
import com.welsario.controller.ui.screens.PinAuthDialog
import com.welsario.controller.ui.screens.RealtimeScreen
import com.welsario.controller.ui.screens.SettingsScreen
import com.welsario.controller.ui.settings.AccelerationScreen
import com.welsario.controller.ui.settings.BrakeSettingsScreen
import com.welsario.controller.ui.settings.CurveShapeScreen
import com.welsario.controller.ui.settings.DeadZonesScreen
import com.welsario.controller.ui.settings.Pot3SettingsScreen
import com.welsario.controller.ui.settings.PowerSettingsScreen
import com.welsario.controller.ui.settings.ProfilesScreen
import com.welsario.controller.ui.settings.SystemScreen
import com.welsario.controller.ui.theme.WelsaRioTheme
import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.ProfileViewModel
import com.welsario.controller.viewmodel.SettingsViewModel

class MainActivity : ComponentActivity() {
    // Created only by the view model initializers, so a recreated activity keeps the same manager.
    private val bleManager by lazy { BleManager(applicationContext) }
    /**
     * Lazy, so the database is built only when the settings or profile view model initializer
     * first asks for profileDao(). Both initializers then get their DAO from this one instance,
     * backed by the file welsario.db.
     */
    private val database by lazy {
        Room.databaseBuilder(applicationContext, AppDatabase::class.java, "welsario.db").build()
    }

    /**
     * The factory's initializer runs only when this activity's ViewModelStore has no BleViewModel
     * yet. Otherwise the stored instance is returned and the lambda is never called.
     */
    private val bleViewModel: BleViewModel by viewModels {
        viewModelFactory { initializer { BleViewModel(bleManager) } }
    }
    private val settingsViewModel: SettingsViewModel by viewModels {
        viewModelFactory { initializer { SettingsViewModel(bleManager, database.profileDao()) } }
    }
    private val profileViewModel: ProfileViewModel by viewModels {
        viewModelFactory { initializer { ProfileViewModel(database.profileDao()) } }
    }

    /**
     * Registered as a property initializer so it runs during construction, before the activity is
     * started, which registerForActivityResult requires. The result callback is empty, so a grant
     * or a denial changes nothing here.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including after a configuration change. Android 12 (S) and later
        // use the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions, while older releases
        // need fine location for BLE scanning.
        permissionLauncher.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        )
        setContent {
            WelsaRioTheme {
                // All three view models are passed explicitly, so every screen below shares these
                // instances instead of creating its own.
                MainScreen(bleViewModel, settingsViewModel, profileViewModel)
            }
        }
    }
}

/**
 * Picks one root view from two flows, checked in order. First, Disconnected or Scanning always
 * shows the device list. Any other state shows the PIN dialog if showPinDialog is true, the tabs
 * if Connected, and a spinner otherwise. For example, a Connected state with showPinDialog true
 * shows only the dialog and hides the tabs.
 */
@Composable
fun MainScreen(
    bleViewModel: BleViewModel,
    settingsViewModel: SettingsViewModel,
    profileViewModel: ProfileViewModel
) {
    // Remembered here rather than in MainTabScreen, so the same controller and its back stack
    // outlive MainTabScreen leaving composition while the dialog or spinner is showing.
    val navController = rememberNavController()
    val connectionState by bleViewModel.connectionState.collectAsState()
    val showPinDialog by bleViewModel.showPinDialog.collectAsState()

    when (connectionState) {
        is BleManager.ConnectionState.Disconnected,
        is BleManager.ConnectionState.Scanning -> {
            // Пока не подключились — только экран подключения
            DeviceListScreen(
                viewModel = bleViewModel,
                onDeviceClicked = { }
            )
        }
        else -> {
            // Окно ввода PIN показывается вместо основного интерфейса
            if (showPinDialog) {
                // Dismissing calls cancelPinRequest on the view model, and the next showPinDialog
                // value decides what replaces the dialog.
                PinAuthDialog(
                    viewModel = bleViewModel,
                    onDismiss = { bleViewModel.cancelPinRequest() }
                )
            } else {
                // The connection state is checked a second time because the outer else also covers
                // every state other than the two listed above.
                when (connectionState) {
                    is BleManager.ConnectionState.Connected -> {
                        MainTabScreen(
                            navController = navController,
                            bleViewModel = bleViewModel,
                            settingsViewModel = settingsViewModel,
                            profileViewModel = profileViewModel
                        )
                    }
                    else -> {
                        // Остальные состояния — показываем загрузку
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // Shown for any state that is neither Disconnected, Scanning nor
                            // Connected while no PIN is requested.
                            CircularProgressIndicator()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the connected UI. The bottom bar's selection follows the current back-stack route, the
 * NavHost maps each route string to a screen, and a demo panel is drawn on top when demo mode is
 * on.
 */
@Composable
fun MainTabScreen(
    navController: NavHostController,
    bleViewModel: BleViewModel,
    settingsViewModel: SettingsViewModel,
    profileViewModel: ProfileViewModel
) {
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost sets its first destination. It matches no tab on sub-screens such as
    // power_settings, so no tab is highlighted there.
    val currentRoute = navBackStackEntry?.destination?.route
    val isDemoMode by bleViewModel.isDemoMode.collectAsState()

    // The Snackbar is placed directly instead of through a SnackbarHostState. It stays visible
    // while syncNotification holds a pair, disappears when the value is null, and uses the error
    // colour when isError is true.
    Scaffold(
        // The manager's notification (sync, calibration, firmware), shown once over every tab.
        snackbarHost = { bleViewModel.syncNotification.collectAsState().value?.let { (message, isError) ->
            Snackbar(Modifier.padding(16.dp), containerColor = if (isError) MaterialTheme.colorScheme.error else SnackbarDefaults.color) { Text(message) } } },
        bottomBar = {
            NavigationBar {
                // launchSingleTop stops a tap on the tab already on top from stacking a second
                // copy of that route.
                NavigationBarItem(
                    selected = currentRoute == "realtime",
                    onClick = { navController.navigate("realtime") { launchSingleTop = true } },
                    icon = { Icon(Icons.Default.Speed, contentDescription = null) },
                    label = { Text(stringResource(R.string.nav_realtime)) }
                )
                NavigationBarItem(
                    selected = currentRoute == "chart",
                    onClick = { navController.navigate("chart") { launchSingleTop = true } },
                    icon = { Icon(Icons.Default.ShowChart, contentDescription = null) },
                    label = { Text(stringResource(R.string.nav_chart)) }
                )
                NavigationBarItem(
                    selected = currentRoute == "calibration",
                    onClick = { navController.navigate("calibration") { launchSingleTop = true } },
                    icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                    label = { Text(stringResource(R.string.nav_calibration)) }
                )
                NavigationBarItem(
                    selected = currentRoute == "settings",
                    onClick = { navController.navigate("settings") { launchSingleTop = true } },
                    icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                    label = { Text(stringResource(R.string.nav_settings)) }
                )
            }
        }
    ) { paddingValues ->
        Box(Modifier.fillMaxSize()) {
        // The route strings here must match the ones the bar items navigate to and compare
        // against. The Scaffold padding keeps content clear of the bottom bar.
        NavHost(
            navController = navController,
            startDestination = "realtime",
            modifier = Modifier.padding(paddingValues)
        ) {
            // The start destination, which also sets the first non-null currentRoute.
            composable("realtime") { RealtimeScreen(bleViewModel) }
            composable("chart") { ChartScreen(bleViewModel) }
            composable("calibration") { CalibrationScreen(bleViewModel) }
            // The settings screen and the map settings screen receive the controller itself,
            // unlike the tab screens.
            composable("settings") { SettingsScreen(navController, bleViewModel, settingsViewModel, profileViewModel) }
            composable("map_settings") { MapSettingsScreen(navController, bleViewModel, settingsViewModel) }
            // Под-экраны настроек
            composable("power_settings") { PowerSettingsScreen(settingsViewModel, bleViewModel) {
                navController.popBackStack() } }
            composable("brake_settings") { BrakeSettingsScreen(settingsViewModel) {
                navController.popBackStack() } }
            composable("acceleration_settings") { AccelerationScreen(settingsViewModel, bleViewModel) {
                navController.popBackStack() } }
            composable("pot3_settings") { Pot3SettingsScreen(settingsViewModel, bleViewModel) {
                navController.popBackStack() } }
            composable("dead_zones") { DeadZonesScreen(bleViewModel, settingsViewModel) {
                navController.popBackStack() } }
            composable("curve_shape") { CurveShapeScreen(bleViewModel, settingsViewModel) {
                navController.popBackStack() } }
            composable("profiles") { ProfilesScreen(profileViewModel, settingsViewModel) {
                navController.popBackStack() } }
            composable("system") { SystemScreen(bleViewModel) {
                navController.popBackStack() } }
        }
        // Demo Mode overlay — плавающая панель управления
        if (isDemoMode) {
            // Drawn after the NavHost in the same Box, so it sits above the current screen. The
            // same padding keeps the panel above the bottom bar.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The demo manager is reached through the view model's BLE manager, so the panel
                // controls the same manager instance that the screens read from.
                DemoControlsView(
                    demoManager = bleViewModel.bleManager.demoManager,
                    modifier = Modifier.fillMaxWidth().wrapContentHeight()
                )
            }
        }
        }
    }
}
