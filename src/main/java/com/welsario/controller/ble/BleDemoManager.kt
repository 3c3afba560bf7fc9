/*
 * Simulates a controller's sensor feed without Bluetooth hardware. A trigger value and three pot
 * values live in StateFlows clamped to 0..100. Each setter call, each settings update and, while a
 * simulation runs, a 50 Hz loop on Dispatchers.Default rebuild a PositionData from those values
 * and mockSettings and pass it to onDataGenerated. That means the callback can run both on the
 * caller's thread and on background threads. Updates are computed but dropped unless
 * startSimulation has set a callback, and after cleanup cancels the scope no new loop can run.
 */
package com.welsario.controller.ble

import android.util.Log
import com.welsario.controller.data.PositionData
import com.welsario.controller.data.SettingsData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BleDemoManager {
    companion object {
        private const val TAG = "BleDemoManager"
    }

    // StateFlow para datos mock
    private val _triggerValue = MutableStateFlow(0)
    val triggerValue: StateFlow<Int> = _triggerValue.asStateFlow()

    private val _pot1Value = MutableStateFlow(50)
    val pot1Value: StateFlow<Int> = _pot1Value.asStateFlow()

    private val _pot2Value = MutableStateFlow(50)
    val pot2Value: StateFlow<Int> = _pot2Value.asStateFlow()

    private val _pot3Value = MutableStateFlow(50)
    val pot3Value: StateFlow<Int> = _pot3Value.asStateFlow()

    // Configuración mock para cálculos
    var mockSettings = SettingsData()

    /**
     * SupervisorJob keeps the scope alive when the loop job is cancelled, so startSimulation can
     * launch again until cleanup cancels the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var dataGenerationJob: Job? = null
    var onDataGenerated: ((PositionData) -> Unit)? = null

    // CONTROL MANUAL DE VALORES
    fun setTriggerValue(value: Int) {
        // Out-of-range input is clamped, not rejected: 150 becomes 100 and -5 becomes 0; each
        // setter then emits one update immediately.
        _triggerValue.value = value.coerceIn(0, 100)
        updateMockData()
    }

    fun setPot1Value(value: Int) {
        _pot1Value.value = value.coerceIn(0, 100)
        updateMockData()
    }

    fun setPot2Value(value: Int) {
        _pot2Value.value = value.coerceIn(0, 100)
        updateMockData()
    }

    fun setPot3Value(value: Int) {
        _pot3Value.value = value.coerceIn(0, 100)
        updateMockData()
    }

    // SIMULACIÓN DE DATOS AUTOMÁTICA
    fun startSimulation(onDataGenerated: (PositionData) -> Unit) {
        this.onDataGenerated = onDataGenerated

        // Cancelling the previous job first guarantees only one generation loop runs even if
        // startSimulation is called repeatedly.
        dataGenerationJob?.cancel()
        dataGenerationJob = scope.launch {
            while (isActive) {
                updateMockData()
                // Each pass sleeps 20 ms, giving roughly 50 updates per second plus computation
                // time.
                delay(20) // 50Hz
            }
        }
    }

    fun stopSimulation() {
        dataGenerationJob?.cancel()
        dataGenerationJob = null
        // Clearing the callback also silences the updates triggered by the setters and by
        // updateSettings.
        onDataGenerated = null
    }

    fun cleanup() {
        stopSimulation()
        scope.cancel()
        Log.d(TAG, "🧹 BleDemoManager cleanup completado")
    }

    private fun updateMockData() {
        val triggerP = _triggerValue.value
        val calculatedT = calculatePositionT(triggerP)

        // Frenado: activo solo en posición 0 (adelantado)
        val engineBrActive = if (triggerP == 0) {
            // The maximum type means full braking; any other type uses brPrc.
            if (mockSettings.brTip == BleConstants.BRAKE_TYPE_MAX) 100 else mockSettings.brPrc
        } else 0
        // Salida: solo con gatillo pulsado
        val outputLevel = if (triggerP > 0) calculatedT else 0

        // P3 dinámico: extraer valor según variable configurada
        val pot3VarID = getVarIDForPot3Variable(mockSettings.p3Var)

        // Braking and output are exclusive: trigger 0 gives output 0 and a brake value of 100 or
        // brPrc, while any trigger above 0 gives brake 0 and output equal to calculatedT.
        val testData = PositionData(
            triggerP,
            calculatedT,
            outputLevel,
            engineBrActive,
            _pot1Value.value,
            _pot2Value.value,
            _pot3Value.value,
            pot3VarID,
            System.currentTimeMillis(),
        )

        onDataGenerated?.invoke(testData)
    }

    fun calculatePositionT(positionP: Int): Int {
        val p = positionP.toDouble()

        // With dzLow=0 and dzHi=0 the ramp spans trigger 10 to 95, a range of 85; at or below 10
        // gives 0, and at or above 95 gives 100 regardless of maxSpeed.
        val deadZoneStart = mockSettings.dzLow + 10
        // The end is forced at least 20 above the start: dzLow=70 and dzHi=10 give start 80 and
        // end max(85,100)=100.
        val deadZoneEnd = maxOf(95 - mockSettings.dzHi, deadZoneStart + 20)
        val effectiveRange = maxOf(deadZoneEnd - deadZoneStart, 20)

        return when {
            p <= deadZoneStart -> 0
            p >= deadZoneEnd -> 100
            else -> {
                val linearPos = (p - deadZoneStart) / effectiveRange

                // Calcular velocidades base (con offset dinámico)
                val atrasP1 = _pot1Value.value
                val adelantP2 = _pot2Value.value
                // This maps a pot reading of 0..100 onto -1..+1 scaled by the margin, so pot1=0
                // subtracts pMarg and pot1=100 adds it.
                val pOffset = (atrasP1.toDouble() / 100.0 * 2.0 - 1.0) * mockSettings.pMarg
                val cOffset = (adelantP2.toDouble() / 100.0 * 2.0 - 1.0) * mockSettings.cMarg
                val baseSpeed = maxOf(mockSettings.pBase + pOffset, 0.0)
                val maxSpeed = minOf(maxOf(mockSettings.pMax + cOffset, 0.0) + baseSpeed, 100.0)

                val rushLevel = mockSettings.cBase / 100.0
                // Clamping desp to 0.01..0.99 keeps both phase divisors above zero.
                val despValue = maxOf(minOf(mockSettings.desp / 100.0, 0.99), 0.01)

                // Example with pBase=20, pMax=60, pots at 50, cBase=50, desp=40 and p=50: base 20,
                // max 80, rush 50, linearPos 0.47. That falls in phase 2, giving 50 + 50×0.07 ≈
                // 53.5, which returns 53.
                val curveSpeed =
                    if (linearPos <= despValue) {
                        // Fase 1: Lenta (base → rush)
                        val rushSpeed = baseSpeed + ((maxSpeed - baseSpeed) * rushLevel)
                        if (despValue > 0) {
                            baseSpeed + ((rushSpeed - baseSpeed) / despValue * linearPos)
                        } else {
                            rushSpeed
                        }
                    } else {
                        // Fase 2: Rápida (rush → 100%)
                        val rushSpeed = baseSpeed + ((maxSpeed - baseSpeed) * rushLevel)
                        val fase2Range = 1.0 - despValue
                        if (fase2Range > 0) {
                            rushSpeed +
                                ((maxSpeed - rushSpeed) / fase2Range * (linearPos - despValue))
                        } else {
                            maxSpeed
                        }
                    }

                // The result is clamped to 0..100, then truncated toward zero.
                minOf(maxOf(curveSpeed, 0.0), 100.0).toInt()
            }
        }
    }

    /**
     * Any unrecognised name maps to 0, the same as none.
     */
    fun getVarIDForPot3Variable(variableName: String): Int {
        return when (variableName) {
            "", "none" -> 0
            "desp" -> 1
            "cBase" -> 2
            "brPrc" -> 3
            "sens" -> 4
            "tcPrc" -> 5
            else -> 0
        }
    }

    // ACTUALIZAR CONFIGURACIÓN
    fun updateSettings(settings: SettingsData) {
        // A copy is stored so mockSettings is a separate instance, then one update is emitted
        // right away with the new values.
        mockSettings = settings.copy()
        // Recalcular con nuevos valores
        updateMockData()
    }
}
