package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsario.controller.ble.BleDevice
import com.welsario.controller.ble.BleManager
import com.welsario.controller.viewmodel.BleViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceListScreen(
    viewModel: BleViewModel,
    onDeviceClicked: () -> Unit
) {
    val connectionState by viewModel.connectionState.collectAsState()
    val devices by viewModel.discoveredDevices.collectAsState()
    val notification by viewModel.syncNotification.collectAsState()
    val isScanning = connectionState is BleManager.ConnectionState.Scanning

    Scaffold(
        topBar = {
            TopAppBar(
                title = DeviceListScreenSingletons.title,
                actions = { DeviceListTopBarAction(isScanning, viewModel) }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Aviso del gestor BLE (dispositivo rechazado, conexión perdida, desconexión...)
            notification?.let { (message, isError) ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isError) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(12.dp),
                        color = if (isError) MaterialTheme.colorScheme.onError
                        else MaterialTheme.colorScheme.onPrimary
                    )
                }
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(
                    count = devices.size,
                    key = DeviceListItemKey({ (it as BleDevice).id }, devices),
                    contentType = DeviceListContentType(DeviceListNullContentType, devices)
                ) { index ->
                    DeviceListItemContent(devices, index, viewModel, onDeviceClicked)
                }
            }

            Button(
                onClick = { viewModel.startScan() },
                modifier = Modifier.fillMaxWidth(),
                content = DeviceListScreenSingletons.scanButtonContent
            )
        }
    }
}
